/*
 * Queued event with no payload. It is addressed by NO_MODULE and CONTRACT_GLOBAL rather than a
 * module and contract id, and uses user id 0.
 */
package ru.seltevo.bgbilling.kernel.event.events;

import javax.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.event.QueueEvent;
import ru.seltevo.common.SerialUtils;

@XmlRootElement
public class ServerStartEvent extends QueueEvent
{
	private static final long serialVersionUID = SerialUtils.generateSerialVersionUID( ServerStartEvent.class );

	public ServerStartEvent()
	{
		super( NO_MODULE, CONTRACT_GLOBAL, 0 );
	}
}
