/*
 * Event carrying the id of an application module that has started running; the id travels as an
 * XML attribute, and its EventType asks for non-persistent delivery with noLocal set.
 */
package ru.seltevo.bgbilling.kernel.application.server.event;

import javax.jms.DeliveryMode;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.event.Event;
import ru.seltevo.bgbilling.kernel.event.EventType;
import ru.seltevo.common.SerialUtils;

/**
 * Сообщение о запуске модуля приложения
 */
@XmlRootElement
@EventType( deliveryMode = DeliveryMode.NON_PERSISTENT, noLocal = true )
public class ApplicationRunningEvent
	extends Event
{
	private static final long serialVersionUID = SerialUtils.generateSerialVersionUID( ApplicationRunningEvent.class );

	/**
	 * Идентификатор модуля приложения
	 */
	@XmlAttribute
	private int applicationId;

	/**
	 * No-argument constructor for JAXB unmarshalling; applicationId stays 0 until the attribute is
	 * read.
	 */
	protected ApplicationRunningEvent()
	{
	}

	public ApplicationRunningEvent(int applicationId)
	{
		this.applicationId = applicationId;
	}

	public int getApplicationId()
	{
		return applicationId;
	}
}
