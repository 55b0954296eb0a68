/*
 * Checks and disconnects a dial-up session over SNMP, using the session's NAS port as the OID
 * suffix. The check sends a GET for the check OID and does not wait: the reply goes to a
 * SNMPNasConnectionCheckObserver built with this inspector and the connection. The kill sends a
 * SET of the kill OID to the port number. Both methods catch every exception and log it to both
 * the class logger and the session log. The kill always returns 0.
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
 * USRobotics Total Control Enterprise Network Hub
 */
public class SNMPNasConnectionInspectorUSRoboticsNetServer extends SNMPNasConnectionInspector {
	private static final Logger log = Logger.getLogger(SNMPNasConnectionInspectorUSRoboticsNetServer.class);

	public SNMPNasConnectionInspectorUSRoboticsNetServer( RadiusSetup setup, InetAddress nasIPAddress,
			byte[] secret, Map<String, ? extends NasConnection<?>> connection, ParameterMap params,
			NasConnectionInspector old ) throws IOException {
		super( setup, nasIPAddress, secret, connection, params, old );
	}

	@Override
	protected void sendCheckRequest( NasConnection<?> connection ) {
		DialUpSessionRealtime session =  (DialUpSessionRealtime)connection.getSession();
		// Read before the try so the error message can report the SNMP version even when building
		// or sending the PDU fails.
		int ver = context.getVersion();

		try {
			OneGetPdu get = new OneGetPdu(context);
			get.addOid(snmp_oid_check + "." + session.getNasPort());
			// The outcome of the check is decided only by the observer when the reply arrives, so
			// this method leaves the connection status unchanged.
			get.addObserver(new SNMPNasConnectionCheckObserver(ver, connection, this));
			get.send();
			session.addLogDebug("SNMP check request: oid " + snmp_oid_check + "." + session.getNasPort());
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			session.addLogError("SNMP check request [ SNMP ver. " + ver + ", host=" + getHost() + ", msg=" + e.getMessage() + " ]");
		}
	}

    @Override
	public long sendKillRequest( NasConnection<?> connection ) {
		DialUpSessionRealtime session = (DialUpSessionRealtime) connection.getSession();

		try {
			// A NAS port that does not parse becomes 0. For port "17" the request sets kill OID
			// suffix .17 to integer 17; for an unparseable port it sets suffix .0 to 0.
			int port = Utils.parseInt(session.getNasPort(), 0);
			SetPdu set = new OneSetPdu(context);
			set.addOid(snmp_oid_kill+"."+port, new AsnInteger(port));
			set.send();
			session.addLogInfo("SNMP reset request: set  " + snmp_oid_kill + "." + port + " i " + port);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			session.addLogError("SNMP reset request [ SNMP ver."+context.getVersion()+", host=" + getHost() + ", msg=" + e.getMessage()+" ]");
		}

		// Returns 0 whether or not the SET was sent.
		return 0;
	}
}
