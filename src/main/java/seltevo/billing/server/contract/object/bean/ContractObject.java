package seltevo.billing.server.contract.object.bean;

import java.util.Calendar;

import javax.xml.bind.annotation.XmlType;

/**
 * Объект договора (строка таблицы object) в старом виде.
 * Shares the row mapping with the kernel bean and only adds the old member names:
 * pos = position, date1 = dateFrom, date2 = dateTo.
 * Its XML type has its own name: the events that carry it (ContractAddObjectEvent ...) also bind the
 * kernel bean, whose default type name "contractObject" this class would otherwise take too.
 */
@XmlType(name = "contractObjectItem")
public class ContractObject
	extends ru.seltevo.bgbilling.kernel.contract.object.common.bean.ContractObject
{
	/**
	 * The old names only delegate to the kernel accessors, so pos/position, date1/dateFrom and
	 * date2/dateTo always read and write the same state.
	 */
	public int getPos()
	{
		return getPosition();
	}

	public void setPos( int pos )
	{
		setPosition( pos );
	}

	public Calendar getDate1()
	{
		return getDateFrom();
	}

	public void setDate1( Calendar date1 )
	{
		setDateFrom( date1 );
	}

	public Calendar getDate2()
	{
		return getDateTo();
	}

	public void setDate2( Calendar date2 )
	{
		setDateTo( date2 );
	}
}
