/*
 * Parses options from names and text, then builds a DISCOVER request by hand and answers it with
 * an OFFER. The OFFER is serialized and parsed back to check the transaction id, the message type,
 * the router option and the copied relay sub-option.
 */
package ru.seltevo.bgbilling.kernel.network.dhcp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.ByteBuffer;

import org.junit.Test;

/**
 * The options of the new DHCP processor are made from names and texts; a response built from a request keeps
 * the relay information and carries the options on the wire.
 */
public class DhcpOptionTest
{
	@Test
	public void optionsAndResponse()
	{
		assertArrayEquals( new byte[] { 10, 0, 0, 1 }, DhcpOption.parseOption( "gate", "10.0.0.1" ).value );
		assertEquals( 1, DhcpOption.parseOption( "subnetMask", "255.255.255.0" ).code );
		assertArrayEquals( new byte[] { 8, 8, 8, 8, 1, 1, 1, 1 }, DhcpOption.parseOption( "dns", "8.8.8.8, 1.1.1.1" ).value );
		// Text starting with 0x is taken as raw hex bytes.
		assertArrayEquals( new byte[] { 0x0a, (byte)0xbc }, DhcpOption.parseOption( "43", "0x0abc" ).value );
		// 3600 is 0x0E10, written as four big-endian bytes.
		assertArrayEquals( new byte[] { 0, 0, 0x0e, 0x10 }, DhcpOption.parseOption( "51", "3600" ).value );
		// a mistake in the text leaves the option out
		assertNull( DhcpOption.parseOption( "gate", "10.0.0" ) );
		assertNull( DhcpOption.parseOption( "nosuch", "1" ) );

		ByteBuffer request = ByteBuffer.allocate( 300 );
		// BOOTP request: op 1, hardware type 1, address length 6, hops 1, xid 77, zero secs and
		// flags, three zero addresses, and relay address 127.0.0.1.
		request.put( (byte)1 ).put( (byte)1 ).put( (byte)6 ).put( (byte)1 ).putInt( 77 ).putInt( 0 ).put( new byte[12] ).put( new byte[] { 127, 0, 0, 1 } );
		// Client MAC 02:00:00:00:00:01, 10 bytes of hardware-address padding, a 64-byte server
		// name, a 128-byte file name and the magic cookie.
		request.put( new byte[] { 2, 0, 0, 0, 0, 1 } ).put( new byte[10 + 64 + 128] ).put( new byte[] { 99, (byte)130, 83, 99 } );
		// Option 53 with length 1 and value 1 (DISCOVER), then option 82 with length 4 holding
		// sub-option 1 of length 2 with value 0,7, then the end option 255.
		request.put( new byte[] { 53, 1, 1, 82, 4, 1, 2, 0, 7, (byte)255 } );
		request.flip();
		DhcpPacket discover = new DhcpPacket( request );
		assertEquals( DhcpPacket.DHCP_DISCOVER, discover.messageType );

		DhcpPacket offer = discover.createResponse();
		offer.messageType = DhcpPacket.DHCP_OFFER;
		offer.setOption( DhcpOption.parseOption( "gate", "127.0.0.254" ) );
		ByteBuffer wire = ByteBuffer.allocate( 1500 );
		offer.serialize( wire );
		wire.flip();
		DhcpPacket parsed = new DhcpPacket( wire );
		assertEquals( 77, parsed.xid );
		assertEquals( DhcpPacket.DHCP_OFFER, parsed.messageType );
		assertArrayEquals( new byte[] { 127, 0, 0, (byte)254 }, parsed.getOption( DhcpPacket.OPTION_ROUTER ).value );
		// Sub-option 1 of the relay information comes back from the request unchanged.
		assertArrayEquals( new byte[] { 0, 7 }, parsed.getSubOption( (byte)1 ).value );
	}
}
