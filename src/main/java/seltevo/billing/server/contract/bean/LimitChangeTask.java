package seltevo.billing.server.contract.bean;

import java.math.BigDecimal;
import java.util.Calendar;

/**
 * Запланированное изменение лимита (строка contract_limit_period: id, cid, dt, uid, value).
 * subSumm is subtracted from the contract limit on date; createByContract marks tasks made when
 * the client lowered the limit himself (linked from contract_limit_manage.clp_id).
 */
public class LimitChangeTask
{
	private int id;
	private int contractId;
	/**
	 * Column uid of the row.
	 */
	private int userId;
	/**
	 * Column dt: the day on which subSumm comes off the contract limit.
	 */
	private Calendar date;
	/**
	 * Column value, kept as BigDecimal so the money amount stays exact.
	 */
	private BigDecimal subSumm;
	private boolean createByContract;

	public int getId()
	{
		return id;
	}

	public void setId( int id )
	{
		this.id = id;
	}

	public int getContractId()
	{
		return contractId;
	}

	public void setContractId( int contractId )
	{
		this.contractId = contractId;
	}

	public int getUserId()
	{
		return userId;
	}

	public void setUserId( int userId )
	{
		this.userId = userId;
	}

	public Calendar getDate()
	{
		return date;
	}

	public void setDate( Calendar date )
	{
		this.date = date;
	}

	public BigDecimal getSubSumm()
	{
		return subSumm;
	}

	public void setSubSumm( BigDecimal subSumm )
	{
		this.subSumm = subSumm;
	}

	public boolean isCreateByContract()
	{
		return createByContract;
	}

	public void setCreateByContract( boolean createByContract )
	{
		this.createByContract = createByContract;
	}
}
