package ru.seltevo.bgbilling.kernel.event.events;

import seltevo.billing.server.contract.object.bean.ParamValue;

import javax.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.event.LocalEvent;
import ru.seltevo.common.SerialUtils;

/**
 * Базовое событие, реакция на которое должна предпринять какие-то действия
 * перед сохранением настройки объекта. К примеру, блокировать смену настройки, 
 * если что-то с ней не в порядке или автоматически изменить какое-то из связанных настроек.
 */
@XmlRootElement
public class ContractObjectParameterBeforeUpdateEvent extends LocalEvent {
	private static final long serialVersionUID = SerialUtils.generateSerialVersionUID(ContractObjectParameterBeforeUpdateEvent.class);

	private ParamValue value;

	/**
	 * A handler that sets an error can block the change before it is saved.
	 */
	private String error;

	protected ContractObjectParameterBeforeUpdateEvent() {
	}

	/**
	 * Создаёт событие
	 * @param userId id пользователя
	 * @param cid id клиента
	 * @param paramId настройка которая изменяется
	 * @param value новое значение
	 */
	public ContractObjectParameterBeforeUpdateEvent(int userId, int cid, int paramId, ParamValue value) {
		// paramId is not stored, so handlers can identify the parameter only through value.
		super(0, cid, userId);
		this.value = value;
	}

	public String getError() {
		return error;
	}

	public void setError(String error) {
		this.error = error;
	}

	public ParamValue getValue() {
		return value;
	}
}
