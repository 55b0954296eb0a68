/*
 * Checks and resets sessions on a Cisco 36xx over SNMP, keyed by the session's NAS port rather
 * than its session id. A check sends a GET for the check OID with the port appended and leaves the
 * reply to the attached observer. A reset sends a SET to the bare kill OID, with the port as its
 * integer value. Both methods catch any exception, log it and add an error entry to the session
 * log.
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
 * Проверяет и сбрасывает сессии на Cisco 36xx по SNMP.
 *
 * Проверка: запрос oid проверки с номером порта NAS.
 * Сброс: установка номера порта NAS в oid сброса.
 */
public class SNMPNasConnectionInspectorCisco36x extends SNMPNasConnectionInspector {
	private static final Logger log = Logger.getLogger( SNMPNasConnectionInspectorCisco36x.class );

	public SNMPNasConnectionInspectorCisco36x( final RadiusSetup setup, final InetAddress nasIPAddress, final byte[] secret, final Map<String, ? extends NasConnection<?>> connections, final ParameterMap params, final NasConnectionInspector previous ) throws IOException {
		super( setup, nasIPAddress, secret, connections, params, previous );
	}

	@Override
	protected void sendCheckRequest( final NasConnection<?> connection ) {
		final NASSession nasSession = (NASSession) connection.getSession();
		try {
			final int ver = context.getVersion();
			{
				final OneGetPdu getPdu = new OneGetPdu( context );
				// The port is appended as text, so port "5" gives the OID check-OID.5.
				getPdu.addOid( snmp_oid_check + "." + nasSession.getNasPort() );
				getPdu.addObserver( new SNMPNasConnectionCheckObserver( ver, connection, this ) );
				getPdu.send();
				nasSession.addLogDebug( "SNMP check request " + snmp_oid_check + "." + nasSession.getNasPort() );
			}
		} catch( final Exception ex ) {
			log.error( ex.getMessage(), ex);
			nasSession.addLogError( "SNMP check request error [ SNMP ver." + context.getVersion()
					+ ", host=" + this.getHost() + ", msg=" + ex.getMessage() + " ]" );
		}
	}

	@Override
	public long sendKillRequest( final NasConnection<?> connection ) {
		final NASSession nasSession = (NASSession) connection.getSession();
		try {
			final SetPdu setPdu = new OneSetPdu( context );
			// Unlike the check, the port is the value written, not part of the OID. -1 is the
			// fallback passed to Utils.parseInt for a port that is not a number.
			setPdu.addOid( this.snmp_oid_kill, new AsnInteger( Utils.parseInt( nasSession.getNasPort(), -1 ) ) );
			setPdu.send();
			nasSession.addLogInfo( "SNMP reset request: set " + this.snmp_oid_kill + " i " + nasSession.getNasPort() );
		} catch( final Exception ex ) {
			log.error( ex.getMessage(), ex);
			nasSession.addLogError( "SNMP reset request error [ SNMP ver." + context.getVersion()
					+ ", host=" + this.getHost() + ", msg=" + ex.getMessage() + " ]" );
		}
		// Returns 0 whether the send went out or a failure was caught.
		return 0;
	}
}
