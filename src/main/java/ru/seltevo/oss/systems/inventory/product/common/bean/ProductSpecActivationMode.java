/*
 * Describes one activation mode of a product specification: the owning specification id, a
 * validity range, period settings and deactivation and reactivation codes, with groups of int
 * constants declared alongside. The static mode method unpacks a packed three-digit code into the
 * field, begin and end parts that the first three constant groups name.
 */
package ru.seltevo.oss.systems.inventory.product.common.bean;

import java.util.Date;

import javax.xml.bind.annotation.XmlAttribute;

import ru.seltevo.common.model.IdTitle;

public class ProductSpecActivationMode extends IdTitle {
    // modeField
    public final static int MODE_FIELD_MINUTE = 1;
    public final static int MODE_FIELD_HOUR = 2;
    public final static int MODE_FIELD_DAY = 3;
    public final static int MODE_FIELD_WEEK = 4;
    public final static int MODE_FIELD_MONTH = 5;

    // modeBegin
    public final static int MODE_BEGIN_NOW = 1;
    public final static int MODE_BEGIN_CURRENT = 2;
    public final static int MODE_BEGIN_NEXT = 3;
    public final static int MODE_BEGIN_NEXT_HOUR = 4;

    // modeEnd
    public final static int MODE_END_NORMAL = 1;
    public final static int MODE_END_ROUNDED = 2;

    // DEACTIVATE_MODES
    public final static int DEACTIVATE_MODE_END_PERIOD = 10;
    public final static int DEACTIVATE_MODE_NOW = 0;
    /**
     * DEACTIVATE_MODE_HOUR through DEACTIVATE_MODE_MONTH use the same numbers 2 to 5 as
     * MODE_FIELD_HOUR through MODE_FIELD_MONTH, and no deactivation constant has the value 1.
     */
    public final static int DEACTIVATE_MODE_HOUR = 2;
    public final static int DEACTIVATE_MODE_DAY = 3;
    public final static int DEACTIVATE_MODE_WEEK = 4;
    public final static int DEACTIVATE_MODE_MONTH = 5;

    /**
     * Reactivation has only two constants, off as 0 and on as 1.
     */
    public final static int REACTIVATE_MODE_OFF = 0;
    public final static int REACTIVATE_MODE_ON = 1;

    private int productSpecId;
    private Date dateFrom;
    private Date dateTo;

    /**
     * Stored as given; nothing here checks these ints against the constants.
     */
    private int periodMode;
    private int periodAmount;

    private int deactivationMode;
    private int reactivationMode;

    /**
     * Splits the value by decimal digit: units give the field, tens the begin and hundreds the
     * end, returned in that order. For 231 the steps are 231 % 10 = 1, then 23 % 10 = 3, then 2 %
     * 10 = 2, giving {1, 3, 2}, which is minute, next and rounded. Digits above the hundreds are
     * dropped, so 1231 gives the same result. A negative input yields negative parts, because
     * Java's remainder keeps the sign.
     */
    public static int[] mode(int mode) {
        int modeField = mode % 10;
        mode /= 10;
        int modeBegin = mode % 10;
        mode /= 10;
        int modeEnd = mode % 10;

        return new int[] {modeField, modeBegin, modeEnd};
    }

    @XmlAttribute
    public int getProductSpecId() {
        return productSpecId;
    }

    public void setProductSpecId(int productSpecId) {
        this.productSpecId = productSpecId;
    }

    @XmlAttribute
    public Date getDateFrom() {
        return dateFrom;
    }

    public void setDateFrom(Date dateFrom) {
        this.dateFrom = dateFrom;
    }

    @XmlAttribute
    public Date getDateTo() {
        return dateTo;
    }

    public void setDateTo(Date dateTo) {
        this.dateTo = dateTo;
    }

    @XmlAttribute
    public int getPeriodMode() {
        return periodMode;
    }

    public void setPeriodMode(int periodMode) {
        this.periodMode = periodMode;
    }

    @XmlAttribute
    public int getPeriodAmount() {
        return periodAmount;
    }

    public void setPeriodAmount(int periodAmount) {
        this.periodAmount = periodAmount;
    }

    @XmlAttribute
    public int getDeactivationMode() {
        return deactivationMode;
    }

    public void setDeactivationMode(int deactivationMode) {
        this.deactivationMode = deactivationMode;
    }

    @XmlAttribute
    public int getReactivationMode() {
        return reactivationMode;
    }

    public void setReactivationMode(int reactivationMode) {
        this.reactivationMode = reactivationMode;
    }
}
