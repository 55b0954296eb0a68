package ru.seltevo.bgbilling.kernel.event.events;

import seltevo.billing.server.contract.object.bean.ParamValue;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSeeAlso;

import ru.seltevo.bgbilling.kernel.event.QueueEvent;
import ru.seltevo.common.SerialUtils;

/**
 * Базовое событие, реакция на которое должна предпринять какие-то действия из
 * уровня настроек объекта.
 */
@XmlRootElement
@XmlSeeAlso({ seltevo.billing.server.contract.object.bean.TextParamValue.class,
	seltevo.billing.server.contract.object.bean.DateParamValue.class, seltevo.billing.server.contract.object.bean.ListParamValue.class,
	seltevo.billing.server.contract.object.bean.FlagParamValue.class, seltevo.billing.server.contract.object.bean.AddressParamValue.class })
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
