/*
 * Pairs the Service before a change and the Service after it with the device state last sent
 * before and after it. All fields are final and set once in the constructor, then read through
 * getters. JAXB binds the fields directly: the two states as attributes and the two services as
 * nested elements.
 */
package ru.seltevo.oss.systems.inventory.service.common.event;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

import ru.seltevo.oss.systems.inventory.service.common.bean.Service;

/**
 * Запись в списке услуг
 */
@XmlAccessorType (XmlAccessType.FIELD)
public class ServiceEntry {
    final Service oldService;
    final Service newService;
    @XmlAttribute
    final short oldState;
    @XmlAttribute
    final short newState;
    
    // The XML binding needs a no-argument constructor. This one fills the final fields with null
    // services and states of -1.
    protected ServiceEntry() {
        oldService = null;
        newService = null;
        oldState = -1;
        newState = -1;
    }
    /**
     * 
     * @param oldService
     *            состояние услуги до изменения
     * @param newService
     *            состояние услуги после изменения
     * @param oldState
     *            последнее отправленное устройству состояние услуги до изменения
     * @param newState
     *            последнее отправленное устройству состояние услуги после изменения
     * 
     */
    public ServiceEntry(Service oldService, Service newService, short oldState, short newState) {
        // Both Service references are stored as given, so a later change to those objects also
        // shows through this entry.
        this.oldService = oldService;
        this.newService = newService;
        this.oldState = oldState;
        this.newState = newState;
    }

    public Service getOldService() {
        return oldService;
    }

    public Service getNewService() {
        return newService;
    }
    
    public short getOldState() {
        return oldState;
    }

    public short getNewState() {
        return newState;
    }

    @Override
    public String toString() {
        return new StringBuilder("ServiceEntry [oldService=").append(oldService)
                .append(", newService=").append(newService)
                .append(", oldState=").append(oldState)
                .append(", newState=").append(newState)
                .append("]").toString();
    }
}
