/*
 * A directory item for reserve types, linked by DirectoryItem to ReserveTypeModifiedEvent and
 * ReserveService. It adds a used flag, written as an XML attribute, to the id and title it gets
 * from IdTitle.
 */
package ru.seltevo.bgbilling.kernel.contract.balance.common.bean;

import javax.xml.bind.annotation.XmlAttribute;

import ru.seltevo.bgbilling.kernel.contract.balance.common.ReserveService;
import ru.seltevo.bgbilling.kernel.contract.balance.common.event.ReserveTypeModifiedEvent;
import ru.seltevo.bgbilling.kernel.directory.api.common.DirectoryItem;
import ru.seltevo.common.model.IdTitle;

@DirectoryItem( eventClass = ReserveTypeModifiedEvent.class, serviceClass = ReserveService.class)
public class ReserveType extends IdTitle {
    private boolean used;

    /**
     * The no-argument constructor leaves used false.
     */
    public ReserveType() {
    }

    public ReserveType(int id, String title, boolean used) {
        super(id, title);
        this.used = used;
    }

    @XmlAttribute
    public boolean isUsed() {
        return used;
    }

    public void setUsed(boolean used) {
        this.used = used;
    }
}
