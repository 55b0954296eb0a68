/*
 * Mutable holder for one login row: plain getters and setters with no checks or conversion, where
 * each Date is stored and returned as the same object passed in.
 */
package seltevo.billing.server.call.bean;

import java.util.Date;

/**
 * A login of the module (row of user_login_&lt;mid&gt;).
 */
public class Login
{
	/**
	 * Defaults to -1 until setId is called, and cid below does the same, so 0 is not the marker
	 * for an unset value here.
	 */
	private int id = -1;
	private int cid = -1;
	private int login;
	private String pswd;
	private Date date1;
	private Date date2;
	/** Access allowed: column status is 0. */
	private boolean status = true;
	/** Most sessions at once, 0 - no limit (column session). */
	private int maxSession;
	private String comment;
	private int objectId;

	public int getId()
	{
		return id;
	}

	public void setId( int id )
	{
		this.id = id;
	}

	public int getCid()
	{
		return cid;
	}

	public void setCid( int cid )
	{
		this.cid = cid;
	}

	public int getLogin()
	{
		return login;
	}

	public void setLogin( int login )
	{
		this.login = login;
	}

	public String getPswd()
	{
		return pswd;
	}

	public void setPswd( String pswd )
	{
		this.pswd = pswd;
	}

	public Date getDate1()
	{
		return date1;
	}

	public void setDate1( Date date1 )
	{
		this.date1 = date1;
	}

	public Date getDate2()
	{
		return date2;
	}

	public void setDate2( Date date2 )
	{
		this.date2 = date2;
	}

	public boolean getStatus()
	{
		return status;
	}

	public void setStatus( boolean status )
	{
		this.status = status;
	}

	public int getMaxSession()
	{
		return maxSession;
	}

	public void setMaxSession( int maxSession )
	{
		this.maxSession = maxSession;
	}

	public String getComment()
	{
		return comment;
	}

	public void setComment( String comment )
	{
		this.comment = comment;
	}

	public int getObjectId()
	{
		return objectId;
	}

	public void setObjectId( int objectId )
	{
		this.objectId = objectId;
	}

	@Override
	public String toString()
	{
		// Prints only the login number, so two beans with the same login but different ids,
		// contracts or passwords give the same text, and the password never appears in it.
		return String.valueOf( login );
	}
}
