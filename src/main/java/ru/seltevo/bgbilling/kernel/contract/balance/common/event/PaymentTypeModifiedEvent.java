/*
 * An event carrying the old and new PaymentType when a payment type changes, plus module and user
 * ids, all handed to DirectoryItemModifiedEvent.
 */
package ru.seltevo.bgbilling.kernel.contract.balance.common.event;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSeeAlso;

import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.PaymentType;
import ru.seltevo.bgbilling.kernel.directory.api.common.DirectoryItemModifiedEvent;

/**
 * XmlSeeAlso registers PaymentType with JAXB so the generic items can be bound.
 */
@XmlRootElement
@XmlSeeAlso(PaymentType.class)
public class PaymentTypeModifiedEvent extends DirectoryItemModifiedEvent<PaymentType> {
    public PaymentTypeModifiedEvent() {
    }

    public PaymentTypeModifiedEvent( int moduleId, int userId, PaymentType oldItem, PaymentType newItem) {
        super(moduleId, userId, oldItem, newItem);
    }
}
