/*
 * Asks listeners for the dates on which a contract's status may change. It carries the current
 * status code and a reference date; a listener fills the result with setDateList, and the caller
 * reads it back through getDateList.
 */
package ru.seltevo.bgbilling.kernel.event.events;

import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.event.LocalEvent;
import ru.seltevo.common.SerialUtils;

/**
 * Событие возвращающее список дат на которые можно изменить статус договора.
 */
@XmlRootElement
public class GetContractStatusChangeDatesEvent extends LocalEvent
{
	private static final long serialVersionUID = SerialUtils.generateSerialVersionUID( GetContractStatusChangeDatesEvent.class );

	private Date date;
	private int currentStatus;
	/**
	 * Null until some listener sets it, so null means no list was supplied.
	 */
	private List<Date> dateList;

	@SuppressWarnings( "unused" )
	protected GetContractStatusChangeDatesEvent()
	{
	}

	public GetContractStatusChangeDatesEvent( int userId, int cid, int currentStatus, Date date )
	{
		super( 0, cid, userId );

		this.currentStatus	= currentStatus;
		this.date			= date;
	}

	public List<Date> getDateList()
	{
		return dateList;
	}

	public void setDateList( List<Date> dateList )
	{
		this.dateList = dateList;
	}

	public Date getDate()
	{
		return date;
	}

	public int getCurrentStatus()
	{
		return currentStatus;
	}
}
