package ru.seltevo.bgbilling.kernel.script.common.bean;

import ru.seltevo.common.model.IdTitle;

/**
 * Глобальный скрипт в виде динамического класса (таблица global_script_link).
 */
public class GlobalScriptLink
	extends IdTitle
{
	/**
	 * Имя динамического класса, реализующего GlobalScript.
	 */
	private String className;

	public String getClassName()
	{
		// Null until setClassName is called.
		return className;
	}

	public void setClassName( String className )
	{
		this.className = className;
	}
}
