/*
 * Describes attaching a sub-contract to a super-contract and keeps an error text that can be set
 * to report a problem with the link.
 */
package ru.seltevo.bgbilling.kernel.event.events;

import seltevo.billing.server.contract.bean.Contract;

import ru.seltevo.bgbilling.kernel.event.LocalEvent;

/**
 * Событие добавления подконтракта к контракту.
 *
 */
public class ContractAddingSubEvent extends LocalEvent {

	private final Contract superContract;
	private final Contract subContract;
	private String error;

	public ContractAddingSubEvent(int userId, Contract superContract, Contract subContract) {
		// Passes module 0, then -1, then the super-contract's id as the event's contract id; the
		// sub-contract is only stored, so a null superContract fails here.
		super(0, -1, superContract.getId(), userId);
		this.superContract = superContract;
		this.subContract = subContract;
	}

	public String getError() {
		return error;
    }

	public void setError(String error) {
	    this.error = error;
    }

	public Contract getSuperContract() {
		return superContract;
	}

	public Contract getSubContract() {
		return subContract;
	}
}
