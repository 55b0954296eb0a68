/*
 * Checks whether a Cisco session is alive and resets it over SNMP. Both requests use the inherited
 * check or kill OID plus a suffix taken from the session's Acct-Session-Id. The constructor reads
 * session.mode once, and getOidEnd turns the id into that suffix for both requests. A check sends
 * a GET and leaves the reply to the attached observer. A reset sends a SET of integer 1, and
 * failures from either request are logged and added to the session log.
 */
package ru.seltevo.bgbilling.kernel.network.radius.inspectors;

import seltevo.billing.server.processor.NASSession;
import seltevo.billing.server.radius.RadiusSetup;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.kernel.network.radius.nas.NasConnection;
import ru.seltevo.bgbilling.kernel.network.radius.nas.NasConnectionInspector;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.Utils;

import uk.co.westhawk.snmp.pdu.OneGetPdu;
import uk.co.westhawk.snmp.stack.AsnInteger;
import uk.co.westhawk.snmp.stack.SetPdu;
import uk.co.westhawk.snmp.pdu.OneSetPdu;

/**
 * Проверяет и сбрасывает сессии на Cisco по SNMP.
 * Окончание oid строится из Acct-Session-Id.
 *
 * Параметры:
 *
 * session.mode=hex|hexN|... (по умолчанию hex)
 *  - hex: Acct-Session-Id переводится из 16-ричной формы в 10-ричную;
 *  - hexN: перед переводом отбрасываются первые N символов;
 *  - иначе Acct-Session-Id используется как есть.
 */
public class SNMPNasConnectionInspectorCisco extends SNMPNasConnectionInspector {
	private static final Logger logger = Logger.getLogger( SNMPNasConnectionInspectorCisco.class );

	/**
	 * Fixed at construction with "hex" as the default; it picks one of the three getOidEnd
	 * branches: exactly "hex", "hex" followed by a count, or anything else.
	 */
	private final String sessionMode;

	public SNMPNasConnectionInspectorCisco( RadiusSetup setup, InetAddress nasIPAddress, byte[] secret, Map<String, ? extends NasConnection<?>> connections, ParameterMap params, NasConnectionInspector previous ) throws IOException {
		super( setup, nasIPAddress, secret, connections, params, previous );

		this.sessionMode = params.get( "session.mode", "hex" );
	}

	/**
	 * Builds the suffix from the trimmed Acct-Session-Id. The inherited getDecSessionId converts
	 * it in both hex modes, and any other mode returns the trimmed id unchanged.
	 */
	private String getOidEnd( final NASSession nasSession ) {
		String result = "";
		// The exact match is tested first because "hex" also passes startsWith("hex"). In the
		// second branch it would leave an empty count for Utils.parseInt.
		if( this.sessionMode.equals( "hex" ) ) {
			result = getDecSessionId( nasSession.getAcctSessionId().trim() );
		} else if( this.sessionMode.startsWith( "hex" ) ) {
			// число после "hex" - сколько символов отбросить с начала Acct-Session-Id
			int col = Utils.parseInt( this.sessionMode.substring( 3 ) );
			// For session.mode "hex2", substring(3) gives "2", so an id "AB1F" becomes "1F" before
			// conversion. A count longer than the trimmed id makes substring throw, and that
			// exception lands in the caller's catch block.
			result = getDecSessionId( nasSession.getAcctSessionId().trim().substring( col ) );
		} else {
			result = nasSession.getAcctSessionId().trim();
		}
		return result;
	}

	@Override
	protected void sendCheckRequest( final NasConnection<?> con ) {
		final NASSession nasSession = (NASSession) con.getSession();
		try {
			final OneGetPdu getPdu = new OneGetPdu( context );
			final String oidKillStr = this.snmp_oid_check + "." + getOidEnd( nasSession );
			getPdu.addOid( oidKillStr );
			// The observer is attached before send, so it is registered to handle the reply for
			// this connection and NAS address.
			getPdu.addObserver( new SNMPNasConnectionCheckObserver( context.getVersion(), con, this.nasIPAddress ) );
			getPdu.send();
			nasSession.addLogDebug( "SNMP check request: oid " + snmp_oid_check + "." + getOidEnd( nasSession ) );
		} catch( final Exception ex ) {
			logger.error( ex.getMessage(), ex);
			nasSession.addLogError( "SNMP check request ERROR:  [ SNMP ver." + context.getVersion()
					+ ", host=" + nasIPAddress + ", msg=" + ex.getMessage() + " ]");
		}
	}

	/**
	 * Сброс сессии: установка значения 1 в oid сброса с окончанием из Acct-Session-Id.
	 */
	@Override
	protected long sendKillRequest( final NasConnection<?> con ) {
		final NASSession nasSession = (NASSession) con.getSession();
		try {
			final SetPdu setPdu = new OneSetPdu( context );
			final String oidKillStr = this.snmp_oid_kill + "." + getOidEnd( nasSession );
			setPdu.addOid( oidKillStr, new AsnInteger( 1 ) );
			setPdu.send();
			nasSession.addLogInfo( "SNMP reset request: set " + snmp_oid_kill + "." + getOidEnd( nasSession ) + " i 1" );
		} catch( final Exception ex ) {
			logger.error( ex.getMessage(), ex);
			nasSession.addLogError( "SNMP reset ERROR [ SNMP ver." + this.context.getVersion()
					+ ", host=" + this.nasIPAddress + ", msg=" + ex.getMessage() + " ]");
		}
		// Returns 0 both after a send and after a caught failure.
		return 0;
	}
}
