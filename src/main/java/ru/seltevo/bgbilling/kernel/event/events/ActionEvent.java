package ru.seltevo.bgbilling.kernel.event.events;

import ru.seltevo.bgbilling.kernel.event.LocalEvent;
import ru.seltevo.common.SerialUtils;

/**
 * Базовое событие вызова action-а модуля (вызывается из Executer, если задан ключ
 * action.event_&lt;module&gt;_&lt;action&gt;). Событие локальное: несёт объекты запроса и не передаётся через JMS.
 */
@Deprecated
public abstract class ActionEvent
	extends LocalEvent
{
	private static final long serialVersionUID = SerialUtils.generateSerialVersionUID( ActionEvent.class );

	/**
	 * Имя модуля (параметр module запроса).
	 */
	private String module;
	/**
	 * Имя action-а (параметр action запроса).
	 */
	private String action;

	protected ActionEvent()
	{
	}

	/**
	 * @param module модуль
	 * @param action action
	 * @param contractId контракт
	 * @param userId пользователь
	 */
	public ActionEvent( String module, String action, int contractId, int userId )
	{
		// The superclass always gets NO_MODULE. The requested module name is kept only in the
		// module field, not passed up.
		super( NO_MODULE, contractId, userId );
		this.module = module;
		this.action = action;
	}

	/**
	 * Возвращает имя модуля.
	 * @return модуль
	 */
	public String getModule()
	{
		return module;
	}

	/**
	 * Возвращает имя action-а.
	 * @return action
	 */
	public String getAction()
	{
		return action;
	}

	/**
	 * Adds module and action to the event's string form. Null values print as "null".
	 */
	@Override
	protected void toString( StringBuilder sb )
	{
		sb.append( "; module: " ).append( module );
		sb.append( "; action: " ).append( action );
	}
}
