/*
 * Authenticates RADIUS users against the per-module login tables, whose names end in the module
 * id. getLogin resolves a user name through findLogin, trying the login number first and then an
 * alias, and counts only logins valid today. authorization checks the login's session limit
 * against the working NAS connections, then fills the Access-Accept from attribute sets, personal
 * pairs and a fixed address, in that order. newRadiusSession picks an EAP session when the request
 * carries EAP-Message. executeCommand and getStatus give operators a view of the NAS connections
 * and per-minute counters.
 */
package seltevo.billing.server.radius.login;

import seltevo.billing.server.call.bean.Login;
import seltevo.billing.server.card.bean.Card;
import seltevo.billing.server.contract.bean.Contract;
import seltevo.billing.server.contract.bean.ContractManager;
import seltevo.billing.server.processor.dialup.DialUpSessionRealtime;
import seltevo.billing.server.radius.Antispam;
import seltevo.billing.server.radius.RadiusSetup;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.event.LocalEvent;
import ru.seltevo.bgbilling.kernel.network.radius.AbstractRadiusProcessor;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusAttribute;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusAttributeSet;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusDictionary;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusListenerWorker;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusPacket;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusSession;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusSession.State;
import ru.seltevo.bgbilling.kernel.network.radius.eap.EAPSession;
import ru.seltevo.bgbilling.kernel.network.radius.nas.NasConnection;
import ru.seltevo.bgbilling.modules.call.processor.event.RadiusAuthenticationEvent;
import ru.seltevo.common.Utils;
import ru.seltevo.common.sql.ConnectionSet;

/**
 * Example of the module part the kernel's RADIUS server needs (a dial-up module supplies its own):
 * logins of user_login_&lt;mid&gt; (by number or by alias of user_alias_&lt;mid&gt;), their
 * RADIUS attributes (radius_pair_&lt;mid&gt;, attribute sets radius_pair_set_&lt;mid&gt;, address
 * radius_pair_ip_&lt;mid&gt;), the sessions limit of the login, and accounting sessions kept by
 * {@link LoginNas}. Setup: processor.class=seltevo.billing.server.radius.login.LoginRadiusProcessor.
 */
public class LoginRadiusProcessor
	extends AbstractRadiusProcessor<NasConnection<DialUpSessionRealtime>, LoginNas, Object>
{
	/**
	 * SQL errors are logged here and not rethrown: lookups return null and attribute loading stops
	 * where it failed.
	 */
	private static final Logger logger = Logger.getLogger( LoginRadiusProcessor.class );

	public LoginRadiusProcessor( RadiusSetup setup, int mid )
		throws BGException
	{
		// The module name comes from the processor.module setting and defaults to "dialup". Each
		// processor gets its own new LoginNasList.
		super( setup, setup.get( "processor.module", "dialup" ), mid, new LoginNasList() );
	}

	/**
	 * Login valid today by its number or one of its aliases.
	 *
	 * @return the login or null
	 */
	public Login findLogin( Connection con, String userName )
	{
		// A null or blank name returns null without querying the database.
		if( Utils.isBlankString( userName ) )
		{
			return null;
		}
		try
		{
			Login result = null;
			// A null date1 or date2 leaves that side of the period open. A login whose date2 was
			// yesterday matches neither query.
			String period = " AND (login.date1 IS NULL OR login.date1<=CURDATE()) AND (login.date2 IS NULL OR login.date2>=CURDATE())";
			long number = Utils.parseLong( userName, -1 );
			// Only names that parse to a positive number that fits an int are looked up as login
			// numbers. "12345" is tried by number. "user1" (parsed to -1), "0" and "3000000000" go
			// straight to the alias lookup.
			if( number > 0 && number <= Integer.MAX_VALUE )
			{
				PreparedStatement ps = con.prepareStatement( "SELECT * FROM user_login_" + moduleId + " AS login WHERE login.login=?" + period );
				ps.setLong( 1, number );
				result = readLogin( ps );
			}
			// The alias lookup also runs for numeric names when no login has that number, so a
			// numeric alias can still match.
			if( result == null )
			{
				PreparedStatement ps = con.prepareStatement( "SELECT login.* FROM user_alias_" + moduleId + " AS alias "
															 + "INNER JOIN user_login_" + moduleId + " AS login ON alias.login_id=login.id "
															 + "WHERE alias.login_alias=?" + period );
				ps.setString( 1, userName );
				result = readLogin( ps );
			}
			return result;
		}
		catch( SQLException e )
		{
			logger.error( e.getMessage(), e );
			return null;
		}
	}

	private static Login readLogin( PreparedStatement ps )
		throws SQLException
	{
		// Only the first row is read and any further rows are ignored. The result set and
		// statement are closed before returning.
		Login result = null;
		ResultSet rs = ps.executeQuery();
		if( rs.next() )
		{
			result = new Login();
			result.setId( rs.getInt( "id" ) );
			result.setCid( rs.getInt( "cid" ) );
			result.setLogin( rs.getInt( "login" ) );
			result.setPswd( rs.getString( "pswd" ) );
			result.setDate1( rs.getDate( "date1" ) );
			result.setDate2( rs.getDate( "date2" ) );
			result.setMaxSession( rs.getInt( "session" ) );
			// A status column of 0 is stored as true, and any other value as false.
			result.setStatus( rs.getInt( "status" ) == 0 );
			result.setComment( rs.getString( "comment" ) );
			result.setObjectId( rs.getInt( "object_id" ) );
		}
		rs.close();
		ps.close();
		return result;
	}

	@Override
	protected Login getLogin( LoginNas nas, RadiusPacket request, RadiusPacket response, Connection con, String userName )
	{
		// Only the user name is used here; the NAS and the packets play no part in the lookup.
		return findLogin( con, userName );
	}

	/**
	 * Login made for a card on its activation: the card number as the login of the contract.
	 */
	@Override
	protected Login getLogin( Connection con, int cid, Card card )
	{
		try
		{
			// Matches the login number against the card code within the given contract. Unlike
			// findLogin, it applies no date1/date2 period check.
			PreparedStatement ps = con.prepareStatement( "SELECT * FROM user_login_" + moduleId + " AS login WHERE login.cid=? AND login.login=?" );
			ps.setInt( 1, cid );
			ps.setInt( 2, card.getCardCode() );
			return readLogin( ps );
		}
		catch( SQLException e )
		{
			logger.error( e.getMessage(), e );
			return null;
		}
	}

	@Override
	protected RadiusSession<LoginNas, Object> newRadiusSession( Connection con, LoginNas nas, RadiusPacket request, State state )
	{
		// When User-Name is absent, the session is created with a null name.
		RadiusAttribute.RadiusAttributeString userNameAttribute = request.getAttribute( -1, RadiusDictionary.User_Name );
		String userName = userNameAttribute != null ? userNameAttribute.getValue() : null;
		// EAP-Message
		if( request.getAttribute( -1, RadiusDictionary.EAP_Message ) != null )
		{
			// An EAP-Message attribute in the request selects an EAPSession instead of a plain
			// RadiusSession.
			return new EAPSession<LoginNas, Object>( userName, userNameAttribute, null );
		}
		return new RadiusSession<LoginNas, Object>( null, userName, userNameAttribute, null );
	}

	/**
	 * Sessions limit of the login (error 5), then its attributes into the Access-Accept.
	 */
	@Override
	protected int authorization( RadiusListenerWorker<?> req, LoginNas nas, RadiusSession<LoginNas, Object> radiusSession,
								 RadiusPacket request, RadiusPacket response, ConnectionSet connectionSet, int log_record_id,
								 ContractManager contractManager, Contract contract, Object loginCase, String value )
	{
		// loginCase must be the Login returned by getLogin, or the cast fails.
		Login login = (Login)loginCase;
		// A limit of 0 or less means unlimited. With a limit of 2 and two working connections for
		// this login, 5 is returned and no attributes are added.
		if( login.getMaxSession() > 0 && activeSessions( login ) >= login.getMaxSession() )
		{
			return 5;
		}

		try
		{
			// If an SQL error occurs, it is logged and 0 is still returned, so the response keeps
			// whatever attributes were added before the failure.
			addLoginAttributes( connectionSet.getConnection(), nas, login, response );
		}
		catch( SQLException e )
		{
			logger.error( e.getMessage(), e );
		}
		return 0;
	}

	private int activeSessions( Login login )
	{
		// Scans every connection of the processor on each call, counting those with the same login
		// id and the working status.
		int result = 0;
		for( NasConnection<DialUpSessionRealtime> connection : connections() )
		{
			Login sessionLogin = connection.getSession().getLogin();
			// Connections whose session has no login are never counted.
			if( sessionLogin != null && sessionLogin.getId() == login.getId() && connection.getStatus() == NasConnection.Status.working )
			{
				result++;
			}
		}
		return result;
	}

	private void addLoginAttributes( Connection con, LoginNas nas, Login login, RadiusPacket response )
		throws SQLException
	{
		// attribute sets of the NAS and of the setup (attrset.<id>.attributes)
		PreparedStatement ps = con.prepareStatement( "SELECT set_id FROM radius_pair_set_" + moduleId + " WHERE id=? AND (realm IS NULL OR realm='')" );
		ps.setInt( 1, login.getId() );
		ResultSet rs = ps.executeQuery();
		while( rs.next() )
		{
			// A set id that the NAS's attribute set map does not contain is skipped.
			RadiusAttributeSet set = nas.getAttributeSetMap().get( rs.getInt( 1 ) );
			if( set != null )
			{
				response.addAttributes( set );
			}
		}
		rs.close();
		ps.close();

		// personal attributes
		ps = con.prepareStatement( "SELECT pair_name, pair_value FROM radius_pair_" + moduleId + " WHERE id=? AND (pair_realm IS NULL OR pair_realm='')" );
		ps.setInt( 1, login.getId() );
		rs = ps.executeQuery();
		while( rs.next() )
		{
			// A pair that yields a null attribute from the dictionary is dropped. Personal pairs
			// are applied after the sets.
			RadiusAttribute<?> attribute = RadiusDictionary.newRadiusAttribute( rs.getString( 1 ), rs.getString( 2 ) );
			if( attribute != null )
			{
				response.setAttribute( attribute );
			}
		}
		rs.close();
		ps.close();

		// Framed-IP-Address
		ps = con.prepareStatement( "SELECT ip FROM radius_pair_ip_" + moduleId + " WHERE id=? AND (realm IS NULL OR realm='')" );
		ps.setInt( 1, login.getId() );
		rs = ps.executeQuery();
		// Only the first address row is used.
		if( rs.next() )
		{
			// The long is narrowed to int, keeping its low 32 bits, so a stored value above
			// Integer.MAX_VALUE becomes a negative int with the same bits.
			response.setAttribute( new RadiusAttribute.RadiusAttributeIpAddr( -1, RadiusDictionary.Framed_IP_Address, (int)rs.getLong( 1 ) ) );
		}
		rs.close();
		ps.close();
	}

	@Override
	protected LocalEvent newRadiusAuthenticationEvent( RadiusPacket request, RadiusPacket response, RadiusSession<LoginNas, Object> session,
													   int log_record_id )
	{
		// The event carries this module id and the log record id along with both packets.
		return new RadiusAuthenticationEvent( session, moduleId, log_record_id, request, response );
	}

	/**
	 * ps - active sessions; kill [-nas &lt;identifier&gt;] [-login &lt;login&gt;] - kill sessions
	 * through the NAS inspector; banlist - logins banned by the antispam.
	 */
	@Override
	public String executeCommand( String command, String arg )
	{
		if( "ps".equals( command ) )
		{
			StringBuilder result = new StringBuilder();
			int count = 0;
			for( LoginNas nas : nasList.nases() )
			{
				for( NasConnection<DialUpSessionRealtime> connection : nas.connections() )
				{
					DialUpSessionRealtime session = connection.getSession();
					// Each line reads "NAS identifier; login; Acct-Session-Id; port N; status",
					// followed by a "Total:" line with the number of connections.
					result.append( nas.getNasIdentifier() ).append( "; " ).append( session.getLoginName() ).append( "; " )
						.append( session.getAcctSessionId() ).append( "; port " ).append( session.getNasPort() ).append( "; " )
						.append( connection.getStatus() ).append( "\n" );
					count++;
				}
			}
			return result.append( "Total: " ).append( count ).toString();
		}
		else if( "kill".equals( command ) )
		{
			String nasFilter = null;
			String loginFilter = null;
			// A null argument is treated as empty. An option with no value after it, and any
			// unknown token, are ignored, and a repeated option keeps its last value.
			StringTokenizer st = new StringTokenizer( arg == null ? "" : arg );
			while( st.hasMoreTokens() )
			{
				String option = st.nextToken();
				if( "-nas".equals( option ) && st.hasMoreTokens() )
				{
					nasFilter = st.nextToken();
				}
				else if( "-login".equals( option ) && st.hasMoreTokens() )
				{
					loginFilter = st.nextToken();
				}
			}
			// Without a filter, nothing is killed, so a bare "kill" cannot end every session.
			if( nasFilter == null && loginFilter == null )
			{
				return "kill needs -nas <NAS identifier> and/or -login <login>";
			}
			int count = 0;
			for( LoginNas nas : nasList.nases() )
			{
				// The filters combine: "-nas nas1 -login 100" kills only login 100 on the NAS
				// identified as nas1.
				if( nasFilter != null && !nasFilter.equals( nas.getNasIdentifier() ) )
				{
					continue;
				}
				for( NasConnection<DialUpSessionRealtime> connection : nas.connections() )
				{
					if( loginFilter != null && !loginFilter.equals( connection.getSession().getLoginName() ) )
					{
						continue;
					}
					connection.kill( nas );
					// The count is of kill requests issued, not of sessions confirmed closed.
					count++;
				}
			}
			return "Killing sessions: " + count;
		}
		else if( "banlist".equals( command ) )
		{
			StringBuilder result = new StringBuilder();
			for( String ban : Antispam.getAntispam().getBanList() )
			{
				result.append( ban ).append( "\n" );
			}
			return result.append( "Banned: " ).append( Antispam.getAntispam().getBanCount() ).toString();
		}
		// An unknown command returns null.
		return null;
	}

	@Override
	public String getStatus()
	{
		StringBuilder report = new StringBuilder();
		report.append( "RADIUS module " ).append( module ).append( ", mid=" ).append( moduleId ).append( "\n" );
		// The set counts distinct NAS ids, so an id that appears twice in the list is counted
		// once.
		Set<Integer> nases = new LinkedHashSet<Integer>();
		for( LoginNas nas : nasList.nases() )
		{
			nases.add( nas.getId() );
		}
		report.append( "NAS: " ).append( nases.size() ).append( "\n" );
		report.append( "Active sessions: " ).append( getActiveConnectionsCount() ).append( "\n" );
		report.append( "Per minute: access-accept " ).append( getAccessAcceptPerMinute() )
			.append( ", access-reject " ).append( getAccessRejectPerMinute() )
			.append( ", start " ).append( getAccountingStartPerMinute() )
			.append( ", stop " ).append( getAccountingStopPerMinute() )
			.append( ", update " ).append( getAccountingUpdatePerMinute() )
			.append( ", antispam ignored " ).append( getAntispamIgnorePerMinute() ).append( "\n" );
		report.append( "Time: " ).append( new Date() );
		// Common status data is appended after the time line.
		addCommonStatusData( report );
		return report.toString();
	}
}
