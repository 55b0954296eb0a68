/*
 * Queued event that names the personal tariff being removed by its id, for the given contract and
 * user.
 */
package ru.seltevo.bgbilling.kernel.event.events;

import javax.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.event.QueueEvent;
import ru.seltevo.common.SerialUtils;

@XmlRootElement
public class PersonalTariffDeleteEvent extends QueueEvent
{
	private static final long serialVersionUID = SerialUtils.generateSerialVersionUID( PersonalTariffDeleteEvent.class );

	/** ID удаляемого персонального тарифа **/
	private int ptid = -1;

	@SuppressWarnings( "unused" )
	protected PersonalTariffDeleteEvent()
	{
	}

	/**
	 * Sets ptid from the argument, replacing the -1 default, which otherwise remains after the
	 * no-argument constructor.
	 */
	public PersonalTariffDeleteEvent( int userId, int cid, int ptid )
	{
		super( 0, cid, userId );

		this.ptid = ptid;
	}

	public int getPtid()
	{
		return ptid;
	}
}
