/*
 * Treats an attribute value as a run of nested attributes, decoding each one with the child info
 * registered for its type and collecting them into a map keyed by type. read slices the bytes,
 * removes the tag, applies continuation handling and calls unwrapValue. wrapValue writes the
 * children back into one buffer, and valueToString prints them as an indented block.
 */
package ru.seltevo.bgbilling.kernel.network.radius.info;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusAttribute;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusAttributeInfo;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusAttributeSet;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusPacket;
import ru.seltevo.bgbilling.kernel.network.tlv.Tlv;
import ru.seltevo.common.Utils;

/**
 * Атрибут, значение которого разбивается на податрибуты
 */
public class TlvInfo extends RadiusAttributeInfo<Map<Integer, RadiusAttribute<?>>>
{
	public TlvInfo( final int vendor, final int code, final String name, final Element attr, final List<RadiusAttributeInfo<?>> children )
	{
		super( vendor, code, name, 9, attr, children );
	}

	@Override
	public RadiusAttribute<?> read( final ByteBuffer bb, final RadiusAttributeHeader header )
	{
		final int[] tag = new int[1];
		final int allDataLength = header.length;
		final ByteBuffer data = sliceData( bb, allDataLength );
		ByteBuffer dataWithoutTag = tagUnwrap( data, header );
		// When continuation is set, the data passes through readWithContinuation, together with
		// the outer buffer, before decoding.
		if( continuation )
		{
			dataWithoutTag = readWithContinuation( dataWithoutTag, bb );
		}
		final Map<Integer, RadiusAttribute<?>> result = unwrapValue( dataWithoutTag );
		return new RadiusAttribute<Map<Integer, RadiusAttribute<?>>>( this, tag[0], dataWithoutTag, result );
	}

	@Override
	public Map<Integer, RadiusAttribute<?>> unwrapValue( final ByteBuffer bb )
	{
		final Map<Integer, RadiusAttribute<?>> result = new HashMap<Integer, RadiusAttribute<?>>( 8 );

		final RadiusAttributeHeader header = new RadiusAttributeHeader();

		while( bb.hasRemaining() )
		{
			// The header is reset on each pass so that values from the previous sub-attribute do
			// not carry into readTypeLength.
			header.vendor = -1;
			header.type = 0;
			header.length = 0;
			header.tag = 0;

			readTypeLength( bb, header, 0, true );

			// The loop ends only because each child's read consumes its bytes from bb. Keys are
			// types, so a repeated type keeps only the last sub-attribute.
			RadiusAttributeInfo<?> info = (RadiusAttributeInfo<?>)getChild( header.type );
			if( info != null )
			{
				result.put( header.type, info.read( bb, header ) );
			}
			else
			{
				final String name = new StringBuilder( "UNKNOWN[" ).append( header.vendor ).append( "-" ).append( header.type ).append( "]" ).toString();
				// Types with no configured child are kept as raw bytes; for example, vendor -1 and
				// type 5 give the name UNKNOWN[-1-5].
				info = new BinaryInfo( header.vendor, header.type, name, 0, 1, 1, false, false, null );
				result.put( header.type, info.read( bb, header ) );
			}
		}
		// The rewind leaves the buffer readable again for the RadiusAttribute that keeps it.
		bb.rewind();
		return result;
	}

	@Override
	public ByteBuffer wrapValue( final Map<Integer, RadiusAttribute<?>> value )
	{
		// Children are written in HashMap iteration order into a fixed 4096-byte buffer, so larger
		// content overflows.
		final ByteBuffer result = ByteBuffer.allocate( 4096 );
		for( final RadiusAttribute<?> ra : value.values() )
		{
			ra.write( result );
		}
		// flip then slice give a buffer exactly as long as the bytes written.
		result.flip();
		ByteBuffer b = result.slice();
		System.err.println( Utils.bytesToString( Utils.byteBufferAsArray( b ) ) );
		return result.slice();
	}

	@Override
	public String valueToString( final Tlv<?, Map<Integer, RadiusAttribute<?>>> attribute )
	{
		final StringBuilder sb = new StringBuilder();
		sb.append( "{\n    " );

		for( final Map.Entry<Integer, RadiusAttribute<?>> e : attribute.getValue().entrySet() )
		{
			sb.append( e.getValue().toString( true ) ).append( "\n    " );
		}
		// Trims two of the four trailing spaces so the brace is indented by two: one child "A"
		// gives "{\n    A\n  }", and an empty map gives "{\n  }".
		sb.setLength( sb.length() - 2 );
		sb.append( "}" );

		return sb.toString();
	}

	/**
	 * Prints an attribute set parsed from text and a packet parsed from hex on a file's first
	 * line. It then writes a new packet with code 1 and identifier 1 holding that set into a
	 * 3000-byte buffer, parses it back and prints it.
	 */
	public static void main( final String[] args ) throws FileNotFoundException, IOException, BGException, InvalidKeyException, NoSuchAlgorithmException
	{
		final RadiusAttributeSet attributeSet = RadiusAttributeSet.newRadiusAttributeSet( "WiMAX-Packet-Flow-Descriptor={WiMAX-Packet-Data-Flow-Id=2;;WiMAX-Service-Data-Flow-Id=2;;WiMAX-Direction=2}" );
		System.out.println( attributeSet );

		String line = new BufferedReader( new InputStreamReader( new FileInputStream( "/home/tester/workspace/Billing/test/script/radius_pinger/wimax.packet" ) ) ).readLine();
		System.out.println( line.length() );
		byte[] bytes = new BigInteger( line.toUpperCase(), 16 ).toByteArray();
		ByteBuffer bb = ByteBuffer.wrap( bytes );
		RadiusPacket packet = RadiusPacket.parse( bb );
		System.out.println( packet );

		bb = ByteBuffer.allocate( 3000 );
		packet = new RadiusPacket( (byte)1, (byte)1 );
		packet.addAttributes( attributeSet );
		packet.write( bb, new byte[0] );
		bb.flip();

		packet = RadiusPacket.parse( bb );
		System.out.println( packet );
	}
}
