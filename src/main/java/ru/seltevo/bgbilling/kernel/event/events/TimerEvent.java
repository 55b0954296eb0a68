/*
 * Queued event tied to one contract with user id 0, carrying an integer flag that the class itself
 * does not interpret.
 */
package ru.seltevo.bgbilling.kernel.event.events;

import javax.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.event.QueueEvent;
import ru.seltevo.common.SerialUtils;

@XmlRootElement
public class TimerEvent extends QueueEvent
{
	private static final long serialVersionUID = SerialUtils.generateSerialVersionUID( TimerEvent.class );

	private int flag;

	/**
	 * For JAXB; flag stays 0.
	 */
	protected TimerEvent()
	{
	}

	public TimerEvent( int cid, int flag )
	{
		super( 0, cid, 0 );

		this.flag = flag;
	}

	public int getFlag()
	{
		return flag;
	}
}
