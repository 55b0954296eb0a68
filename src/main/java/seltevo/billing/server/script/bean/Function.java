package seltevo.billing.server.script.bean;

import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.kernel.script.common.bean.Script;

/**
 * Функция сценария событий (таблица script_function): код BeanShell, принадлежащий сценарию
 * (справочник script), и список типов событий, на которые она подписана.
 */
public class Function
	extends Script
{
	/**
	 * Код сценария.
	 */
	private int scriptId;

	/**
	 * Типы событий в виде "&lt;mid&gt;_&lt;event_id&gt;" (таблица script_function_event_type).
	 */
	private List<String> eventTypeIdList = new ArrayList<String>();

	public int getScriptId()
	{
		return scriptId;
	}

	public void setScriptId( int scriptId )
	{
		this.scriptId = scriptId;
	}

	/**
	 * Returns the list itself, not a copy. It starts empty, but the setter can replace it, even
	 * with null.
	 */
	public List<String> getEventTypeIdList()
	{
		return eventTypeIdList;
	}

	public void setEventTypeIdList( List<String> eventTypeIdList )
	{
		this.eventTypeIdList = eventTypeIdList;
	}
}
