/*
 * Holds one action the server is running, for listing: the id comes from Id, and the rest are
 * plain get/set fields with no checks and only Java's defaults (null strings and date, zero ids).
 */
package ru.seltevo.bgbilling.kernel.bgsecure.common.bean;

import java.util.Date;

import ru.seltevo.common.model.Id;

/**
 * Action being executed by the server (row of server_current_actions): action class, query
 * string, user, module and start time.
 */
public class ActionLogEntry
	extends Id
{
	/**
	 * Fixed version id, so serialized entries stay readable while the fields stay compatible.
	 */
	private static final long serialVersionUID = 1L;

	private String action;
	private String query;
	private int userId;
	private int moduleId;
	/**
	 * Module title carried alongside moduleId; nothing here checks that the two agree.
	 */
	private String moduleTitle;
	private Date datetime;

	public String getAction()
	{
		return action;
	}

	public void setAction( String action )
	{
		this.action = action;
	}

	public String getQuery()
	{
		return query;
	}

	public void setQuery( String query )
	{
		this.query = query;
	}

	public int getUserId()
	{
		return userId;
	}

	public void setUserId( int userId )
	{
		this.userId = userId;
	}

	public int getModuleId()
	{
		return moduleId;
	}

	public void setModuleId( int moduleId )
	{
		this.moduleId = moduleId;
	}

	public String getModuleTitle()
	{
		return moduleTitle;
	}

	public void setModuleTitle( String moduleTitle )
	{
		this.moduleTitle = moduleTitle;
	}

	/**
	 * The getter returns the stored Date object itself, so a caller that changes it changes this
	 * entry.
	 */
	public Date getDatetime()
	{
		return datetime;
	}

	public void setDatetime( Date datetime )
	{
		this.datetime = datetime;
	}
}
