/*
 * Announces that a contract parameter has changed, carrying the parameter id and its new value, as
 * a queue event mapped to XML.
 */
package ru.seltevo.bgbilling.kernel.event.events;

import seltevo.billing.server.contract.bean.ContractAddressParamValue;
import seltevo.billing.server.contract.bean.ContractEmailParamValue;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSeeAlso;

import ru.seltevo.bgbilling.kernel.contract.param.common.bean.PhoneParamValue;
import ru.seltevo.bgbilling.kernel.event.QueueEvent;
import ru.seltevo.common.SerialUtils;

/**
 * Lists the value classes JAXB must know in advance, because value is declared as Object and its
 * concrete type cannot be taken from the field; address, email and phone values are registered
 * here.
 */
@XmlSeeAlso({
		ContractAddressParamValue.class,
		ContractEmailParamValue.class,
		PhoneParamValue.class
})
@XmlRootElement
public class ContractParamChangedEvent extends QueueEvent {
	private static final long serialVersionUID = SerialUtils.generateSerialVersionUID(ContractParamChangedEvent.class);

	private int paramId;
	private Object value;

	protected ContractParamChangedEvent() {
	}

	/**
	 * Создаёт событие
	 * @param userId id пользователя
	 * @param cid id клиента
	 * @param paramId id изменяемого параметра
 	 */
	public ContractParamChangedEvent(int userId, int cid, int paramId, Object value) {
		super(0, cid, userId);
		this.paramId = paramId;
		this.value = value;
	}

	public int getParamId() {
		return paramId;
	}

	public Object getValue() {
		return value;
	}
}
