/*
 * Plain bean for one change-log row. It holds the row id, its date, a user id and name, a contract
 * id, an object id, a text description and an int action code, each with a getter and setter.
 */
package ru.seltevo.common.model;

import java.util.Date;

/**
 * Row of an object change log (table &lt;name&gt;_log: id, dt, uid, cid, oid, description, action).
 */
public class LogEntry
{
	private int id;
	/**
	 * Stored as given, and getDate returns that same Date object, so changes made to it show in
	 * the entry.
	 */
	private Date date;
	private int userId;
	private String userName;
	private int contractId;
	private int objectId;
	private String description;
	private int action;

	public int getId()
	{
		return id;
	}

	public void setId( int id )
	{
		this.id = id;
	}

	public Date getDate()
	{
		return date;
	}

	public void setDate( Date date )
	{
		this.date = date;
	}

	public int getUserId()
	{
		return userId;
	}

	public void setUserId( int userId )
	{
		this.userId = userId;
	}

	public String getUserName()
	{
		return userName;
	}

	public void setUserName( String userName )
	{
		this.userName = userName;
	}

	public int getContractId()
	{
		return contractId;
	}

	public void setContractId( int contractId )
	{
		this.contractId = contractId;
	}

	public int getObjectId()
	{
		return objectId;
	}

	public void setObjectId( int objectId )
	{
		this.objectId = objectId;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription( String description )
	{
		this.description = description;
	}

	public int getAction()
	{
		return action;
	}

	public void setAction( int action )
	{
		this.action = action;
	}
}
