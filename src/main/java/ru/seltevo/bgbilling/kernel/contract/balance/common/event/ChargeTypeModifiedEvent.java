/*
 * An event carrying the old and new ChargeType when a charge type changes, plus module and user
 * ids, all handed to DirectoryItemModifiedEvent.
 */
package ru.seltevo.bgbilling.kernel.contract.balance.common.event;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSeeAlso;

import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.ChargeType;
import ru.seltevo.bgbilling.kernel.directory.api.common.DirectoryItemModifiedEvent;

/**
 * XmlSeeAlso registers ChargeType with JAXB so the generic items can be bound.
 */
@XmlRootElement
@XmlSeeAlso(ChargeType.class)
public class ChargeTypeModifiedEvent extends DirectoryItemModifiedEvent<ChargeType> {
    public ChargeTypeModifiedEvent() {
    }

    public ChargeTypeModifiedEvent( int moduleId, int userId, ChargeType oldItem, ChargeType newItem) {
        super(moduleId, userId, oldItem, newItem);
    }
}
