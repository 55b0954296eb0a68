package ru.seltevo.bgbilling.kernel.event.events.system;

import javax.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.event.Event;
import ru.seltevo.common.SerialUtils;

/**
 * Событие уведомления о том, что список заданий был изменен.
 */
@XmlRootElement
public class ScheduledTaskReloadEvent extends Event {

    /**
     * Carries no data of its own; only the event type tells listeners to reload tasks.
     */
    private static final long serialVersionUID = SerialUtils.generateSerialVersionUID(ScheduledTaskReloadEvent.class);
}
