/*
 * Checks and resets dial-up sessions on MS RRAS over SNMP, addressing each session by its IP
 * address written as a dotted OID suffix. getAddressString builds that suffix, and both requests
 * use it. The check GETs the check OID plus the address and leaves the reply to the attached
 * observer. The reset SETs the octet string "RESET" on the kill OID plus the address. Both OIDs
 * are fixed in this class, and errors are caught, logged and added to the session log.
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
import uk.co.westhawk.snmp.stack.AsnOctets;
import uk.co.westhawk.snmp.stack.SetPdu;
import uk.co.westhawk.snmp.pdu.OneSetPdu;

/**
 * Проверяет и сбрасывает сессии на MS RRAS по SNMP.
 *
 * Окончание oid - IP-адрес сессии в виде a.b.c.d.
 * Сброс: установка строки "RESET" в oid сброса.
 */
public class SNMPNasConnectionInspectorMsRRAS extends SNMPNasConnectionInspector {
	private static final Logger log = Logger.getLogger( SNMPNasConnectionInspectorMsRRAS.class );

	/**
	 * These fields hide the inherited fields of the same name. Every reference to snmp_oid_check
	 * and snmp_oid_kill inside this class therefore uses this fixed value.
	 */
	protected String snmp_oid_check = "1.3.6.1.4.1.76.1.18";
	protected String snmp_oid_kill = "1.3.6.1.4.1.76.1.18";

	public SNMPNasConnectionInspectorMsRRAS( final RadiusSetup setup, final InetAddress nasIPAddress, final byte[] secret, final Map<String, ? extends NasConnection<?>> connections, final ParameterMap params, final NasConnectionInspector previous ) throws IOException {
		super( setup, nasIPAddress, secret, connections, params, previous );
	}

	@Override
	protected void sendCheckRequest( final NasConnection<?> connection ) {
		final DialUpSessionRealtime session = (DialUpSessionRealtime) connection.getSession();
		final int ver = context.getVersion();
		try {
			final String addressStr = getAddressString( session );
			final OneGetPdu getPdu = new OneGetPdu( context );
			getPdu.addOid( snmp_oid_check + "." + addressStr );
			getPdu.addObserver( new SNMPNasConnectionCheckObserver( ver, connection, this ) );
			getPdu.send();
			session.addLogDebug( "SNMP check request: oid snmp_oid_check." + addressStr );
		} catch( final Exception ex ) {
			log.error( ex.getMessage(), ex );
			session.addLogError( "SNMP check request [ SNMP ver. " + ver
					+  ", host=" + this.getHost() + ", msg=" + ex.getMessage() + " ]" );
		}
	}

	private String getAddressString( final DialUpSessionRealtime session ) {
		final long address = session.getIpAddress();
		final byte[] addr = Utils.convertIntToBytes( (int) address );
		final StringBuffer address_str = new StringBuffer();
		for( int i = 0; i < addr.length; i++ ) {
			// A dot goes before every byte except the first, so the result has no leading or
			// trailing dot.
			if( address_str.length() != 0 ) {
				address_str.append( "." );
			}
			address_str.append( Utils.unsignedByteToInt( addr[ i ] ) );
		}
		return address_str.toString();
	}

	@Override
	public long sendKillRequest( final NasConnection<?> connection ) {
		final DialUpSessionRealtime session = (DialUpSessionRealtime) connection.getSession();
		try {
			final String address_str = getAddressString( session );
			final SetPdu setPdu = new OneSetPdu( context );
			// The value written is the string "RESET" as octets, not an integer as in the other
			// inspectors here.
			setPdu.addOid( snmp_oid_kill + "." + address_str, new AsnOctets( "RESET" ) );
			setPdu.send();
			session.addLogInfo( "SNMP reset request: set " + "snmp_oid_kill" + " ." + address_str + " s RESET" );
		} catch( final Exception ex ) {
			log.error( ex.getMessage(), ex );
			session.addLogError( "SNMP reset request [ SNMP ver." + this.context.getVersion()
					+  ", host=" + this.getHost() + ", msg=" + ex.getMessage() + " ]" );
		}
		// Returns 0 whether the send went out or a failure was caught.
		return 0;
	}
}
