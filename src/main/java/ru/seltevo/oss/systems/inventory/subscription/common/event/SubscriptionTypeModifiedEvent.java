/*
 * Signals that a subscription type directory entry changed, carrying the old and new items through
 * the generic directory modification event. The JAXB annotations allow marshalling with
 * SubscriptionType registered, and the protected no-argument constructor is there for JAXB to
 * create instances.
 */
package ru.seltevo.oss.systems.inventory.subscription.common.event;

import javax.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.contract.api.common.event.ContractGroupModifiedEvent;
import ru.seltevo.bgbilling.kernel.directory.api.common.DirectoryItemModifiedEvent;
import ru.seltevo.common.SerialUtils;
import ru.seltevo.oss.systems.inventory.subscription.common.bean.SubscriptionType;

@XmlRootElement
@javax.xml.bind.annotation.XmlSeeAlso( SubscriptionType.class )
public class SubscriptionTypeModifiedEvent
	extends DirectoryItemModifiedEvent<SubscriptionType>
{
	private static final long serialVersionUID = SerialUtils.generateSerialVersionUID(ContractGroupModifiedEvent.class);
	
	protected SubscriptionTypeModifiedEvent() {
	}
	
	public SubscriptionTypeModifiedEvent(int moduleId, int userId, SubscriptionType oldItem, SubscriptionType newItem) {
		super(moduleId, userId, oldItem, newItem);
	}
}
