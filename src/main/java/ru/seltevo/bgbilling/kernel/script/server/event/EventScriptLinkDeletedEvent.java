/*
 * XML-bindable event carrying only the id of a deleted event-script link.
 */
package ru.seltevo.bgbilling.kernel.script.server.event;

import javax.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.event.Event;

@XmlRootElement
public class EventScriptLinkDeletedEvent extends Event {

    private int eventScriptLinkId;

    /**
     * JAXB needs this no-argument constructor to build the object before filling the id through
     * its setter.
     */
    public EventScriptLinkDeletedEvent() {
    }

    public EventScriptLinkDeletedEvent(int id) {
        this.eventScriptLinkId = id;
    }

    public void setEventScriptLinkId(int eventScriptLinkId) {
        this.eventScriptLinkId = eventScriptLinkId;
    }

    public int getEventScriptLinkId() {
        return eventScriptLinkId;
    }
}
