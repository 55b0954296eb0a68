/*
 * Announces that a contract's set of services changed; it carries only the contract id.
 */
package ru.seltevo.bgbilling.kernel.event.events;

import javax.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.event.QueueEvent;
import ru.seltevo.common.SerialUtils;

/**
 * Событие изменения услуг контракта.
 */
@XmlRootElement
public class ContractServicesChangedEvent extends QueueEvent {
	private static final long serialVersionUID = SerialUtils.generateSerialVersionUID(ContractServicesChangedEvent.class);

	public ContractServicesChangedEvent() {
	}

	public ContractServicesChangedEvent(int contractId) {
		// Module id and user id are both 0; only the contract id is meaningful.
		super(0, contractId, 0);
	}
}
