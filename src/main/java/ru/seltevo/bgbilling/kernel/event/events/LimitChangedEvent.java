/*
 * Queued event announcing a contract's new limit with user id 0. newLimit is an XML attribute, so
 * it is written on the root element, not as a child element.
 */
package ru.seltevo.bgbilling.kernel.event.events;

import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.event.QueueEvent;
import ru.seltevo.common.SerialUtils;

@XmlRootElement
public class LimitChangedEvent extends QueueEvent
{
	private static final long serialVersionUID = SerialUtils.generateSerialVersionUID( LimitChangedEvent.class );

	@XmlAttribute
	private BigDecimal newLimit;

	/**
	 * For JAXB; leaves newLimit null.
	 */
	protected LimitChangedEvent()
	{
	}

	public LimitChangedEvent( int cid, BigDecimal newLimit )
	{
		super( 0, cid, 0 );

		this.newLimit = newLimit;
	}

	public BigDecimal getNewLimit()
	{
		return newLimit;
	}
}
