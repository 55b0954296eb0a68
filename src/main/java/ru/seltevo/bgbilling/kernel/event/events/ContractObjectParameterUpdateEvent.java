package ru.seltevo.bgbilling.kernel.event.events;

import seltevo.billing.server.contract.object.bean.ParamValue;

import javax.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.event.QueueEvent;
import ru.seltevo.common.SerialUtils;

/**
 * Базовое событие, реакция на которое должна предпринять какие-то действия из
 * уровня настроек объекта.
 */
@XmlRootElement
public class ContractObjectParameterUpdateEvent extends QueueEvent {
	private static final long serialVersionUID = SerialUtils.generateSerialVersionUID(ContractObjectParameterUpdateEvent.class);

	private ParamValue value;

	protected ContractObjectParameterUpdateEvent() {
	}

	/**
     * @param userId id пользователя
     * @param cid id договора
     * @param value новое значение
     */
	public ContractObjectParameterUpdateEvent(int userId, int cid, ParamValue value) {
		// Sent after the change is made; value is the new parameter value.
		super(0, cid, userId);
		this.value = value;
	}

	public ParamValue getValue() {
		return value;
	}
}
