/*
 * Queued event that records which contract tariff was removed. It keeps only the tariff's numeric
 * id, not the tariff object, next to the contract and user ids held by the superclass.
 */
package ru.seltevo.bgbilling.kernel.event.events;

import javax.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.event.QueueEvent;
import ru.seltevo.common.SerialUtils;

@XmlRootElement
public class ContractTariffDeleteEvent extends QueueEvent
{
	private static final long serialVersionUID = SerialUtils.generateSerialVersionUID( ContractTariffDeleteEvent.class );

	private int contractTariffId;

	@SuppressWarnings( "unused" )
	protected ContractTariffDeleteEvent()
	{
	}

	/**
	 * The parameters take the user id before the contract id, while the superclass call takes the
	 * contract id before the user id.
	 */
	public ContractTariffDeleteEvent( int userId, int cid, int contractTariffId )
	{
		super( 0, cid, userId );

		this.contractTariffId = contractTariffId;
	}

	public int getContractTariffId()
	{
		return contractTariffId;
	}
}
