/*
 * Announces that a contract service is about to be deleted, carrying the service itself and taking
 * the event's contract id from it.
 */
package ru.seltevo.bgbilling.kernel.event.events;

import seltevo.billing.server.contract.bean.ContractService;

import javax.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.event.LocalEvent;
import ru.seltevo.common.SerialUtils;

/**
 * Событие перед удалением услуги.
 *
 */
@XmlRootElement
public class BeforeServiceDeleteEvent extends LocalEvent {
	private static final long serialVersionUID = SerialUtils.generateSerialVersionUID(BeforeServiceDeleteEvent.class);

	private ContractService contractService;

	protected BeforeServiceDeleteEvent() {
	}

	public BeforeServiceDeleteEvent(int userId, ContractService contractService) {
		// Module id is 0 and the contract id is read from the service, so a null contractService
		// throws NullPointerException here before any field is set.
		super(0, contractService.getContractId(), userId);
		this.contractService = contractService;
	}

	public ContractService getContractService() {
		return contractService;
	}
}
