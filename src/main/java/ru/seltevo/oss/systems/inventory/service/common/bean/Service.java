/*
 * Holds one service attached to a contract, account and product, with its spec, a validity period
 * and the state last sent to a device. ServiceDao reads it from the service table and writes it
 * back. ServiceEntry and ServiceModifiedEvent carry these objects in pairs to describe a change.
 * The getters expose every property as an XML attribute, and clone returns a separate Service
 * object with the same values.
 */
package ru.seltevo.oss.systems.inventory.service.common.bean;

import java.util.Date;

import javax.xml.bind.annotation.XmlAttribute;

import ru.seltevo.common.model.Id;

/**
 * Данные услуги
 */

public class Service extends Id implements Cloneable
{
    /** Услуга не активирована, т.к. нет активной связи с продуктом*/
    public static short STATE_REMOVED = -1;
    /** Услуга деактивирована */
    public static short STATE_DISABLED = 0;
    /** Услуга активирована */
    public static short STATE_ENABLED = 1;
    
    /**
     * ServiceDao writes contractId, accountId, productId and serviceSpecId only when it inserts a
     * row; an update of an existing row stores just the period.
     */
    private int contractId;
    private int accountId;
    private int productId;
    private int serviceSpecId;
    /**
     * ServiceDao neither reads nor writes this field, and toString leaves it out.
     */
    private String serviceSpecTitle;
    /**
     * ServiceDao.list treats a NULL timeFrom or timeTo as an open end of the period.
     */
    private Date timeFrom;
    private Date timeTo;
    /**
     * Holds one of the STATE_ values. A new Service starts at 0, the Java default, which equals
     * STATE_DISABLED, and ServiceDao inserts 0 unless a state is set first.
     */
    private short deviceState;

    @XmlAttribute
    public int getContractId() {
        return contractId;
    }
    public void setContractId(int contractId) {
        this.contractId = contractId;
    }

    @XmlAttribute
    public int getAccountId() {
        return accountId;
    }
    public void setAccountId(int accountId) {
        this.accountId = accountId;
    }

    @XmlAttribute
    public int getProductId() {
        return productId;
    }
    public void setProductId(int productId) {
        this.productId = productId;
    }

    @XmlAttribute
    public int getServiceSpecId() {
        return serviceSpecId;
    }
    public void setServiceSpecId(int serviceSpecId) {
        this.serviceSpecId = serviceSpecId;
    }

    @XmlAttribute
    public String getServiceSpecTitle() {
        return serviceSpecTitle;
    }
    public void setServiceSpecTitle(String serviceSpecTitle) {
        this.serviceSpecTitle = serviceSpecTitle;
    }

    @XmlAttribute
    public Date getTimeFrom() {
        return timeFrom;
    }
    public void setTimeFrom(Date timeFrom) {
        this.timeFrom = timeFrom;
    }

    @XmlAttribute
    public Date getTimeTo() {
        return timeTo;
    }
    public void setTimeTo(Date timeTo) {
        this.timeTo = timeTo;
    }
    
    /**
     * Возвращает последнее отправленное устройству состояние услуги:
     * <p> {@code -1}   - услуга не активирована, т.к. нет активной связи с продуктом</br>
     * <p> {@code 0}    - услуга деактивирована</br>
     * <p> {@code 1}    - услуга активирована</br>
     */
    @XmlAttribute
    public short getDeviceState() {
        return deviceState;
    }
    
    /**
     * Присваивает последнее отправленное устройству состояние услуги
     */
    public void setDeviceState(short deviceState) {
        this.deviceState = deviceState;
    }

    @Override
    public String toString() {
        // Leaves out the id, so two different services with equal fields print the same text.
        return new StringBuilder("Service [cid=").append(contractId)
                .append(", aid=").append(accountId)
                .append(", productId=").append(productId)
                .append(", serviceSpecId=").append(serviceSpecId)
                .append(", timeFrom=").append(timeFrom)
                .append(", timeTo=").append(timeTo)
                .append(", deviceState=").append(deviceState)
                .append("]").toString();
    }
    
    @Override
    public Service clone() {
        // Object.clone throws CloneNotSupportedException only for classes without Cloneable, which
        // Service implements; the checked exception is wrapped in a RuntimeException to satisfy
        // the compiler.
        try {
            return (Service)super.clone();
        }
        catch( CloneNotSupportedException ex ) {
            throw new RuntimeException(ex);
        }
    }
    
}
