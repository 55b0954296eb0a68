/*
 * Wraps a contract status in a base Event. The contract id passed to the superclass is read from
 * the status, so a null status throws at construction.
 */
package ru.seltevo.bgbilling.kernel.event.events;

import seltevo.billing.server.contract.bean.ContractStatus;

import javax.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.event.Event;
import ru.seltevo.common.SerialUtils;

@XmlRootElement
public class ContractStatusChangedTopicEvent extends Event
{
	private static final long serialVersionUID = SerialUtils.generateSerialVersionUID( ContractStatusChangedTopicEvent.class );

	private ContractStatus status;

	/**
	 * JAXB needs this to unmarshal; status stays null until the field is filled.
	 */
	@SuppressWarnings( "unused" )
	protected ContractStatusChangedTopicEvent()
	{
	}

	public ContractStatusChangedTopicEvent( ContractStatus status, int userId )
	{
		super( 0, status.getContractId(), userId );

		this.status = status;
	}

	public ContractStatus getStatus()
	{
		return status;
	}
}
