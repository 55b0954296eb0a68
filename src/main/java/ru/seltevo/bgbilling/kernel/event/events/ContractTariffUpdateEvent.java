/*
 * Queued event carrying a contract tariff and a flag marking whether it is an added tariff. The
 * contract id is passed separately rather than read from the tariff, so the two are not checked
 * against each other.
 */
package ru.seltevo.bgbilling.kernel.event.events;

import seltevo.billing.server.contract.bean.ContractTariff;

import javax.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.event.QueueEvent;
import ru.seltevo.common.SerialUtils;

@XmlRootElement
public class ContractTariffUpdateEvent extends QueueEvent
{
	private static final long serialVersionUID = SerialUtils.generateSerialVersionUID( ContractTariffUpdateEvent.class );

	private ContractTariff contractTariff;
	/**
	 * True when the event describes a newly added tariff, false otherwise; JAXB construction
	 * leaves it false.
	 */
	private boolean isAddTariff;

	@SuppressWarnings( "unused" )
	protected ContractTariffUpdateEvent()
	{
	}

	public ContractTariffUpdateEvent( int userId, int cid, ContractTariff contractTariff, boolean isAddTariff )
	{
		super( 0, cid, userId );

		this.contractTariff	= contractTariff;
		this.isAddTariff	= isAddTariff;
	}

	public ContractTariff getContractTariff()
	{
		return contractTariff;
	}

	public boolean isAddTariff()
	{
		return isAddTariff;
	}
}
