/*
 * Carries the state of one accounting session: login name, contract, login, module id, NAS id,
 * start time, calling and called numbers, and the ids of its log records. The start time and
 * module id decide the monthly log_session table name that checkAndCreateTables stores, so both
 * must be set before that call. The addLog methods prefix each message with the contract title,
 * login name and a per-instance marker, so lines from one session can be told apart in the
 * connections log.
 */
package seltevo.billing.server.call.bean;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.contract.bean.Contract;

import java.sql.Connection;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.kernel.network.radius.AccountingSession;
import ru.seltevo.bgbilling.server.util.DefaultServerSetup;
import ru.seltevo.bgbilling.server.util.ServerUtils;

public class Session implements AccountingSession
{
	protected String loginName;

	/**
	 * -1 means no log record has been assigned yet; requestLogRecordId uses the same default.
	 */
	protected int logRecordId = -1;

	protected int requestLogRecordId = -1;

	protected Calendar startTime;

	protected int mid = -1;

	protected String fromNumber;

	protected String toNumber;

	protected Login login;

	protected Contract contract;

	protected String logSessionTableName;

	private int nasId;

	/**
	 * Although this is an instance field, log4j returns the same logger for the same name, so
	 * every session writes to one connections logger.
	 */
	protected Logger logger = Logger.getLogger( "connections" );

	// Метка, отличающая сессию в сообщениях лога
	private long timeMarker = System.currentTimeMillis() % 100000;

	public Session()
	{}

	public Calendar getStartTime()
	{
		return startTime;
	}

	public void setStartTime( Calendar startTime )
	{
		this.startTime = startTime;
	}

	public int getMid()
	{
		return mid;
	}

	public void setMid( int mid )
	{
		this.mid = mid;
	}

	public String getFromNumber()
	{
		return fromNumber;
	}

	public void setFromNumber( String fromNumber )
	{
		this.fromNumber = fromNumber;
	}

	public String getToNumber()
	{
		return toNumber;
	}

	public void setToNumber( String toNumber )
	{
		this.toNumber = toNumber;
	}

	public Login getLogin()
	{
		return login;
	}

	public void setLogin( Login login )
	{
		this.login = login;
	}

	public Contract getContract()
	{
		return contract;
	}

	public void setContract( Contract contract )
	{
		this.contract = contract;
	}

	public int getLogRecordId()
	{
		return logRecordId;
	}

	public void setLogRecordId( int logRecordId )
	{
		this.logRecordId = logRecordId;
	}

	public int getNasId()
	{
		return nasId;
	}

	/** @deprecated use {@link #getNasId()} */
	@Deprecated
	public int getNasID()
	{
		return nasId;
	}

	public void setNasId( int nasId )
	{
		this.nasId = nasId;
	}

	/** @deprecated use {@link #setNasId(int)} */
	@Deprecated
	public void setNasID( int nasId )
	{
		this.nasId = nasId;
	}

	public void checkAndCreateTables( Connection con, DefaultServerSetup setup )
	{
		// Needs startTime set. The name depends only on its month and on mid, and interning makes
		// equal names from different sessions the same String object.
		logSessionTableName = ServerUtils.getModuleMonthTableName( "log_session", startTime.getTime(), mid ).intern();
	}

	public int getRequestLogRecordId()
	{
		return requestLogRecordId;
	}

	public void setRequestLogRecordId( int requestLogRecordId )
	{
		this.requestLogRecordId = requestLogRecordId;
	}

	public String getLoginName()
	{
		return loginName;
	}

	@Override
	public String getUserName()
	{
		// Answers the AccountingSession user name with the login name.
		return loginName;
	}

	public void setLoginName( String loginName )
	{
		this.loginName = loginName;
	}

	public void addLogDebug( String message )
	{
		// getAllAppenders lists only appenders attached directly to this logger, so nothing is
		// written when output is configured only on a parent logger.
		if( logger.getAllAppenders().hasMoreElements() )
		{
			logger.debug( getLogMessage( message ) );
		}
	}

	public void addLogInfo( String message )
	{
		if( logger.getAllAppenders().hasMoreElements() )
		{
			logger.info( getLogMessage( message ) );
		}
	}

	public void addLogError( String message )
	{
		if( logger.getAllAppenders().hasMoreElements() )
		{
			logger.error( getLogMessage( message ) );
		}
	}

	public String getLogMessage( String message )
	{
		// For example, no contract, login u1 and marker 4821 give "[ ; u1; 4821 ] text". A null
		// contract or login leaves its slot empty.
		StringBuffer result = new StringBuffer( 100 );
		result.append( "[ " );
		if( contract != null )
		{
			result.append( contract.getTitle() );
		}
		result.append( "; " );
		if( loginName != null )
		{
			result.append( loginName );
		}
		result.append( "; " );
		result.append( timeMarker );
		result.append( " ] " );
		result.append( message );

		return result.toString();
	}

	public Set<Integer> getServices()
	{
		// Returns a fresh empty set on each call, so adding to it changes nothing on the session.
		return new HashSet<Integer>();
	}

	@Override
	public String toString()
	{
		return new StringBuilder( "NASID=" ).append( nasId ).append( "; LOGIN: " ).append( loginName )
				.append( "; START: " ).append( TimeUtils.format( startTime, "dd.MM.yyyy HH:mm:ss" ) ).toString();
	}
}
