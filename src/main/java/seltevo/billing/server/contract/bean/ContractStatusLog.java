package seltevo.billing.server.contract.bean;

import java.util.Date;

/**
 * Запись лога статусов договора (строка contract_status_log: id, cid, date, uid, status, comment,
 * date1, date2). A logged status period: cid = contractId and date1/date2 = dateFrom/dateTo of
 * the period; date is the moment of logging, userId who made the change.
 */
public class ContractStatusLog
	extends ContractStatus
{
	private int userId;
	private Date date;

	/**
	 * cid, date1 and date2 are aliases over the parent's contractId, dateFrom and dateTo, so both
	 * names read and write the same value.
	 */
	public int getCid()
	{
		return getContractId();
	}

	public void setCid( int cid )
	{
		setContractId( cid );
	}

	public Date getDate1()
	{
		return getDateFrom();
	}

	public void setDate1( Date date1 )
	{
		setDateFrom( date1 );
	}

	public Date getDate2()
	{
		return getDateTo();
	}

	public void setDate2( Date date2 )
	{
		setDateTo( date2 );
	}

	public int getUserId()
	{
		return userId;
	}

	public void setUserId( int userId )
	{
		this.userId = userId;
	}

	public Date getDate()
	{
		return date;
	}

	public void setDate( Date date )
	{
		this.date = date;
	}
}
