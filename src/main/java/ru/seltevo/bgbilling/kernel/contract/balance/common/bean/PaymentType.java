/*
 * A directory item for payment types that adds nothing to BalanceBaseType. Its DirectoryItem
 * annotation links it to PaymentTypeModifiedEvent and PaymentService.
 */
package ru.seltevo.bgbilling.kernel.contract.balance.common.bean;

import ru.seltevo.bgbilling.kernel.contract.balance.common.PaymentService;
import ru.seltevo.bgbilling.kernel.contract.balance.common.event.PaymentTypeModifiedEvent;
import ru.seltevo.bgbilling.kernel.directory.api.common.DirectoryItem;

/**
 * Тип оплат.
 */
@DirectoryItem( eventClass = PaymentTypeModifiedEvent.class, serviceClass = PaymentService.class)
public class PaymentType extends BalanceBaseType {
    public PaymentType() {
    }

    /**
     * parentId is a boxed Integer, so a type may be built with no parent.
     */
    public PaymentType(int id, String title, int type, boolean editable, Integer parentId) {
        super(id, title, type, editable, parentId);
    }
}
