package ru.seltevo.bgbilling.kernel.event.events;

import javax.servlet.http.HttpServletRequest;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import ru.seltevo.common.SerialUtils;

/**
 * Запрос списка дополнительных действий для web-интерфейса абонента.
 * Обработчики добавляют действия через addAction; запрос абонента доступен им через getRequest.
 */
@XmlRootElement
public class GetAdditionalWebActionListEvent extends GetAdditionalActionListEvent
{
	private static final long serialVersionUID = SerialUtils.generateSerialVersionUID(GetAdditionalWebActionListEvent.class);

	/** Запрос абонента; событие локальное, по сети не передаётся. */
	private transient HttpServletRequest request;

	/**
	 * Needed for XML binding. The request stays null in instances built this way.
	 */
	@SuppressWarnings("unused")
	protected GetAdditionalWebActionListEvent()
	{
	}

	public GetAdditionalWebActionListEvent(int cid, HttpServletRequest request)
	{
		// the subscriber acts without an operator: user id -1, as ActionAdditionalAction passes it to AdditionalActionEvent
		super(-1, cid);
		this.request = request;
	}

	/**
	 * Excluded from XML binding. The field is also transient, so after Java deserialization the
	 * request is null.
	 */
	@XmlTransient
	public HttpServletRequest getRequest()
	{
		return request;
	}
}
