/*
 * Announces an upcoming change of a contract parameter with its id and new value, plus an error
 * text that can be set to signal a problem with the change.
 */
package ru.seltevo.bgbilling.kernel.event.events;

import javax.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.event.LocalEvent;

@XmlRootElement
public class ContractParamBeforeChangeEvent extends LocalEvent {

	private int paramId;
	/**
	 * Typed as Object, so any kind of value can be passed, and the event does not check it.
	 */
	private Object value;
	private String error;

	protected ContractParamBeforeChangeEvent() {
	}

	/**
	 * Создаёт событие
	 * @param userId id пользователя
	 * @param cid id клиента
	 * @param pid id изменяемого параметра
 	 */
	public ContractParamBeforeChangeEvent(int userId, int cid, int pid, Object value) {
		super(0, cid, userId);
		this.paramId = pid;
		this.value = value;
	}

	public String getError() {
		return error;
	}

	public void setError(String error) {
		this.error = error;
	}

	public int getParamId() {
		return paramId;
	}

	public Object getValue() {
		return value;
	}
}
