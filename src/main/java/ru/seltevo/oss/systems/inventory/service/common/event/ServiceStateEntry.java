/*
 * Immutable record of one service's id, spec id and device state. Its public final fields are
 * bound directly as XML attributes.
 */
package ru.seltevo.oss.systems.inventory.service.common.event;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * Запись в списке услуг
 */
@XmlAccessorType (XmlAccessType.FIELD)
public class ServiceStateEntry {
    @XmlAttribute
    public final int serviceId;
    @XmlAttribute
    public final int serviceSpecId;
    @XmlAttribute
    public final short deviceState;
    
    // The default deviceState of -1000 lies outside the -1, 0 and 1 states defined in Service, and
    // both ids default to -1.
    protected ServiceStateEntry() {
        serviceId = -1;
        serviceSpecId = -1;
        deviceState = -1000;
    }
    
    public ServiceStateEntry(int serviceId, int serviceSpecId, short deviceState) {
        this.serviceId = serviceId;
        this.serviceSpecId = serviceSpecId;
        this.deviceState = deviceState;
    }

    @Override
    public String toString() {
        return new StringBuilder("ServiceEntry [serviceId=").append(serviceId)
                .append(", serviceSpecId=").append(serviceSpecId)
                .append(", deviceState=").append(deviceState)
                .append("]").toString();
    }
}
