/*
 * Checks and resets pppd sessions over SNMP, using a decimal session number cut from the
 * hexadecimal Acct-Session-Id. The constructor reads pppd.version once, and getCuttedDecSessionId
 * uses it to choose which characters to keep. The inherited getDecSessionId then converts the kept
 * characters. A check GETs the check OID with that number appended and leaves the reply to the
 * attached observer. A reset SETs the bare kill OID to the number as an integer, and failures are
 * caught, logged and added to the session log.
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
 * Проверяет и сбрасывает сессии на pppd по SNMP.
 *
 * Из 16-ричного Acct-Session-Id вырезается часть (в зависимости от версии pppd)
 * и переводится в 10-ричную форму.
 *
 * Параметры
 *
 * pppd.version=2.4.2|2.4.3 (по умолчанию 2.4.2)
 */
public class SNMPNasConnectionInspectorPPPD extends SNMPNasConnectionInspector {
	private static final Logger log = Logger.getLogger( SNMPNasConnectionInspectorPPPD.class );

	/** версия pppd на сервере доступа */
	private final String pppdVersion;

	public SNMPNasConnectionInspectorPPPD( final RadiusSetup setup, final InetAddress nasIPAddress, final byte[] secret, final Map<String, ? extends NasConnection<?>> connections, final ParameterMap params, final NasConnectionInspector previous ) throws IOException {
		super( setup, nasIPAddress, secret, connections, params, previous );

		this.pppdVersion = params.get( "pppd.version", "2.4.2" );
	}

	@Override
	protected void sendCheckRequest( final NasConnection<?> connection ) {
		final DialUpSessionRealtime session = (DialUpSessionRealtime) connection.getSession();
		final int ver = context.getVersion();
		try {
			final OneGetPdu getPdu = new OneGetPdu( context );
			getPdu.addOid( snmp_oid_check + "." + getCuttedDecSessionId( session.getAcctSessionId() ) );
			getPdu.addObserver( new SNMPNasConnectionCheckObserver( ver, connection, this.nasIPAddress ) );
			getPdu.send();

			session.addLogDebug( "SNMP check request: oid " + snmp_oid_check + "." + getCuttedDecSessionId( session.getAcctSessionId() ) );
		} catch( final Exception ex ) {
			log.error( ex.getMessage(), ex );
			session.addLogError( "SNMP check request error  [ SNMP ver. " + ver
					+  ", host=" + this.getHost() + ", msg=" + ex.getMessage() + " ]" );
		}
	}

	/**
	 * Сброс сессии: установка номера сессии в oid сброса.
	 */
	@Override
	public long sendKillRequest( final NasConnection<?> connection ) {
		final DialUpSessionRealtime session = (DialUpSessionRealtime) connection.getSession();
		try {
			final SetPdu setPdu = new OneSetPdu( context );
			// The number is derived again from the session id and parsed back to int. -1 is the
			// fallback passed to Utils.parseInt when the string is not numeric.
			setPdu.addOid( snmp_oid_kill, new AsnInteger( Utils.parseInt( getCuttedDecSessionId( session.getAcctSessionId() ), -1 ) ) );
			setPdu.send();
			session.addLogInfo( "SNMP reset request:  set " + snmp_oid_kill + " i " + getCuttedDecSessionId( session.getAcctSessionId() ) );
		} catch( final Exception ex ) {
			log.error( ex.getMessage(), ex );
			session.addLogError( "Запрос на удаление [ SNMP ver." + this.context.getVersion()
					+  ", host=" + this.getHost() + ", msg=" + ex.getMessage() + " ]" );
		}
		// Returns 0 whether the send went out or a failure was caught.
		return 0;
	}

	/**
	 * Returns "0" for a null id without converting, and the id is not trimmed. For 2.4.2 it keeps
	 * the last four characters, so "0A1B2C3D" gives "2C3D", which is 11325 as hex. For 2.4.3 it
	 * keeps the four before the last two, so the same id gives "1B2C". An id too short for the
	 * cut, or any other version value, is converted whole.
	 */
	protected String getCuttedDecSessionId( final String acctSessionId ) {
		String result = "0";
		if( acctSessionId != null ) {
			String hexSessionId = acctSessionId;
			final int length = hexSessionId.length();
			if( this.pppdVersion.equals( "2.4.2" ) ) {
				// последние 4 символа
				if( length > 4 ) {
					hexSessionId = hexSessionId.substring( length - 4 );
				}
			} else if( this.pppdVersion.equals( "2.4.3" ) ) {
				// 4 символа перед двумя последними
				if( length > 6 ) {
					hexSessionId = hexSessionId.substring( length - 6, length - 2 );
				}
			}

			result = getDecSessionId( hexSessionId );
		}

		return result;
	}

	/**
	 * Differently capitalised alias that only delegates to getCuttedDecSessionId.
	 */
	@Deprecated
	protected String getCuttedDecSessionID( final String acctSessionId ) {
		return getCuttedDecSessionId( acctSessionId );
	}
}
