/*
 * Describes RADIUS attributes with a 2-byte value, written big-endian and printed unsigned.
 */
package ru.seltevo.bgbilling.kernel.network.radius.info;

import java.nio.ByteBuffer;
import java.util.List;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.kernel.network.radius.RadiusAttributeInfo;
import ru.seltevo.bgbilling.kernel.network.tlv.Tlv;

public class ShortInfo extends RadiusAttributeInfo<Short>
{
	public ShortInfo( final int vendor, final int code, final String name, final Element attr, final List<RadiusAttributeInfo<?>> children )
	{
		super( vendor, code, name, 5, attr, children );
	}

	@Override
	public Short unwrapValue( final ByteBuffer bb )
	{
		// With two or more bytes the first two are read as a big-endian short; one byte gives that
		// byte unsigned; none gives 0. The rewind lets the buffer be read again.
		final short result = bb.remaining() >= 2 ? bb.getShort() : (short)( bb.hasRemaining() ? bb.get() & 0xFF : 0 );
		bb.rewind();
		return result;
	}

	@Override
	public ByteBuffer wrapValue( final Short value )
	{
		final ByteBuffer result = ByteBuffer.allocate( 2 );
		result.putShort( value );
		result.flip();
		return result;
	}

	@Override
	public String valueToString( final Tlv<?, Short> attribute )
	{
		// Masking with 0xFFFF shows short -1 as 65535.
		return String.valueOf( attribute.getValue() & 0xFFFF );
	}
}
