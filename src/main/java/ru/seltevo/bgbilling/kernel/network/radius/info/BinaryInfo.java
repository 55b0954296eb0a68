/*
 * Keeps the attribute value as a raw byte array, passing the bytes through unchanged and printing
 * them in braces via Utils.bytesToString.
 */
package ru.seltevo.bgbilling.kernel.network.radius.info;

import java.nio.ByteBuffer;
import java.util.List;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.kernel.network.radius.RadiusAttributeInfo;
import ru.seltevo.bgbilling.kernel.network.tlv.Tlv;
import ru.seltevo.common.Utils;

public class BinaryInfo extends RadiusAttributeInfo<byte[]>
{
	public BinaryInfo( final int vendor, final int code, final String name, final Element attr, final List<RadiusAttributeInfo<?>> children )
	{
		super( vendor, code, name, 1, attr, children );
	}

	/**
	 * Takes framing parameters directly instead of an XML element; TlvInfo uses it for
	 * sub-attributes that have no configured child.
	 */
	public BinaryInfo( final int vendor, final int code, final String name, final int tag, final int paramTypeSize, final int paramLengthSize, final boolean continuation, final boolean addAvpName, final List<RadiusAttributeInfo<?>> children )
	{
		super( vendor, code, name, 1, tag, paramTypeSize, paramLengthSize, continuation, addAvpName, children );
	}

	@Override
	public byte[] unwrapValue( final ByteBuffer bb )
	{
		// The array is sized by capacity, not by remaining, so the buffer must be a slice whose
		// capacity equals its content. The rewind leaves it readable again.
		final byte[] result = new byte[bb.capacity()];
		bb.get( result );
		bb.rewind();
		return result;
	}

	@Override
	public ByteBuffer wrapValue( final byte[] value )
	{
		// ByteBuffer.wrap shares the array, so later changes to the array show in the buffer.
		return ByteBuffer.wrap( value );
	}

	@Override
	public String valueToString( final Tlv<?, byte[]> attribute )
	{
		return new StringBuilder( "{" ).append( Utils.bytesToString( attribute.getDataAsByteArray() ) ).append( "}" ).toString();
	}
}
