/*
 * Carries one amount for a contract and service on a date, as returned by
 * BalanceService.contractAccountList. BalanceDetailItem turns it into a statement line by negating
 * the sum and moving the date to the end of its month.
 */
package ru.seltevo.bgbilling.kernel.contract.balance.common.bean;

import java.math.BigDecimal;
import java.util.Date;

import javax.xml.bind.annotation.XmlAttribute;

public class ContractAccount
{
    /**
     * код договора
     */
    private int contractId;

    /**
     * дата начисления
     */
    private Date date;

    /**
     * Сумма
     */
    private BigDecimal sum;

    /**
     * Код услуги
     */
    private int serviceId;

    public ContractAccount()
    {
    }

    /**
     * No defaults apply here, unlike AbstractBalanceBean: the no-argument constructor leaves date
     * and sum null and both ids at 0.
     */
    public ContractAccount(int contractId, Date date, BigDecimal sum, int serviceId)
    {
        this.contractId = contractId;
        this.date = date;
        this.sum = sum;
        this.serviceId = serviceId;
    }

    @XmlAttribute
    public int getContractId()
    {
        return contractId;
    }

    public void setContractId( int contractId)
    {
        this.contractId = contractId;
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
    public BigDecimal getSum()
    {
        return sum;
    }

    public void setSum( BigDecimal sum)
    {
        this.sum = sum;
    }

    @XmlAttribute
    public int getServiceId()
    {
        return serviceId;
    }

    public void setServiceId( int serviceId)
    {
        this.serviceId = serviceId;
    }
}
