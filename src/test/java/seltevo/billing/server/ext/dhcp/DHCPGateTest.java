package seltevo.billing.server.ext.dhcp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

/**
 * The IPN DHCP gate leases the address bound to a relay port (option 82), renews it for the client, keeps
 * gates and ports in its state file and does not answer for a port without an address. Peers on 127.0.0.1 only:
 * the relay agent (giaddr 127.0.0.1, port 67) and the client (port 68) are sockets of the test. A hex option
 * (dhcp.option.150) is answered with the bytes it spells.
 */
public class DHCPGateTest
{
	/**
	 * gatesBlock uses PORT + 2 and ADMIN + 2, so both servers can run in one JVM without clashing.
	 */
	static final int PORT = 22167, ADMIN = 22168;

	/** DHCP request: type 1/3, relayed with circuit id whose byte 5 is the switch port, or from the client with ciaddr. */
	static byte[] request( int type, int relayPort, byte[] ciaddr )
	{
		// 300 zero bytes. Everything after the end option stays zero padding.
		ByteBuffer b = ByteBuffer.allocate( 300 );
		// BOOTP header: op 1 (request), hardware type 1, address length 6, hops 1 only when
		// relayed, then xid and zero secs/flags.
		b.put( (byte)1 ).put( (byte)1 ).put( (byte)6 ).put( (byte)(relayPort > 0 ? 1 : 0) ).putInt( 0x1234abcd ).putInt( 0 );
		b.put( ciaddr ).put( new byte[8] ).put( relayPort > 0 ? new byte[] { 127, 0, 0, 1 } : new byte[4] );
		// A six-byte chaddr padded to 16, the empty 64-byte sname and 128-byte file fields, then
		// the DHCP magic cookie.
		b.put( new byte[] { 2, 0, 0, 0, 0, 9 } ).put( new byte[10 + 64 + 128] ).put( new byte[] { 99, (byte)130, 83, 99 } );
		// Option 53 carries the message type. Option 55 asks for options 1, 3 and 150.
		b.put( (byte)53 ).put( (byte)1 ).put( (byte)type ).put( (byte)55 ).put( (byte)3 ).put( (byte)1 ).put( (byte)3 ).put( (byte)150 );
		if( relayPort > 0 )
		{
			// Option 82, length 8, holds sub-option 1 (circuit id), length 6. The port goes in its
			// last byte, so ports above 255 wrap.
			b.put( (byte)82 ).put( (byte)8 ).put( (byte)1 ).put( (byte)6 ).put( new byte[] { 0, 4, 0, 1, 0, (byte)relayPort } );
		}
		// End option.
		b.put( (byte)255 );
		return b.array();
	}

	static DHCPPacket exchange( DatagramSocket from, byte[] request )
		throws Exception
	{
		from.send( new DatagramPacket( request, request.length, new InetSocketAddress( "127.0.0.1", PORT ) ) );
		DatagramPacket answer = new DatagramPacket( new byte[1500], 1500 );
		// Blocks until an answer arrives or the socket's timeout set by the caller expires.
		from.receive( answer );
		return DHCPPacket.getDHCPPacket( ByteBuffer.wrap( answer.getData(), 0, answer.getLength() ) );
	}

	static String admin( String xml )
		throws Exception
	{
		try( Socket s = new Socket( "127.0.0.1", ADMIN ) )
		{
			new PrintWriter( s.getOutputStream(), true ).println( xml );
			// Reads only the first line of the answer.
			return new BufferedReader( new InputStreamReader( s.getInputStream() ) ).readLine();
		}
	}

	/** All lines of the admin port's answer. */
	static String adminLines( int port, String xml )
		throws Exception
	{
		try( Socket s = new Socket( "127.0.0.1", port ) )
		{
			new PrintWriter( s.getOutputStream(), true ).println( xml );
			BufferedReader in = new BufferedReader( new InputStreamReader( s.getInputStream() ) );
			StringBuilder sb = new StringBuilder();
			// Reads until the server closes the connection.
			for( String line; ( line = in.readLine() ) != null; )
			{
				sb.append( line ).append( '\n' );
			}
			return sb.toString();
		}
	}

	/** A gates block (tree of gates with inherited params) registers every gate of it, sibling roots too. */
	@Test
	public void gatesBlock()
		throws Exception
	{
		File dir = Files.createTempDirectory( "dhcpgates" ).toFile();
		File setup = new File( "target/traffic-dhcp-gates-test.properties" );
		Files.write( setup.toPath(), ( "dhcp.host=127.0.0.1\ndhcp.port=" + ( PORT + 2 ) + "\nadmin.port=" + ( ADMIN + 2 ) + "\ndhcp.server.identifier=127.0.0.1\n"
			+ "dhcp.data.save.path=" + dir.getPath() + "/\n" ).getBytes( StandardCharsets.UTF_8 ) );
		// The configuration name is given without the .properties suffix.
		new DHCPServer( "target/traffic-dhcp-gates-test" ).start();

		assertEquals( "ok\n", adminLines( ADMIN + 2, "<command><gates><gate id=\"r1\" host=\"10.0.0.1\"><param id=\"dhcp.subnetMask\" value=\"255.0.0.0\"/>"
			+ "<gate id=\"r2\" host=\"10.0.0.2\"/></gate><gate id=\"r3\" host=\"10.0.0.3\"/></gates></command>" ) );
		String gates = adminLines( ADMIN + 2, "<command><listGates/></command>" );
		assertTrue( gates, gates.contains( "r1\t10.0.0.1\n" ) && gates.contains( "r2\t10.0.0.2\n" ) && gates.contains( "r3\t10.0.0.3\n" ) );
	}

	@Test
	public void leaseRenewAndStateFile()
		throws Exception
	{
		File dir = Files.createTempDirectory( "dhcpgate" ).toFile();
		File setup = new File( "target/traffic-dhcp-test.properties" );
		Files.write( setup.toPath(), ( "dhcp.host=127.0.0.1\ndhcp.port=" + PORT + "\nadmin.port=" + ADMIN + "\ndhcp.server.identifier=127.0.0.1\n"
			+ "dhcp.data.save.path=" + dir.getPath() + "/\ndhcp.data.save.delay=1\ndhcp.data.save.period=1\n" ).getBytes( StandardCharsets.UTF_8 ) );
		new DHCPServer( "target/traffic-dhcp-test" ).start();

		// A port's address is written as space-separated hex bytes. 7F 00 00 01 is the address the
		// offer must carry.
		assertEquals( "ok", admin( "<sync><gate id=\"g1\" host=\"127.0.0.1\"><param id=\"dhcp.subnetMask\" value=\"255.0.0.0\"/>"
			+ "<param id=\"dhcp.ipAddressLeaseTime\" value=\"600\"/><param id=\"dhcp.option.150\" value=\"c0a80001\"/></gate><port gateId=\"g1\" id=\"5\" ip=\"7F 00 00 01\"/></sync>" ) );
		assertTrue( admin( "<status/>" ).matches( "BGDhcpIPN v 1\\.0 build \\d+ \\(.+\\)" ) );

		// The test binds the standard DHCP ports 67 and 68. On Unix-like systems these are
		// privileged.
		try( DatagramSocket relay = new DatagramSocket( new InetSocketAddress( "127.0.0.1", 67 ) );
			DatagramSocket client = new DatagramSocket( new InetSocketAddress( "127.0.0.1", 68 ) ) )
		{
			relay.setSoTimeout( 3000 );
			client.setSoTimeout( 3000 );

			// A relayed discover (type 1) from switch port 5 must be answered by an offer (type 2)
			// with the port's address and the gate's mask.
			DHCPPacket offer = exchange( relay, request( 1, 5, new byte[4] ) );
			assertEquals( 2, offer.messageType );
			assertTrue( Arrays.equals( new byte[] { 127, 0, 0, 1 }, offer.yiaddr ) );
			assertTrue( Arrays.equals( new byte[] { (byte)255, 0, 0, 0 }, offer.getOption( (byte)1 ).value ) );
			// a hex option goes out as the bytes it spells
			assertTrue( Arrays.equals( new byte[] { (byte)0xc0, (byte)0xa8, 0, 1 }, offer.getOption( (byte)150 ).value ) );

			// A request (type 3) must be acked (type 5). Option 51 carries the lease time taken
			// from the gate's parameter.
			DHCPPacket ack = exchange( relay, request( 3, 5, new byte[4] ) );
			assertEquals( 5, ack.messageType );
			assertEquals( 600, ByteBuffer.wrap( ack.getOption( (byte)51 ).value ).getInt() );

			// A renew from the client itself: not relayed, so the lease is found by ciaddr.
			DHCPPacket renew = exchange( client, request( 3, 0, new byte[] { 127, 0, 0, 1 } ) );
			assertEquals( 5, renew.messageType );
			assertTrue( Arrays.equals( new byte[] { 127, 0, 0, 1 }, renew.yiaddr ) );

			// port 6 of the gate has no address: no answer
			try
			{
				// Only the 3000 ms timeout ends this wait.
				exchange( relay, request( 1, 6, new byte[4] ) );
				fail( "answer for a port without an address" );
			}
			catch( SocketTimeoutException e )
			{
			}
		}

		// Save delay and period are 1 s, and 2.5 s leaves time for at least one write.
		Thread.sleep( 2500 );
		String state = new String( Files.readAllBytes( new File( dir, "dhcp.data" ).toPath() ), StandardCharsets.UTF_8 );
		assertTrue( state, state.contains( "<gate id=\"g1\" host=\"127.0.0.1\">" ) && state.contains( "<port gateId=\"g1\" id=\"5\" ip=\"7F 00 00 01\"/>" ) );
	}
}
