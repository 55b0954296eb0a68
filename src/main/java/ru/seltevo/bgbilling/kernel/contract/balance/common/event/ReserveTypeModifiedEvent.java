/*
 * An event carrying the old and new ReserveType when a reserve type changes, plus module and user
 * ids, all handed to DirectoryItemModifiedEvent.
 */
package ru.seltevo.bgbilling.kernel.contract.balance.common.event;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSeeAlso;

import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.ReserveType;
import ru.seltevo.bgbilling.kernel.directory.api.common.DirectoryItemModifiedEvent;

/**
 * XmlSeeAlso registers ReserveType with JAXB so the generic items can be bound.
 */
@XmlRootElement
@XmlSeeAlso(ReserveType.class)
public class ReserveTypeModifiedEvent extends DirectoryItemModifiedEvent<ReserveType> {
    public ReserveTypeModifiedEvent() {
    }

    public ReserveTypeModifiedEvent(int moduleId, int userId, ReserveType oldItem, ReserveType newItem) {
        super(moduleId, userId, oldItem, newItem);
    }
}
