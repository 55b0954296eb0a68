/*
 * Builds one line of a balance statement from a payment, charge, reserve, contract account or
 * month boundary, giving each a signed sum: payments and closed reserves add, while charges,
 * paybacks, accounts and new reserves subtract. Items sort by date through compareTo, and
 * toSetSumAfterChange turns the signed sums into a running balance, each call taking the previous
 * item's result.
 */
package ru.seltevo.bgbilling.kernel.contract.balance.common.bean;

import seltevo.billing.common.TimeUtils;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;

import javax.xml.bind.annotation.XmlAttribute;

public class BalanceDetailItem
        implements Comparable<BalanceDetailItem>
{
    public static final int TYPE_PAYMENT = 1;
    public static final int TYPE_CHARGE = 2;
    public static final int TYPE_PAYBACK = 3;
    public static final int TYPE_ACCOUNT = 4;
    public static final int TYPE_RESERVE_CREATE = 5;
    public static final int TYPE_RESERVE_CLOSE = 6;
    public static final int TYPE_START_MONTH = 7;
    public static final int TYPE_END_MONTH = 8;

    /**
     * The payment constructor sets no type and relies on this default.
     */
    private int type = TYPE_PAYMENT;
    private Date date;
    private String title;
    private BigDecimal sum;
    private String comment;
    private String contractTitle;

    private BigDecimal sumAfterChange;

    public BalanceDetailItem()
    {
    }

    /**
     * For TYPE_START_MONTH and TYPE_END_MONTH the title comes out as fixed text, because
     * getTypeTitle ignores title for those two.
     */
    public BalanceDetailItem(int type, Date date, BigDecimal sumAfterChange)
    {
        this.type = type;
        this.date = date;
        this.sumAfterChange = sumAfterChange;
        this.title = getTypeTitle();
    }

    public BalanceDetailItem(Payment payment, String contractTitle, String typeTitle)
    {
        this.date = payment.getDate();
        this.title = typeTitle;
        this.sum = payment.getSum();
        this.comment = payment.getComment();
        this.contractTitle = contractTitle;
    }

    public BalanceDetailItem(Charge charge, String contractTitle, String typeTitle)
    {
        if( charge.isPayback() )
            type = TYPE_PAYBACK;
        else
            type = TYPE_CHARGE;

        this.date = charge.getDate();
        this.title = typeTitle;
        // Charges and paybacks are both negated, so a payback of 50 shows as -50, just like a
        // charge.
        this.sum = charge.getSum().negate();
        this.comment = charge.getComment();
        this.contractTitle = contractTitle;
    }

    public BalanceDetailItem(Reserve reserve, int type, String contractTitle, String typeTitle)
    {
        // Тип TYPE_RESERVE_CREATE или TYPE_RESERVE_CLOSE
        // В зависимости от этого в данном классе date and sum
        if( type != TYPE_RESERVE_CLOSE && type != TYPE_RESERVE_CREATE )
            return;

        this.type = type;
        // A created reserve is dated at the start of its period and withdraws the amount; a closed
        // one is dated when it closed and returns it, so a reserve of 200 appears as -200, then
        // +200.
        this.date = (type == TYPE_RESERVE_CLOSE) ? reserve.getDateClose() : reserve.getPeriod().getDateFrom();

        this.title = typeTitle;
        this.sum = (type == TYPE_RESERVE_CLOSE) ? reserve.getSum() : reserve.getSum().negate();
        this.comment = reserve.getComment();
        this.contractTitle = contractTitle;
    }

    public BalanceDetailItem(ContractAccount acc, String contractTitle, String serviceTitle)
    {
        this.type = TYPE_ACCOUNT;

        this.title = serviceTitle;
        this.sum = acc.getSum().negate();
        this.contractTitle = contractTitle;

        // The date moves to the last day of its month at hour 23, keeping minutes and seconds, so
        // the 5th of a 30-day month becomes the 30th and the account sorts late in its month.
        Calendar dt = TimeUtils.convertDateToCalendar(acc.getDate());
        dt.set(Calendar.DAY_OF_MONTH, dt.getActualMaximum(Calendar.DAY_OF_MONTH));
        dt.set(Calendar.HOUR_OF_DAY, 23);
        date = dt.getTime();
    }

    @Override
    public int compareTo(BalanceDetailItem o)
    {
        // Only dates are compared, so items with equal dates compare as 0 whatever their type.
        return this.date.compareTo(o.date);
    }

    /**
     * Prefixes the stored title with a word for its type; an unknown type gives an empty string.
     */
    public String getTypeTitle()
    {
        switch( type )
        {
            case TYPE_PAYMENT:
                return "Приход \"" + title + "\"";

            case TYPE_CHARGE:
                return "Расход \"" + title + "\"";

            case TYPE_PAYBACK:
                return "Возврат \"" + title + "\"";

            case TYPE_ACCOUNT:
                return "Наработка \"" + title + "\"";

            case TYPE_RESERVE_CREATE:
                return "Резерв создан \"" + title + "\"";

            case TYPE_RESERVE_CLOSE:
                return "Резерв закрыт \"" + title + "\"";

            case TYPE_START_MONTH:
                return "Входящий остаток на начало месяца";

            case TYPE_END_MONTH:
                return "Исходящий остаток на конец месяца";

            default:
                return "";
        }
    }

    @XmlAttribute
    public Date getDate()
    {
        return date;
    }

    public void setDate( Date date)
    {
        this.date = date;
    }

    @XmlAttribute
    public String getTitle()
    {
        return title;
    }

    public void setTitle( String title)
    {
        this.title = title;
    }

    @XmlAttribute
    public BigDecimal getSum()
    {
        return sum;
    }

    public void setSum( BigDecimal sum)
    {
        this.sum = sum;
    }

    @XmlAttribute
    public String getComment()
    {
        return comment;
    }

    public void setComment( String comment)
    {
        this.comment = comment;
    }

    @XmlAttribute
    public String getContractTitle()
    {
        return contractTitle;
    }

    public void setContractTitle( String contractTitle)
    {
        this.contractTitle = contractTitle;
    }

    public void setType( int type)
    {
        this.type = type;
    }

    @XmlAttribute
    public int getType()
    {
        return type;
    }

    @XmlAttribute
    public BigDecimal getSumAfterChange()
    {
        return sumAfterChange;
    }

    public void setSumAfterChange( BigDecimal sumAfterChange)
    {
        this.sumAfterChange = sumAfterChange;
    }

    public BigDecimal toSetSumAfterChange( BigDecimal sumBeforChange)
    {
        // Boundary rows keep the balance they were built with and pass it on unchanged.
        if( type == TYPE_START_MONTH || type == TYPE_END_MONTH )
            return sumAfterChange;

        // A balance of 100 before a charge of 30 (sum -30) gives 70, which is returned for the
        // next item.
        this.sumAfterChange = sumBeforChange.add(this.sum);
        return sumAfterChange;
    }
}
