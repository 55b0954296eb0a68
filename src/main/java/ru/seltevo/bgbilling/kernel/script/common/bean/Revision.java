/*
 * Carries a user id, a user name and a revision time on top of the inherited id. Each getter is
 * annotated so that JAXB writes the value as an XML attribute.
 */
package ru.seltevo.bgbilling.kernel.script.common.bean;

import java.util.Date;

import javax.xml.bind.annotation.XmlAttribute;

import ru.seltevo.common.model.Id;

/**
 * Данные о последней ревизии скрипта/функции: кто и когда изменил (без текста скрипта).
 */
public class Revision
	extends Id
{
	/**
	 * userName is set separately from userId; ScriptLibrary.getRevision, for one, fills it in.
	 */
	private int userId;
	private String userName;
	private Date timeRevision;

	@XmlAttribute
	public int getUserId()
	{
		return userId;
	}

	public void setUserId( int userId )
	{
		this.userId = userId;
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

	@XmlAttribute
	public Date getTimeRevision()
	{
		return timeRevision;
	}

	public void setTimeRevision( Date timeRevision )
	{
		this.timeRevision = timeRevision;
	}
}
