/*
 * Queued event holding an updated contract object. The contract id given to the superclass comes
 * from the object, so a null object throws before the event exists.
 */
package ru.seltevo.bgbilling.kernel.event.events;

import seltevo.billing.server.contract.object.bean.ContractObject;

import javax.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.event.QueueEvent;
import ru.seltevo.common.SerialUtils;

@XmlRootElement
public class ContractUpdateObjectEvent extends QueueEvent
{
	private static final long serialVersionUID = SerialUtils.generateSerialVersionUID( ContractUpdateObjectEvent.class );

	private ContractObject cobj;

	/**
	 * For JAXB unmarshalling; cobj stays null.
	 */
	@SuppressWarnings( "unused" )
	protected ContractUpdateObjectEvent()
	{
	}

	public ContractUpdateObjectEvent( int userId, ContractObject obj )
	{
		super( 0, obj.getContractId(), userId );

		cobj = obj;
	}

	public ContractObject getContractObject()
	{
		return cobj;
	}
}
