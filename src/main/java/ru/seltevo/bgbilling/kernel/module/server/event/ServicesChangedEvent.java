/*
 * Event announcing that the service list changed; it carries only the acting user id, is addressed
 * to CONTRACT_GLOBAL, and has a no-argument constructor for XML binding.
 */
package ru.seltevo.bgbilling.kernel.module.server.event;

import javax.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.event.Event;
import ru.seltevo.common.SerialUtils;

@XmlRootElement
public class ServicesChangedEvent extends Event {
    private static final long serialVersionUID = SerialUtils.generateSerialVersionUID(ModulesChangedEvent.class);

    protected ServicesChangedEvent() {
    }

    public ServicesChangedEvent(int userId) {
        super(0, CONTRACT_GLOBAL, userId);
    }
}
