/*
 * Carries a contract's text parameter value to local listeners before it is saved. Module and user
 * ids are 0. Error stays null unless a listener rejects the value by calling setError.
 */
package ru.seltevo.bgbilling.kernel.event.events;

import javax.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.event.LocalEvent;

/**
 * Проверка значения текстового параметра договора перед сохранением: обработчик,
 * отвергающий значение, задаёт error.
 */
@XmlRootElement
public class ValidateTextParamEvent extends LocalEvent {

	private String value;
	private String error;

	protected ValidateTextParamEvent() {
	}

	public ValidateTextParamEvent(int cid, String value) {
		super(0, cid, 0);
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	public String getError() {
		return error;
	}

	public void setError(String error) {
		this.error = error;
	}
}
