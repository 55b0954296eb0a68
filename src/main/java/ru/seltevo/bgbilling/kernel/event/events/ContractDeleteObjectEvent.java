/*
 * Announces that an object was removed from a contract as a queue event, carrying the object and
 * taking the event's contract id from it.
 */
package ru.seltevo.bgbilling.kernel.event.events;

import seltevo.billing.server.contract.object.bean.ContractObject;

import javax.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.event.QueueEvent;
import ru.seltevo.common.SerialUtils;

/**
 * Событие удаления объекта из контракта.
 *
 */
@XmlRootElement
public class ContractDeleteObjectEvent extends QueueEvent {
	private static final long serialVersionUID = SerialUtils.generateSerialVersionUID(ContractDeleteObjectEvent.class);

	private ContractObject cobj;

	protected ContractDeleteObjectEvent() {
	}

	public ContractDeleteObjectEvent(int userId, ContractObject obj) {
		// Module id is 0; obj must be non-null, because its contract id is read before anything is
		// stored.
		super(0, obj.getContractId(), userId);
		this.cobj = obj;
	}

	public ContractObject getContractObject() {
		return cobj;
	}
}
