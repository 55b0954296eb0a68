/*
 * Describes RADIUS attributes with a 4-byte integer value, built either from dictionary elements
 * or from explicit TLV layout settings. Subclasses can pass their own value type through the
 * protected constructor. Values are written as exactly 4 big-endian bytes.
 */
package ru.seltevo.bgbilling.kernel.network.radius.info;

import java.nio.ByteBuffer;
import java.util.List;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.kernel.network.radius.RadiusAttributeInfo;

public class IntegerInfo extends RadiusAttributeInfo<Integer>
{
	public IntegerInfo( final int vendor, final int code, final String name, final Element attr, final List<RadiusAttributeInfo<?>> children )
	{
		super( vendor, code, name, 4, attr, children );
	}

	protected IntegerInfo( final int vendor, final int code, final String name, final int valueType, final Element attr, final List<RadiusAttributeInfo<?>> children )
	{
		super( vendor, code, name, valueType, attr, children );
	}

	public IntegerInfo( final int vendor, final int code, final String name, final int tag, final int paramTypeSize, final int paramLengthSize, final boolean continuation, final boolean addAvpName, final List<RadiusAttributeInfo<?>> children )
	{
		super( vendor, code, name, 4, tag, paramTypeSize, paramLengthSize, continuation, addAvpName, children );
	}

	@Override
	public Integer unwrapValue( final ByteBuffer bb )
	{
		// a value shorter than 4 bytes (tagged integer, RFC 2868) is read big-endian from the bytes present
		int result = 0;
		// Bytes 01 02 03 give 0x010203 = 66051. An empty buffer gives 0, and with more than 4
		// bytes only the last 4 remain because earlier bytes shift out.
		while( bb.hasRemaining() )
		{
			result = ( result << 8 ) | ( bb.get() & 0xFF );
		}
		bb.rewind();
		return result;
	}

	@Override
	public ByteBuffer wrapValue( final Integer value )
	{
		final ByteBuffer result = ByteBuffer.allocate( 4 );
		result.putInt( value );
		result.flip();
		return result;
	}
}
