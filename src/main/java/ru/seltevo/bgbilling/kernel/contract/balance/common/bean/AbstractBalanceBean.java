/*
 * Holds the fields shared by balance records such as Charge: contract, type, date, amount, user
 * id, comment and change time, all exposed as XML attributes except the comment.
 */
package ru.seltevo.bgbilling.kernel.contract.balance.common.bean;

import java.math.BigDecimal;
import java.util.Date;

import javax.xml.bind.annotation.XmlAttribute;

import ru.seltevo.common.model.Id;

public abstract class AbstractBalanceBean
		extends Id
{
	private int contractId = -1;

	private int typeId = -1;

	private Date date;

	private BigDecimal sum = BigDecimal.ZERO;

	private int userId = -1;

	private String comment = "";

	private Date timeChange;

	/**
	 * A bean built this way starts with id, contractId, typeId and userId at -1, a zero sum, an
	 * empty comment and null dates.
	 */
	public AbstractBalanceBean()
	{
		id = -1;
	}

	/**
	 * Arguments are stored as given with no checks, so a null sum or comment passed here replaces
	 * the defaults.
	 */
	public AbstractBalanceBean(int id, int userId, int contractId, int typeId, Date date, String comment, BigDecimal sum, Date timeChange)
	{
		this.id = id;
		this.userId = userId;
		this.contractId = contractId;
		this.typeId = typeId;
		this.date = date;
		this.comment = comment;
		this.sum = sum;
		this.timeChange = timeChange;
	}

	@XmlAttribute
	public int getContractId()
	{
		return contractId;
	}

	public void setContractId(int value)
	{
		contractId = value;
	}

	@XmlAttribute
	public int getTypeId()
	{
		return typeId;
	}

	public void setTypeId(int value)
	{
		this.typeId = value;
	}

	@XmlAttribute
	public Date getDate()
	{
		return date;
	}

	public void setDate(Date date)
	{
		this.date = date;
	}

	@XmlAttribute
	public BigDecimal getSum()
	{
		return sum;
	}

	/**
	 * Returns the same amount as getSum, so the value is written twice, under the attribute names
	 * sum and summa.
	 */
	@XmlAttribute
	public BigDecimal getSumma()
	{
		return sum;
	}

	public void setSum(BigDecimal sum)
	{
		this.sum = sum;
	}

	public String getComment()
	{
		return comment;
	}

	public void setComment(String comment)
	{
		this.comment = comment;
	}

	@XmlAttribute
	public int getUserId()
	{
		return userId;
	}

	public void setUserId(int value)
	{
		this.userId = value;
	}

	@XmlAttribute
	public Date getTimeChange()
	{
		return timeChange;
	}

	public void setTimeChange(Date timeChange)
	{
		this.timeChange = timeChange;
	}
}
