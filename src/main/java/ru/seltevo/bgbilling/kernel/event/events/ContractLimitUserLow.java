/*
 * Carries a contract id together with an amount and a number of days tied to the contract's user
 * limit, sent as a queue event.
 */
package ru.seltevo.bgbilling.kernel.event.events;

import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.event.QueueEvent;
import ru.seltevo.common.SerialUtils;

/**
 * Событие, связанное с пользовательским лимитом договора:
 * содержит сумму и число дней.
 */
@XmlRootElement
public class ContractLimitUserLow extends QueueEvent {
	private static final long serialVersionUID = SerialUtils.generateSerialVersionUID(ContractLimitUserLow.class);

	/**
	 * Kept as BigDecimal so the amount retains its exact decimal value; a null amount is stored as
	 * given.
	 */
	private BigDecimal summa;
	private int days;

	protected ContractLimitUserLow() {
	}

	public ContractLimitUserLow(int userId, int cid, BigDecimal summa, int days) {
		super(0, cid, userId);
		this.summa = summa;
		this.days = days;
	}

	public BigDecimal getSumma() {
		return summa;
	}

	public int getDays() {
		return days;
	}
}
