/*
 * Adds a library name and a user name to a script bean; toString shows the name.
 */
package ru.seltevo.bgbilling.kernel.script.common.bean;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * Библиотека сценариев (таблица script_lib), подключается в скрипт по имени:
 * includeBGBS( "bgbs://ru.seltevo.bgbilling.kernel.script.common.bean.ScriptLibrary/&lt;имя&gt;" ).
 */
public class ScriptLibrary
	extends Script
{
	private String name;
	private String userName;

	@XmlAttribute
	public String getName()
	{
		return name;
	}

	public void setName( String name )
	{
		this.name = name;
	}

	@XmlAttribute
	public String getUserName()
	{
		return userName;
	}

	public void setUserName( String userName )
	{
		this.userName = userName;
	}

	@Override
	public Revision getRevision()
	{
		// The base revision is completed with this library's user name before it is returned.
		Revision result = super.getRevision();
		result.setUserName( userName );
		return result;
	}

	@Override
	public String toString()
	{
		// Returns null while no name is set.
		return name;
	}
}
