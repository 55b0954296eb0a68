/*
 * Holds one address entry: an IPv4 address packed into an int, a login, a session id, a password
 * and two times. date can move through setDate, while startDate keeps the constructor's value.
 */
package ru.seltevo.bgbilling.kernel.wifi.common;

public class IpInfo
{
	private int	ip	= 0;
	private long date = 0;
	private long startDate = 0;
	private String login = "";
	/**
	 * Stays empty unless setPasswd is called; the constructor takes no password.
	 */
	private String passwd = "";
	private String acctSessionId = "";

	public IpInfo( int ip, long date, String login, String sessionId )
	{
		this.ip = ip;
		this.date = date;
		this.login = login;
		
		this.acctSessionId = sessionId;
		
		this.startDate = date;
	}

	public String getPasswd()
	{
		return passwd;
	}
	
	public void setPasswd( String passwd )
	{
		this.passwd = passwd;
	}
	
	public String getLogin()
	{
		return login;
	}
	
	public long getDate()
	{
		return date;
	}
	
	public void setDate( long date )
	{
		this.date = date;
	}
	
	public int getIp()
	{
		return ip;
	}
	
	public long getStartDate()
	{
		return startDate;
	}
	
	public String getAcctSessionId()
	{
		return acctSessionId;
	}
}
