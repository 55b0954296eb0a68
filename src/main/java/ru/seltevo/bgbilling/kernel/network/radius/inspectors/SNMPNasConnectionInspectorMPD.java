/*
 * Checks and resets dial-up sessions on an mpd server over SNMP, using the session's NAS port. The
 * check GETs the check OID with the port appended and leaves the reply to the attached observer.
 * The reset SETs the bare kill OID to the port as an integer. Failures are caught, logged and
 * added to the session log.
 */
package ru.seltevo.bgbilling.kernel.network.radius.inspectors;

import seltevo.billing.server.processor.dialup.DialUpSessionRealtime;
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
 * Проверяет и сбрасывает сессии на mpd по SNMP.
 *
 * Проверка: запрос oid проверки с номером порта NAS.
 * Сброс: установка номера порта NAS в oid сброса.
 */
public class SNMPNasConnectionInspectorMPD extends SNMPNasConnectionInspector {
	private static final Logger log = Logger.getLogger( SNMPNasConnectionInspectorMPD.class );

	public SNMPNasConnectionInspectorMPD( final RadiusSetup setup, final InetAddress nasIPAddress, final byte[] secret, final Map<String, ? extends NasConnection<?>> connections, final ParameterMap params, final NasConnectionInspector previous ) throws IOException {
		super( setup, nasIPAddress, secret, connections, params, previous );
	}

	@Override
	protected void sendCheckRequest( final NasConnection<?> con ) {
		final DialUpSessionRealtime session = (DialUpSessionRealtime) con.getSession();
		// Read before the try so the error message in the catch block can report the version.
		final int ver = context.getVersion();
		try {
			final OneGetPdu getPdu = new OneGetPdu( context );
			getPdu.addOid( snmp_oid_check + "." + session.getNasPort() );
			// This observer is given the NAS address, and the reply for this connection is handled
			// there.
			getPdu.addObserver( new SNMPNasConnectionCheckObserver( ver, con, this.nasIPAddress ) );
			getPdu.send();

			session.addLogDebug( "SNMP check request: " + snmp_oid_check + "." + session.getNasPort() );
		} catch( final Exception ex ) {
			log.error( ex.getMessage(), ex );
			session.addLogError( "SNMP check request  [ SNMP ver. " + ver
					+  ", host=" + this.getHost() + ", msg=" + ex.getMessage() + " ]" );
		}
	}

	@Override
	protected long sendKillRequest( final NasConnection<?> con ) {
		final DialUpSessionRealtime session = (DialUpSessionRealtime) con.getSession();
		try {
			final SetPdu setPdu = new OneSetPdu( context );
			// The port is the value written, not part of the OID. -1 is the fallback passed to
			// Utils.parseInt when the port is not numeric.
			setPdu.addOid( snmp_oid_kill, new AsnInteger( Utils.parseInt( session.getNasPort(), -1 ) ) );
			setPdu.send();

			session.addLogInfo( "SNMP reset request: set " + snmp_oid_kill + " i " + session.getNasPort() );
		} catch( final Exception ex ) {
			log.error( ex.getMessage(), ex );
			session.addLogError( "SNMP reset request [ SNMP ver." + context.getVersion()
					+  ", host=" + this.getHost() + ", msg=" + ex.getMessage() + " ]" );
		}
		// Returns 0 whether the send went out or a failure was caught.
		return 0;
	}
}
