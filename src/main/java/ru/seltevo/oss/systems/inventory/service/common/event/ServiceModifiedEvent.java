package ru.seltevo.oss.systems.inventory.service.common.event;

import javax.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.event.Event;
import ru.seltevo.oss.systems.inventory.service.common.bean.Service;

@XmlRootElement
public
class ServiceModifiedEvent
    extends Event
{
    private final Service oldService;
    private final Service newService;
    
    /**
     * No-argument constructor for JAXB unmarshalling; both services stay null until fields are
     * filled.
     */
    protected ServiceModifiedEvent() {
        oldService = null;
        newService = null;
    }
    
    /**
     * The parameters named oldProduct and newProduct carry the service before and after the
     * change.
     */
    public ServiceModifiedEvent(int moduleId, int contractId, int userId, Service oldProduct, Service newProduct)
    {
        super(moduleId, contractId, userId);
        this.oldService = oldProduct;
        this.newService = newProduct;
    }
    
    /** Возвращает услугу, до изменения */
    public Service getOldService() {
        return oldService;
    }

    /** Возвращает услугу, после изменения */
    public Service getNewService() {
        return newService;
    }
}
