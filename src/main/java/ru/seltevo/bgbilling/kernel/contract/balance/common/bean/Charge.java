/*
 * A balance record for a charge, with a payback flag that stays false until setPayback is called,
 * since the full constructor does not set it.
 */
package ru.seltevo.bgbilling.kernel.contract.balance.common.bean;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

import javax.xml.bind.annotation.XmlAttribute;

public class Charge
		extends AbstractBalanceBean
		implements Serializable, Cloneable
{

	private boolean payback;

	public Charge()
	{
	}

	public Charge(int id, int userId, int contractId, int typeId, Date date, String comment, BigDecimal sum, Date timeChange)
	{
		super(id, userId, contractId, typeId, date, comment, sum, timeChange);
	}

	/**
	 * Narrows super.clone to Charge so callers get a typed copy without a cast.
	 */
	@Override
	public Charge clone()
			throws CloneNotSupportedException
	{
		return (Charge) super.clone();
	}

	@XmlAttribute
	public boolean isPayback()
	{
		return payback;
	}

	public void setPayback(boolean payback)
	{
		this.payback = payback;
	}
}
