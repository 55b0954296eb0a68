/*
 * Local request-style event for tariff change dates. The creator supplies the contract, tariff
 * group, reference date and source and target tariff ids. A listener computes the allowed dates
 * and stores them with setDateList, and the creator then reads them through getDateList.
 */
package ru.seltevo.bgbilling.kernel.event.events;

import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.event.LocalEvent;
import ru.seltevo.bgbilling.kernel.tariff.server.bean.TariffGroup;
import ru.seltevo.common.SerialUtils;

/**
 * Событие возвращающее список дат на которые можно изменить тариф.
 */
@XmlRootElement
public class GetChangeTariffDatesEvent extends LocalEvent
{
	private static final long serialVersionUID = SerialUtils.generateSerialVersionUID( GetChangeTariffDatesEvent.class );

	private Date date;
	private TariffGroup tariffGroup;
	/**
	 * Stays null until a listener calls setDateList, so callers must handle null when no listener
	 * answered.
	 */
	private List<Date> dateList;

	/**
	 * -1 is only the default: the public constructor always overwrites both ids, so -1 remains
	 * only after the JAXB constructor.
	 */
	private int toTariffId = -1;
	private int fromTariffId = -1;

	@SuppressWarnings( "unused" )
	protected GetChangeTariffDatesEvent()
	{
	}

	public GetChangeTariffDatesEvent( int userId, int cid, TariffGroup tariffGroup, Date date, int fromTariffId, int toTariffId )
	{
		super( 0, cid, userId );

		this.date = date;
		this.tariffGroup = tariffGroup;

		this.toTariffId = toTariffId;
		this.fromTariffId = fromTariffId;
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

	public TariffGroup getTariffGroup()
	{
		return tariffGroup;
	}

	public int getToTariffId()
	{
		return toTariffId;
	}

	public int getFromTariffId()
	{
		return fromTariffId;
	}
}
