/*
 * Answers one received datagram on its own thread. The caller must call init before start, handing
 * over the sender's host and port, the raw bytes, the socket for the reply and the shared secret.
 * run parses the bytes into a WiFiPacket that checks the digest with the same secret, then
 * proccessPacket queries or updates the WiFiManager for the first address and sends a TYPE_ANSWER
 * packet back to the sender. Any failure is logged and the thread ends without rethrowing.
 */
package ru.seltevo.bgbilling.kernel.wifi;

import java.net.DatagramSocket;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.kernel.wifi.common.IpInfo;
import ru.seltevo.bgbilling.kernel.wifi.common.WiFiPacket;
import ru.seltevo.bgbilling.kernel.wifi.common.WiFiUtil;

public class WiFiThread extends Thread
{
    private static Logger log = Logger.getLogger( WiFiThread.class );
    
	private DatagramSocket socket = null;
    private WiFiManager manager = null;
	private byte[] data = null;
	private String host = null;
	private int port = 0;
    private String secret;
	
	
	/**
	 * Only the manager is set here; every other field stays null or zero until init runs.
	 */
	public WiFiThread( WiFiManager mngr )
	{
		manager = mngr;
	}

	/**
	 * run reads these fields, so this must be called before start; the array reference is stored
	 * as given.
	 */
	public void init( String host, int port, byte[] data, DatagramSocket socket, String secret )
	{
		this.host = host;
		this.port = port;
		this.data = data;
        this.socket = socket;
        this.secret = secret;
	}
	
	
    @Override
    public void run()
    {
        try
        {
            WiFiPacket packet = new WiFiPacket();
            packet.setSecret( secret );
            // parse returns false for an empty entry list or a stream error, and throws on a bad
            // type or digest; both cases end in the catch below.
            if( !packet.parse( data ) )
            {
                throw new RuntimeException( "can't parse WiFiPacket " );
            }
            proccessPacket( packet, host, port );
            log.debug( "registered ips:" );
            // After each request every address key in the manager's table is logged, rendered by
            // WiFiUtil.getIp(int).
            for( Map.Entry< Integer, IpInfo > pair : manager.getIpHash().entrySet() )
            {
                log.debug( WiFiUtil.getIp( pair.getKey() ) );
            }
            
            return;
        }
        catch( Exception e )
        {
            log.error( "", e );
        }
    }
	
	
    private void proccessPacket(WiFiPacket packetIn, String remoteHost, int remotePort )
    {
        // Locks on this thread object only, so it orders calls made on the same WiFiThread
        // instance.
        synchronized( this )
        {
            List< IpInfo > list = packetIn.getIpList();
            if( list.size() < 1 ) return;
            // Only the two check types and TYPE_KILL get a reply; a TYPE_ANSWER packet is dropped
            // without sending anything.
            if( packetIn.getType() != WiFiPacket.TYPE_CHECK_RADIUS && packetIn.getType() != WiFiPacket.TYPE_CHECK_CLIENT
                && packetIn.getType() != WiFiPacket.TYPE_KILL )
            {
                return;
            }
            // Only the first entry is handled; any further entries are ignored.
            IpInfo info = list.get( 0 );
            WiFiPacket packetOut = new WiFiPacket();
            packetOut.setType( WiFiPacket.TYPE_ANSWER );
            packetOut.setSecret( secret );
            if( packetIn.getType() == WiFiPacket.TYPE_CHECK_CLIENT || packetIn.getType() == WiFiPacket.TYPE_CHECK_RADIUS )
            {
                boolean checkRadius = ( packetIn.getType() == WiFiPacket.TYPE_CHECK_RADIUS );
                // If the address is not alive, the answer is still sent, with zero entries.
                if( manager.isIpAlive( info.getIp(), checkRadius ) )
                {
                    // The date in the reply comes from the manager's record, not from the request.
                    packetOut.add( info.getIp(), manager.getInfo( info.getIp() ).getDate() );
                }
            }
            else
                if( packetIn.getType() == WiFiPacket.TYPE_KILL )
                {
                    manager.kill( info.getIp() );
                    // For a kill the request's own date is echoed back.
                    packetOut.add( info.getIp(), info.getDate() );
                }
            // Send errors are logged here and do not reach run's catch.
            try
            {
                log.info( "send :" + packetOut.print() );
                WiFiUtil.sendPacket( socket, packetOut, remoteHost, remotePort );
            }
            catch( Exception e )
            {
                log.error( "", e );
            }
        }
    }
}
