/*
 * XML-bindable event carrying the whole event-script link after it was modified.
 */
package ru.seltevo.bgbilling.kernel.script.server.event;

import javax.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.event.Event;
import ru.seltevo.bgbilling.kernel.script.common.bean.EventScriptLink;

@XmlRootElement
public class EventScriptLinkModifiedEvent extends Event {

    private EventScriptLink link;

    /**
     * Required by JAXB; the link stays null until setEventScriptLink is called.
     */
    public EventScriptLinkModifiedEvent() {

    }

    public EventScriptLinkModifiedEvent(EventScriptLink link) {
        this.link = link;
    }

    public void setEventScriptLink(EventScriptLink link) {
        this.link = link;
    }

    public EventScriptLink getEventScriptLink() {
        return link;
    }
}
