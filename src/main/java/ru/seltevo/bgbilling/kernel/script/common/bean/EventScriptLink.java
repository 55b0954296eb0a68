package ru.seltevo.bgbilling.kernel.script.common.bean;

import ru.seltevo.common.model.IdTitle;

/**
 * Связь события со скомпилированным (динамическим) классом-обработчиком, таблица event_script_link.
 */
public class EventScriptLink
	extends IdTitle
{
	/**
	 * Имя динамического класса, реализующего EventScript.
	 */
	private String className;
	/**
	 * Ключ события: "&lt;ид модуля или p&lt;ид плагина&gt;&gt;_&lt;класс события[?query]&gt;".
	 */
	private String eventKey;
	/**
	 * Код сценария (справочник script), подключённого к договору.
	 */
	private int scriptId;

	public String getClassName()
	{
		return className;
	}

	public void setClassName( String className )
	{
		this.className = className;
	}

	public String getEventKey()
	{
		// For module 5 the key is "5_<event class>"; for plugin 3 it is "p3_<event class>".
		return eventKey;
	}

	public void setEventKey( String eventKey )
	{
		this.eventKey = eventKey;
	}

	public int getScriptId()
	{
		// 0 until set.
		return scriptId;
	}

	public void setScriptId( int scriptId )
	{
		this.scriptId = scriptId;
	}
}
