package ru.seltevo.bgbilling.kernel.event.events;

import javax.servlet.http.HttpServletRequest;

import ru.seltevo.common.SerialUtils;

/**
 * Событие, которое вызывается до вызова метода action-а.
 * Обработчик может запретить выполнение действия или установить ошибку.
 */
@Deprecated
public class ActionBeforeEvent extends ActionEvent {
	private static final long serialVersionUID = SerialUtils.generateSerialVersionUID(ActionBeforeEvent.class);

	/**
	 * null error and doAction true mean that no handler has objected, so the action runs.
	 */
	private String error = null;
	private boolean doAction = true;
	private HttpServletRequest request = null;

	protected ActionBeforeEvent() {
	}

	/**
	 * @param request Request
	 * @param module модуль
	 * @param action action
	 * @param contractId контракт
	 * @param userId пользователь
	 */
	public ActionBeforeEvent(HttpServletRequest request, String module, String action, int contractId, int userId) {
		super(module, action, contractId, userId);
		this.request = request;
	}

	/**
	 * Возвращает request
	 *
	 * @return request
	 */
	public HttpServletRequest getRequest() {
		return request;
	}

	/**
	 * Возвращает: выполнять ли действие.
	 *
	 * @return выполнять ли действие
	 */
	public boolean isDoAction() {
		return doAction;
	}

	/**
	 * Устанавливает: выполнять ли действие.
	 *
	 * @param doAction выполнять ли действие
	 */
	public void setDoAction(boolean doAction) {
		this.doAction = doAction;
	}

	/**
	 * Возвращает ошибку, если она была установлена во время обработки события.
	 * @return error
	 */
	public String getError() {
		return error;
	}

	/**
	 * Устанавливает ошибку, решение в обработке события.
	 * @param error error
	 * @param doAction doaction
	 */
	public void setError(String error, boolean doAction) {
		this.error = error;
		this.doAction = doAction;
	}
}
