/*
 * Signals that a subscription mode directory entry changed, carrying the old and new items through
 * the generic directory modification event. The JAXB annotations let it be marshalled with
 * SubscriptionMode registered, and the protected no-argument constructor is the one JAXB needs to
 * create instances.
 */
package ru.seltevo.oss.systems.inventory.subscription.common.event;

import javax.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.contract.api.common.event.ContractGroupModifiedEvent;
import ru.seltevo.bgbilling.kernel.directory.api.common.DirectoryItemModifiedEvent;
import ru.seltevo.common.SerialUtils;
import ru.seltevo.oss.systems.inventory.subscription.common.bean.SubscriptionMode;

@XmlRootElement
@javax.xml.bind.annotation.XmlSeeAlso( SubscriptionMode.class )
public class SubscriptionModeModifiedEvent
	extends DirectoryItemModifiedEvent<SubscriptionMode>
{
	private static final long serialVersionUID = SerialUtils.generateSerialVersionUID(ContractGroupModifiedEvent.class);
	
	protected SubscriptionModeModifiedEvent() {
	}
	
	public SubscriptionModeModifiedEvent(int moduleId, int userId, SubscriptionMode oldItem, SubscriptionMode newItem) {
		super(moduleId, userId, oldItem, newItem);
	}
}
