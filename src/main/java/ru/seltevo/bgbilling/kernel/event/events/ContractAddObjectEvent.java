/*
 * Announces that an object was attached to a contract as a queue event, carrying the object and
 * taking the event's contract id from it.
 */
package ru.seltevo.bgbilling.kernel.event.events;

import seltevo.billing.server.contract.object.bean.ContractObject;

import javax.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.event.QueueEvent;
import ru.seltevo.common.SerialUtils;

/**
 * Событие добавления объекта к контракту.
 *
 */
@XmlRootElement
public class ContractAddObjectEvent extends QueueEvent {
	private static final long serialVersionUID = SerialUtils.generateSerialVersionUID(ContractAddObjectEvent.class);

	private ContractObject cobj;

	protected ContractAddObjectEvent() {
	}

	public ContractAddObjectEvent(int userId, ContractObject obj) {
		// Module id is 0; obj must be non-null, because its contract id is read before anything is
		// stored.
		super(0, obj.getContractId(), userId);
		this.cobj = obj;
	}

	public ContractObject getContractObject() {
		return cobj;
	}

}
