package seltevo.billing.server.processor;

import seltevo.billing.server.call.bean.Session;

/**
 * A session reported by a NAS: besides the login it carries the NAS port, the Acct-Session-Id and
 * the framed IP address that the NAS inspectors use to address it when killing or changing it.
 */
public class NASSession
	extends Session
{
	/** NAS-Port (5) or NAS-Port-Id (87) of the session. */
	protected String nasPort;

	/** Acct-Session-Id (44). */
	protected String acctSessionId;

	/** Framed-IP-Address (8) as an unsigned value, 0 - none. */
	protected long ipAddress;

	public String getNasPort()
	{
		return nasPort;
	}

	public void setNasPort( String nasPort )
	{
		this.nasPort = nasPort;
	}

	public String getAcctSessionId()
	{
		return acctSessionId;
	}

	public void setAcctSessionId( String acctSessionId )
	{
		this.acctSessionId = acctSessionId;
	}

	public long getIpAddress()
	{
		return ipAddress;
	}

	/**
	 * The address is an unsigned 32-bit value held in a long, so it ranges from 0 to 4294967295.
	 */
	public void setIpAddress( long ipAddress )
	{
		this.ipAddress = ipAddress;
	}

	@Override
	public String toString()
	{
		// The IP address is left out. A null login, session id or port prints as "null", because
		// StringBuilder appends null that way.
		return new StringBuilder( "User-Name=" ).append( getLoginName() ).append( ", Acct-Session-Id=" ).append( acctSessionId )
			.append( ", NAS-Port=" ).append( nasPort ).toString();
	}
}
