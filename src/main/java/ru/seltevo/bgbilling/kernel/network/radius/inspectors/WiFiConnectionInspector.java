/*
 * Checks and kills sessions by exchanging UDP packets with a host and port taken from the NAS
 * parameters. The session's NAS port holds the client IP address as a decimal number. A check
 * sends command type 1 and treats the session as alive only if a reply comes back carrying the
 * same IP. A kill sends command type 3 and does not use the reply. All requests share one socket.
 * Every failure is logged to the session and never thrown.
 */
package ru.seltevo.bgbilling.kernel.network.radius.inspectors;

import seltevo.billing.common.IPUtils;
import seltevo.billing.server.processor.dialup.DialUpSessionRealtime;
import seltevo.billing.server.radius.RadiusSetup;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.Date;
import java.util.Map;

import ru.seltevo.bgbilling.kernel.network.radius.nas.NasConnection;
import ru.seltevo.bgbilling.kernel.network.radius.nas.NasConnectionInspector;
import ru.seltevo.bgbilling.kernel.wifi.common.IpInfo;
import ru.seltevo.bgbilling.kernel.wifi.common.WiFiPacket;
import ru.seltevo.bgbilling.kernel.wifi.common.WiFiUtil;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.Utils;

public class WiFiConnectionInspector extends NasConnectionInspector {

	private String host;
	private int port;
	private String secret;

	/**
	 * One socket shared by every check and kill of this inspector; it stays null if creation
	 * fails.
	 */
	DatagramSocket socket = null;

    public WiFiConnectionInspector( RadiusSetup setup, InetAddress nasIPAddress, byte[] secret,
			Map<String, ? extends NasConnection<?>> connections, ParameterMap params, NasConnectionInspector old ) {
		super( setup, nasIPAddress, secret, connections, params, old );

		try {
			socket = new DatagramSocket();
			// Bounds each receive on this socket to 3000 ms, so a silent peer makes a check report
			// the IP as dead instead of hanging.
			socket.setSoTimeout( 3000 );
		} catch (SocketException e) {
			e.printStackTrace();
		}

		try 
		{
			// The host defaults to the NAS address; the port defaults to 0 when unset.
			host = params.get( "nas.inspector.wifi.host", nasIPAddress.getHostAddress() );
			port = params.getInt( "nas.inspector.wifi.port", 0 );
			// ISO-8859-1 maps each secret byte to exactly one char.
			this.secret = new String(secret,"ISO-8859-1");
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	@Override
	protected void sendCheckRequest( NasConnection<?> connection )
	{
		DialUpSessionRealtime session = (DialUpSessionRealtime)connection.getSession();

		try
		{
			// For example a NAS port of "3232235777" is the address 192.168.1.1. A non-numeric
			// port throws and is logged by the catch below.
			long ip = Long.valueOf(session.getNasPort());
			IpInfo info = communicate((int)ip, (byte)1);
			if(info!=null && Utils.unsignedIntToLong(info.getIp()) == ip)
			{
				// Only a suspended connection is moved to working; waiting and stopped are left
				// alone.
				if( connection.getStatus() == NasConnection.Status.suspended ) {
					connection.setStatus( NasConnection.Status.working );
				}

				session.addLogInfo("ip " + IPUtils.convertLongIpToString(ip) + " is alive ");
			}
			else
			{
				// A missing reply or a reply for another IP counts as dead, but only a working
				// connection is suspended.
				if( connection.getStatus() == NasConnection.Status.working ) {
					connection.setStatus( NasConnection.Status.suspended );
				}

				session.addLogInfo("ip "+IPUtils.convertLongIpToString(ip)+" is dead ");
			}
		}
		catch (Exception ex)
		{
			session.addLogError("WiFi check request error , host=" + getHost()+", msg="+ ex.getMessage());
		}
	}

    @Override
	public long sendKillRequest( NasConnection<?> connection ) {
		DialUpSessionRealtime session = (DialUpSessionRealtime) connection.getSession();
		session.addLogDebug("start wifi killer...");
		try
		{
			long ip = Long.valueOf(session.getNasPort());
			// Type 3 is the kill command; the reply is read but has no effect.
			IpInfo ipInfo = communicate((int)ip, (byte)3);
			if(ipInfo != null)
			{
				ipInfo.getIp();
			}
		}
		catch (Exception e)
		{
			session.addLogError("WiFi kill request error , host=" + getHost() + ", msg=" + e.getMessage());
		}
		
		session.addLogDebug("end wifi killer...");
		return 0;
	}
	
	/**
	 * Sends one entry of the IP and the current time in milliseconds, then reads a single reply
	 * with the same secret. Returns that reply's first entry, or null when no packet was received.
	 */
	private IpInfo communicate(int ip, byte commandType) throws IOException
	{
		IpInfo info = null;
		WiFiPacket p = new WiFiPacket();
		p.setSecret(secret);
		p.setType(commandType);
		p.add(ip,new Date().getTime());
		WiFiUtil.sendPacket(socket, p, host, port);
		WiFiPacket pIn = WiFiUtil.recievePacket(socket, secret);
		if(pIn!=null)
			info = pIn.getFirstInfo();
		
		return info;
	}
}
