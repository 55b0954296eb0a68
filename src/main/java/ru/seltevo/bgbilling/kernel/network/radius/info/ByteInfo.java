/*
 * Describes a RADIUS attribute whose value is one byte. It reads the byte from a buffer, wraps a
 * value into a one-byte buffer, and prints it unsigned, so byte -1 shows as 255.
 */
package ru.seltevo.bgbilling.kernel.network.radius.info;

import java.nio.ByteBuffer;
import java.util.List;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.kernel.network.radius.RadiusAttributeInfo;
import ru.seltevo.bgbilling.kernel.network.tlv.Tlv;

public class ByteInfo extends RadiusAttributeInfo<Byte>
{
	public ByteInfo( final int vendor, final int code, final String name, final Element attr, final List<RadiusAttributeInfo<?>> children )
	{
		super( vendor, code, name, 6, attr, children );
	}

	@Override
	public Byte unwrapValue( final ByteBuffer bb )
	{
		// An empty value reads as 0, and any extra bytes are ignored. The rewind lets the same
		// buffer be read again.
		final byte result = bb.hasRemaining() ? bb.get() : 0;
		bb.rewind();
		return result;
	}

	@Override
	public ByteBuffer wrapValue( final Byte value )
	{
		return ByteBuffer.wrap( new byte[] { value } );
	}

	@Override
	public String valueToString( final Tlv<?, Byte> attribute )
	{
		return String.valueOf( attribute.getValue() & 0xFF );
	}
}
