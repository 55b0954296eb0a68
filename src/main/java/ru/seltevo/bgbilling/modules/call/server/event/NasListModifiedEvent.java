/*
 * Event with no payload, addressed to Event.CONTRACT_GLOBAL instead of a single contract, holding
 * only module and user ids.
 */
package ru.seltevo.bgbilling.modules.call.server.event;

import javax.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.event.Event;
import ru.seltevo.common.SerialUtils;

@XmlRootElement
public class NasListModifiedEvent extends Event {
    private final static long serialVersionUID = SerialUtils.generateSerialVersionUID(NasListModifiedEvent.class);

    /**
     * No-argument constructor for JAXB.
     */
    public NasListModifiedEvent()
    {
        super();
    }

    public NasListModifiedEvent(int moduleId, int userId)
    {
        super(moduleId, Event.CONTRACT_GLOBAL, userId);
    }
}
