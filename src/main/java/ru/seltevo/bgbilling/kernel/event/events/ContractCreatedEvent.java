/*
 * Announces a newly created contract with the creating user and an optional pattern id; the
 * constructors chain into the two-argument one, so each of them takes the event's contract id from
 * the contract.
 */
package ru.seltevo.bgbilling.kernel.event.events;

import seltevo.billing.server.contract.bean.Contract;

import javax.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.event.LocalEvent;
import ru.seltevo.common.SerialUtils;

/**
 * Событие создания нового контракта.
 *
 */
@XmlRootElement
public class ContractCreatedEvent extends LocalEvent {
	private static final long serialVersionUID = SerialUtils.generateSerialVersionUID(ContractCreatedEvent.class);

	private Contract contract;

	/**
	 * Stays -1 unless the three-argument constructor is used; for example, new
	 * ContractCreatedEvent(c, 5) leaves it at -1.
	 */
	private int patternId = -1;

	private ContractCreatedEvent() {
	}

	/**
	 * Создаёт событие
	 * @param contract контракт
	 */
	public ContractCreatedEvent(Contract contract) {
		// With no user given, the user id defaults to 0.
		this(contract, 0);
	}

	public ContractCreatedEvent(Contract contract, int userId) {
		super(0, contract.getId(), userId);
		this.contract = contract;
	}

	public ContractCreatedEvent(Contract contract, int userId, int patternId) {
		this(contract, userId);
		this.patternId = patternId;
	}

	public Contract getContract() {
		return this.contract;
	}

	public int getPatternId() {
		return patternId;
	}
}
