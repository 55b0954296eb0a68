/*
 * A balance entry of the payment kind, adding only constructors and a clone typed as Payment; its
 * fields and their handling all come from AbstractBalanceBean.
 */
package ru.seltevo.bgbilling.kernel.contract.balance.common.bean;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

public class Payment extends AbstractBalanceBean implements Serializable, Cloneable {
    public Payment() {
    }

    public Payment(int id, int userId, int contractId, int typeId, Date date, String comment, BigDecimal sum, Date timeChange) {
        super(id, userId, contractId, typeId, date, comment, sum, timeChange);
    }

    /**
     * Narrows the return type so callers need no cast.
     */
    @Override
    public Payment clone() throws CloneNotSupportedException {
        return (Payment)super.clone();
    }
}
