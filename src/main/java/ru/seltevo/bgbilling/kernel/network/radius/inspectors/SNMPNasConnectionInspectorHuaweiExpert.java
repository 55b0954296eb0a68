/*
 * Checks and resets dial-up sessions on a Huawei NAS over SNMP, ending both OIDs with the
 * session's NAS port. A check is a GET whose reply goes to the attached observer. A reset is a SET
 * of integer 1 on the kill OID plus the port. Exceptions inside the try blocks are logged and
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

import uk.co.westhawk.snmp.pdu.OneGetPdu;
import uk.co.westhawk.snmp.stack.AsnInteger;
import uk.co.westhawk.snmp.stack.SetPdu;
import uk.co.westhawk.snmp.pdu.OneSetPdu;

/**
 * Проверяет и сбрасывает сессии на Huawei по SNMP.
 *
 * Проверка: запрос oid проверки с номером порта NAS.
 * Сброс: установка значения 1 в oid сброса с номером порта NAS.
 */
public class SNMPNasConnectionInspectorHuaweiExpert extends SNMPNasConnectionInspector {
	private static final Logger log = Logger.getLogger( SNMPNasConnectionInspectorHuaweiExpert.class );
	public SNMPNasConnectionInspectorHuaweiExpert( final RadiusSetup setup, final InetAddress nasIPAddress, final byte[] secret, final Map<String, ? extends NasConnection<?>> connections, final ParameterMap params, final NasConnectionInspector previous ) throws IOException {
		super( setup, nasIPAddress, secret, connections, params, previous );
	}

	@Override
	protected void sendCheckRequest( final NasConnection<?> connection ) {
		// The cast sits outside the try, so a connection holding another session type throws
		// ClassCastException to the caller instead of being logged.
		final DialUpSessionRealtime session = (DialUpSessionRealtime) connection.getSession();
		try {
			final OneGetPdu getPdu = new OneGetPdu( context );
			getPdu.addOid( snmp_oid_check + "." + session.getNasPort() );
			getPdu.addObserver( new SNMPNasConnectionCheckObserver( context.getVersion(), connection, this ) );
			getPdu.send();
			session.addLogDebug( "SNMP check request: oid " + snmp_oid_check + "." + session.getNasPort() );
		} catch( final Exception ex ) {
			log.error( ex.getMessage(), ex );
			session.addLogError( "SNMP check error [ SNMP ver." + context.getVersion()
					+  ", host=" + this.getHost() + ", msg=" + ex.getMessage() + " ]" );
		}
	}

	@Override
	public long sendKillRequest( final NasConnection<?> connection ) {
		final DialUpSessionRealtime session = (DialUpSessionRealtime) connection.getSession();
		try {
			final SetPdu setPdu = new OneSetPdu( context );
			// The port selects the target and the constant 1 is the value written. For example,
			// port 12 sets kill-OID.12 to 1.
			setPdu.addOid( snmp_oid_kill + "." + session.getNasPort(), new AsnInteger( 1 ) );
			setPdu.send();
			session.addLogInfo( "SNMP reset request: set " + snmp_oid_kill + " i " + session.getNasPort() );
		} catch( final Exception ex ) {
			log.error( ex.getMessage(), ex );
			session.addLogError( "SNMP reset request ERROR [ SNMP ver." + context.getVersion()
					+  " , host=" + this.getHost() + ", msg=" + ex.getMessage() + " ]" );
		}
		// Returns 0 whether the send went out or a failure was caught.
		return 0;
	}
}
