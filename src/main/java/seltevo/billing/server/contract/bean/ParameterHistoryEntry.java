package seltevo.billing.server.contract.bean;

import java.util.Date;

/**
 * One entry of a parameter's change history (the *_log tables): the value as it was written (null
 * when the value was deleted), when and by whom.
 */
public class ParameterHistoryEntry
{
	/**
	 * Stays null for an entry that records a deletion.
	 */
	private String value;
	private Date date;
	/**
	 * Who made the change, kept as display text rather than an id.
	 */
	private String user;

	public String getValue()
	{
		return value;
	}

	public void setValue( String value )
	{
		this.value = value;
	}

	public Date getDate()
	{
		return date;
	}

	public void setDate( Date date )
	{
		this.date = date;
	}

	public String getUser()
	{
		return user;
	}

	public void setUser( String user )
	{
		this.user = user;
	}
}
