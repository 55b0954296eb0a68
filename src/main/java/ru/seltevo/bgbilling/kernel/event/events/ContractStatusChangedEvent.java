/*
 * Carries a contract status change as a queued event. The constructor reads the contract id from
 * the status itself, so the event and its payload always name the same contract.
 */
package ru.seltevo.bgbilling.kernel.event.events;

import seltevo.billing.server.contract.bean.ContractStatus;

import javax.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.event.QueueEvent;
import ru.seltevo.common.SerialUtils;

@XmlRootElement
public class ContractStatusChangedEvent extends QueueEvent
{
	private static final long serialVersionUID = SerialUtils.generateSerialVersionUID(ContractStatusChangedEvent.class);

	private ContractStatus status;

	/**
	 * JAXB needs this no-argument constructor to unmarshal; it leaves status null.
	 */
	@SuppressWarnings("unused")
	protected ContractStatusChangedEvent()
	{
	}

	public ContractStatusChangedEvent(ContractStatus status, int userId)
	{
		super(0, status.getContractId(), userId);
		this.status = status;
	}

	public ContractStatus getStatus()
	{
		return status;
	}

	@Deprecated
	@Override
	public int getTypeId()
	{
		return 19;
	}
}
