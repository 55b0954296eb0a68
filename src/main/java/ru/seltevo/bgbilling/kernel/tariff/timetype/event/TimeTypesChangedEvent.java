/*
 * Event subclass with no fields or constructors of its own.
 */
package ru.seltevo.bgbilling.kernel.tariff.timetype.event;

import javax.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.event.Event;

@XmlRootElement
public class TimeTypesChangedEvent
    extends Event
{

}
