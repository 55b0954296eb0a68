/*
 * Local event raised when a contract is wrapped into a new one. The old contract id goes to the
 * superclass as the event's contract, while the new contract id and the wrap date are held as
 * fields.
 */
package ru.seltevo.bgbilling.kernel.event.events;

import java.util.Date;

import javax.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.event.LocalEvent;
import ru.seltevo.common.SerialUtils;

/**
 * Событие создания нового обёрнутого договора.
 */
@XmlRootElement
public class OnContractWrapEvent extends LocalEvent
{
	private static final long serialVersionUID = SerialUtils.generateSerialVersionUID( OnContractWrapEvent.class );

	private int newCid;
	private Date wrapDate;

	@SuppressWarnings( "unused" )
	protected OnContractWrapEvent()
	{
	}

	public OnContractWrapEvent( int oldCid, int newCid, Date wrapDate )
	{
		super( 0, oldCid, 0 );

		this.newCid = newCid;
		this.wrapDate = wrapDate;
	}

	public int getNewContractId()
	{
		return newCid;
	}

	/**
	 * Returns the same value as getNewContractId.
	 */
	@Deprecated
	public int getNewContractID()
	{
		return newCid;
	}

	/**
	 * Взять дату обертывания.
	 *
	 * @return date
	 */
	public Date getWrapDate()
	{
		return wrapDate;
	}
}
