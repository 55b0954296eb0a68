/*
 * Tracks RADIUS accounting sessions of one NAS in the shared connections map keyed by
 * Acct-Session-Id and mirrors each in a monthly session-log row. startConnection builds the
 * session with newSession, inserts the row and stores the connection; updateConnection and
 * stopConnection look the id up, build and insert a session backdated by Acct-Session-Time when it
 * is unknown, then rewrite time, octets and status through updateSessionLog. Later updates target
 * the row id kept on the session, in the table of the session's start month.
 */
package seltevo.billing.server.radius.login;

import seltevo.billing.server.call.bean.Login;
import seltevo.billing.server.processor.dialup.DialUpSessionRealtime;
import seltevo.billing.server.radius.RadiusSetup;

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.concurrent.ConcurrentMap;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.kernel.network.radius.RadiusDictionary;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusListenerWorker;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusPacket;
import ru.seltevo.bgbilling.kernel.network.radius.nas.Nas;
import ru.seltevo.bgbilling.kernel.network.radius.nas.NasConnection;
import ru.seltevo.bgbilling.kernel.network.radius.nas.NasConnectionInspector;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.sql.ConnectionSet;

/**
 * NAS of the {@link LoginRadiusProcessor}: accounting Start opens a session (kept in memory by
 * Acct-Session-Id and written to log_session_&lt;mid&gt;_YYYYMM with status 0), Interim-Update
 * refreshes its time and octets, Stop closes it (status 1).
 */
public class LoginNas
	extends Nas<NasConnection<DialUpSessionRealtime>, RadiusSetup, LoginRadiusProcessor>
{
	private static final Logger logger = Logger.getLogger( LoginNas.class );

	public LoginNas( RadiusSetup setup, LoginRadiusProcessor processor, int id, LoginNas oldNas, InetAddress nasIPAddress,
					 String nasIdentifier, int vendorCode, ParameterMap conf, byte[] secret,
					 ConcurrentMap<Object, NasConnection<DialUpSessionRealtime>> connections, String script,
					 NasConnectionInspector inspector )
	{
		super( setup, processor, id, oldNas, nasIPAddress, nasIdentifier, vendorCode, conf, secret, connections, script, inspector );
	}

	@Override
	public NasConnection<DialUpSessionRealtime> startConnection( RadiusListenerWorker<?> req, RadiusPacket request, RadiusPacket response,
																 ConnectionSet connectionSet, Date time )
	{
		// Without Acct-Session-Id the session cannot be keyed, so nothing is tracked and null goes
		// back.
		String acctSessionId = request.getStringAttribute( -1, RadiusDictionary.Acct_Session_Id, null );
		if( acctSessionId == null )
		{
			logger.warn( "Accounting-Start without Acct-Session-Id: " + request );
			return null;
		}

		NasConnection<DialUpSessionRealtime> result = connections.get( acctSessionId );
		if( result != null )
		{
			// a repeated Start (the NAS did not get our answer) changes nothing
			return result;
		}

		// newSession looks the login up over its own pooled connection, apart from connectionSet.
		DialUpSessionRealtime session = newSession( request, time );
		result = new NasConnection<DialUpSessionRealtime>( session, setup, processor.getNasList(), getId() );
		result.setStatus( NasConnection.Status.working );
		try
		{
			// A failed insert is only logged; the session is still kept in the map.
			insertSessionLog( connectionSet.getConnection(), session );
		}
		catch( SQLException e )
		{
			logger.error( e.getMessage(), e );
		}
		// Stored after the insert, so the row id is already on the session when updates find it.
		connections.put( acctSessionId, result );
		session.addLogInfo( "Start session " + acctSessionId );

		return result;
	}

	@Override
	public NasConnection<DialUpSessionRealtime> updateConnection( RadiusListenerWorker<?> req, RadiusPacket request, RadiusPacket response,
																  ConnectionSet connectionSet )
	{
		String acctSessionId = request.getStringAttribute( -1, RadiusDictionary.Acct_Session_Id, null );
		if( acctSessionId == null )
		{
			return null;
		}
		NasConnection<DialUpSessionRealtime> result = connections.get( acctSessionId );
		// Example: an update with Acct-Session-Time 600 received at 12:10:00 gives a session
		// started at 12:00:00, inserted and stored by startConnection.
		if( result == null )
		{
			// the session started before this server did: taken from the update
			result = startConnection( req, request, response, connectionSet, sessionStart( request, new Date() ) );
		}
		// Runs for adopted sessions too, so an Interim-Update that creates a session also writes
		// its time and octets.
		try
		{
			updateSessionLog( connectionSet.getConnection(), result.getSession(), request, false );
		}
		catch( SQLException e )
		{
			logger.error( e.getMessage(), e );
		}
		return result;
	}

	@Override
	public NasConnection<DialUpSessionRealtime> stopConnection( RadiusListenerWorker<?> req, RadiusPacket request, RadiusPacket response,
																ConnectionSet connectionSet )
	{
		String acctSessionId = request.getStringAttribute( -1, RadiusDictionary.Acct_Session_Id, null );
		if( acctSessionId == null )
		{
			return null;
		}
		// Removal ends in-memory tracking; the connection still goes back to the caller, marked
		// stopped.
		NasConnection<DialUpSessionRealtime> result = connections.remove( acctSessionId );
		DialUpSessionRealtime session;
		if( result == null )
		{
			// no Start seen: the whole session is written from the Stop
			session = newSession( request, sessionStart( request, new Date() ) );
			// Built but not put in the map, since the session is already over.
			result = new NasConnection<DialUpSessionRealtime>( session, setup, processor.getNasList(), getId() );
			try
			{
				insertSessionLog( connectionSet.getConnection(), session );
			}
			catch( SQLException e )
			{
				logger.error( e.getMessage(), e );
			}
		}
		else
		{
			session = result.getSession();
		}
		result.setStatus( NasConnection.Status.stopped );
		try
		{
			// With stop set the row gets status 1 and session_stop = start + Acct-Session-Time;
			// for a session built from this Stop that is the moment it arrived.
			updateSessionLog( connectionSet.getConnection(), session, request, true );
		}
		catch( SQLException e )
		{
			logger.error( e.getMessage(), e );
		}
		session.addLogInfo( "Stop session " + acctSessionId );
		return result;
	}

	private DialUpSessionRealtime newSession( RadiusPacket request, Date start )
	{
		DialUpSessionRealtime session = new DialUpSessionRealtime();
		// A missing User-Name becomes an empty string, which is also the name passed to findLogin.
		String userName = request.getStringAttribute( -1, RadiusDictionary.User_Name, "" );
		session.setLoginName( userName );
		session.setMid( processor.moduleId );
		session.setNasId( getId() );
		session.setAcctSessionId( request.getStringAttribute( -1, RadiusDictionary.Acct_Session_Id, null ) );
		// NAS-Port-Id, else NAS-Port
		String nasPort = request.getStringAttribute( -1, RadiusDictionary.NAS_Port_Id, null );
		// NAS-Port-Id wins; a numeric NAS-Port is turned into text; with neither the port stays
		// null.
		if( nasPort == null )
		{
			Integer port = request.getIntAttribute( -1, RadiusDictionary.NAS_Port, null );
			nasPort = port != null ? String.valueOf( port ) : null;
		}
		session.setNasPort( nasPort );
		// Framed-IP-Address
		session.setIpAddress( request.getIntAttribute( -1, RadiusDictionary.Framed_IP_Address, 0 ) & 0xFFFFFFFFL );
		session.setFromNumber( request.getStringAttribute( -1, RadiusDictionary.Calling_Station_Id, null ) );
		session.setToNumber( request.getStringAttribute( -1, RadiusDictionary.Called_Station_Id, null ) );
		Calendar startTime = new GregorianCalendar();
		startTime.setTime( start );
		session.setStartTime( startTime );

		Connection con = null;
		try
		{
			// The pooled connection is closed in finally even when findLogin throws, which then
			// leaves without a session.
			con = setup.getDBConnectionFromPool();
			Login login = processor.findLogin( con, userName );
			session.setLogin( login );
		}
		finally
		{
			ServerUtils.closeConnection( con );
		}
		return session;
	}

	/**
	 * Start of a session known only from an update or a stop: now minus Acct-Session-Time.
	 */
	private static Date sessionStart( RadiusPacket request, Date now )
	{
		// Masking reads Acct-Session-Time as unsigned 32 bits; the product by 1000 is computed in
		// long.
		long sessionTime = request.getIntAttribute( -1, RadiusDictionary.Acct_Session_Time, 0 ) & 0xFFFFFFFFL;
		return new Date( now.getTime() - sessionTime * 1000 );
	}

	private void insertSessionLog( Connection con, DialUpSessionRealtime session )
		throws SQLException
	{
		// Table comes from the start date, as in updateSessionLog, so a session started on the
		// 31st at 23:50 and stopped next day keeps all writes in the start month's table.
		String table = sessionTable( con, session.getStartTime().getTime() );
		PreparedStatement ps = con.prepareStatement( "INSERT INTO " + table
													 + " ( lid, session_start, status, nas_id, nas_port, acct_session_id, ip, from_number, to_number ) "
													 + "VALUES ( ?, ?, 0, ?, ?, ?, ?, ?, ? )" );
		// 0 is written when no login was found by name.
		ps.setInt( 1, session.getLogin() != null ? session.getLogin().getId() : 0 );
		ps.setTimestamp( 2, new Timestamp( session.getStartTime().getTimeInMillis() ) );
		ps.setInt( 3, getId() );
		ps.setString( 4, session.getNasPort() );
		ps.setString( 5, session.getAcctSessionId() );
		ps.setLong( 6, session.getIpAddress() );
		ps.setString( 7, session.getFromNumber() );
		ps.setString( 8, session.getToNumber() );
		ps.executeUpdate();
		// This generated id is the key of every later updateSessionLog.
		session.setLogRecordId( ServerUtils.lastInsertId( ps ) );
		ps.close();
	}

	private void updateSessionLog( Connection con, DialUpSessionRealtime session, RadiusPacket request, boolean stop )
		throws SQLException
	{
		long sessionTime = request.getIntAttribute( -1, RadiusDictionary.Acct_Session_Time, 0 ) & 0xFFFFFFFFL;
		// octets with the gigawords (52, 53)
		long input = ( request.getIntAttribute( -1, RadiusDictionary.Acct_Input_Octets, 0 ) & 0xFFFFFFFFL ) | ( ( request.getIntAttribute( -1, RadiusDictionary.Acct_Input_Gigawords, 0 ) & 0xFFFFFFFFL ) << 32 );
		// Example: Acct-Input-Octets 100 with Acct-Input-Gigawords 2 gives 2 * 4294967296 + 100 =
		// 8589934692; output is built the same way.
		long output = ( request.getIntAttribute( -1, RadiusDictionary.Acct_Output_Octets, 0 ) & 0xFFFFFFFFL ) | ( ( request.getIntAttribute( -1, RadiusDictionary.Acct_Output_Gigawords, 0 ) & 0xFFFFFFFFL ) << 32 );

		String table = sessionTable( con, session.getStartTime().getTime() );
		PreparedStatement ps = con.prepareStatement( "UPDATE " + table + " SET session_time=?, round_session_time=?, input_octets=?, output_octets=?, "
													 + "status=?, session_stop=? WHERE id=?" );
		ps.setLong( 1, sessionTime );
		// round_session_time is written equal to the raw time.
		ps.setLong( 2, sessionTime );
		ps.setLong( 3, input );
		ps.setLong( 4, output );
		ps.setInt( 5, stop ? 1 : 0 );
		// session_stop stays NULL on interim updates.
		ps.setTimestamp( 6, stop ? new Timestamp( session.getStartTime().getTimeInMillis() + sessionTime * 1000 ) : null );
		ps.setInt( 7, session.getLogRecordId() );
		ps.executeUpdate();
		ps.close();
	}

	/**
	 * log_session_&lt;mid&gt;_YYYYMM of the month of the session start, created if missing.
	 */
	private String sessionTable( Connection con, Date start )
		throws SQLException
	{
		String table = ServerUtils.getModuleMonthTableName( "log_session", start, processor.moduleId );
		// session_cost is not written by this class and keeps its default 0.
		String create = "CREATE TABLE " + table + " ( id INT NOT NULL AUTO_INCREMENT PRIMARY KEY, lid INT NOT NULL, "
						+ "session_start DATETIME NOT NULL, session_stop DATETIME, session_time INT NOT NULL DEFAULT 0, "
						+ "round_session_time INT NOT NULL DEFAULT 0, session_cost DECIMAL(10,5) NOT NULL DEFAULT 0, "
						+ "input_octets BIGINT NOT NULL DEFAULT 0, output_octets BIGINT NOT NULL DEFAULT 0, "
						+ "status TINYINT NOT NULL DEFAULT 0, nas_id INT NOT NULL, nas_port VARCHAR(50), acct_session_id VARCHAR(100), "
						+ "ip BIGINT NOT NULL DEFAULT 0, from_number VARCHAR(50), to_number VARCHAR(50), "
						+ "KEY lid (lid), KEY session_start (session_start), KEY acct_session_id (acct_session_id) )";
		setup.checkAndCreatePeriodicTableName( con, table, create );
		return table;
	}
}
