/*
 * Queued event carrying an updated contract service. The superclass contract id is read from the
 * service, which ties the event to that service's contract.
 */
package ru.seltevo.bgbilling.kernel.event.events;

import seltevo.billing.server.contract.bean.ContractService;

import javax.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.event.QueueEvent;
import ru.seltevo.common.SerialUtils;

@XmlRootElement
public class ServiceUpdateEvent extends QueueEvent
{
	private static final long serialVersionUID = SerialUtils.generateSerialVersionUID( ServiceUpdateEvent.class );

	private ContractService contractService;

	@SuppressWarnings( "unused" )
	protected ServiceUpdateEvent()
	{
	}

	/**
	 * A null service throws NullPointerException here, since getContractId is called before the
	 * field is set.
	 */
	public ServiceUpdateEvent( int userId, ContractService contractService )
	{
		super( 0, contractService.getContractId(), userId );

		this.contractService = contractService;
	}

	public ContractService getContractService()
	{
		return contractService;
	}
}
