/*
 * Event for a change to one service. It carries the old and new Service, and passes the module,
 * contract and user ids to the Event base class.
 */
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
     * Exists for the XML binding and leaves both services null.
     */
    protected ServiceModifiedEvent() {
        oldService = null;
        newService = null;
    }
    
    public ServiceModifiedEvent(int moduleId, int contractId, int userId, Service oldService, Service newService)
    {
        super(moduleId, contractId, userId);
        this.oldService = oldService;
        this.newService = newService;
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
