/*
 * Holds one contract's balance figures for a year and month and derives totals from them with
 * BigDecimal arithmetic, exposing each figure as an XML attribute through JAXB. The derived
 * methods read the fields directly, so incomingSaldo, payments, accounts and charges must be set
 * first, because adding a null BigDecimal throws NullPointerException.
 */
package ru.seltevo.bgbilling.kernel.contract.balance.common.bean;

import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlAttribute;

public class ContractBalance {

    private int year;
    private int month;
    private BigDecimal incomingSaldo;
    private BigDecimal accounts;
    private BigDecimal payments;
    private BigDecimal charges;
    /**
     * Starts as the shared BigDecimal.ZERO instance, which toBalance checks by reference to decide
     * whether to skip the subtraction.
     */
    private BigDecimal reserve = BigDecimal.ZERO;
    private long timestamp;

    @XmlAttribute
    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }

    @XmlAttribute
    public int getMonth() {
        return month;
    }

    public void setMonth(int month) {
        this.month = month;
    }

    @XmlAttribute
    public BigDecimal getIncomingSaldo() {
        return incomingSaldo;
    }

    public void setIncomingSaldo(BigDecimal incomingSaldo) {
        this.incomingSaldo = incomingSaldo;
    }

    @XmlAttribute
    public BigDecimal getAccounts() {
        return accounts;
    }

    public void setAccounts(BigDecimal accounts) {
        this.accounts = accounts;
    }

    @XmlAttribute
    public BigDecimal getPayments() {
        return payments;
    }

    public void setPayments(BigDecimal payments) {
        this.payments = payments;
    }

    @XmlAttribute
    public BigDecimal getCharges() {
        return charges;
    }

    public void setCharges(BigDecimal charges) {
        this.charges = charges;
    }

    @XmlAttribute
    public BigDecimal getReserve() {
        return reserve;
    }

    public void setReserve(BigDecimal reserve) {
        this.reserve = reserve;
    }

    @XmlAttribute
    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Adds only incoming saldo and payments; accounts, charges and reserve are left out.
     */
    public BigDecimal toSaldo() {
        return incomingSaldo.add(payments);
    }

    /**
     * Example: incoming 100, payments 50, accounts 20 and charges 30 give 100 without reserves,
     * and a reserve of 10 then yields 90; with the default reserve the unreduced figure is
     * returned as is.
     */
    public BigDecimal toBalance() {
        BigDecimal balance = toBalanceWithoutReserves();
        if (reserve != BigDecimal.ZERO)
            return balance.subtract(reserve);
        else
            return balance;
    }

    public BigDecimal toBalanceWithoutReserves() {
        return incomingSaldo.add(payments).subtract(accounts).subtract(charges);
    }
}
