package ru.seltevo.bgbilling.kernel.script.common.bean;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * Резервная копия сценария (таблица script_backup).
 * Тип: 0 - глобальный скрипт, 1 - функция событий, 2 - библиотека.
 */
public class ScriptBackup
	extends Script
{
	/** Код сохранённого сценария (глобального скрипта, функции или библиотеки). */
	private int scriptId;
	private String comment;
	private int type;

	@XmlAttribute
	public int getScriptId()
	{
		return scriptId;
	}

	public void setScriptId( int scriptId )
	{
		this.scriptId = scriptId;
	}

	public String getComment()
	{
		return comment;
	}

	public void setComment( String comment )
	{
		this.comment = comment;
	}

	@XmlAttribute
	public int getType()
	{
		return type;
	}

	public void setType( int type )
	{
		this.type = type;
	}

	/**
	 * Заполняет копию текстом и ревизией сценария; id копии не меняется.
	 * @param script сохраняемый сценарий
	 * @param type тип сценария
	 */
	public void setScriptBackup( Script script, int type )
	{
		// scriptId takes the source's id, while the backup's own id, its comment and its user name
		// are left unchanged.
		this.scriptId = script.getId();
		this.type = type;
		setTitle( script.getTitle() );
		setScript( script.getScript() );
		setUserId( script.getUserId() );
		setTimeRevision( script.getTimeRevision() );
	}
}
