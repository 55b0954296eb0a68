/*
 * Maps an attribute made of an ignored first byte, a prefix-length byte and the leading prefix
 * bytes to and from an IpNet.
 */
package ru.seltevo.bgbilling.kernel.network.radius.info;

import java.nio.ByteBuffer;
import java.util.List;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.kernel.network.radius.RadiusAttributeInfo;
import ru.seltevo.bgbilling.kernel.network.tlv.Tlv;
import ru.seltevo.common.inet.IpNet;

public class Ipv6PrefixInfo extends RadiusAttributeInfo<IpNet>
{
	public Ipv6PrefixInfo( final int vendor, final int code, final String name, final Element attr, final List<RadiusAttributeInfo<?>> children )
	{
		super( vendor, code, name, 21, attr, children );
	}

	public Ipv6PrefixInfo( final int vendor, final int code, final String name, final int tag, final int paramTypeSize, final int paramLengthSize, final boolean continuation, final boolean addAvpName, final List<RadiusAttributeInfo<?>> children )
	{
		super( vendor, code, name, 21, tag, paramTypeSize, paramLengthSize, continuation, addAvpName, children );
	}

	@Override
	public IpNet unwrapValue( final ByteBuffer bb )
	{
		// Skips the first byte. The length byte is read unsigned, so values above 128 are
		// rejected.
		bb.get();
		final int mask = bb.get() & 0xFF;
		final byte[] subnet = new byte[16];
		if( mask > subnet.length * 8 )
		{
			throw new IllegalArgumentException( "Invalid IPv6 prefix length: " + mask );
		}
		// Reads only ceil(mask/8) bytes, capped by what remains: /64 reads 8 and /0 reads none.
		// Unread bytes of the 16-byte array stay zero.
		bb.get( subnet, 0, Math.min( ( mask + 7 ) / 8, bb.remaining() ) );
		return new IpNet( subnet, mask );
	}

	@Override
	public ByteBuffer wrapValue( final IpNet value )
	{
		final int mask = value.getMask();
		// Example: /56 gives 7 prefix bytes in a 9-byte buffer. Byte 0 stays zero, and the subnet
		// array must hold at least that many bytes.
		final int lenght = ( mask + 7 ) / 8;
		final byte[] result = new byte[lenght + 2];
		result[1] = (byte)( value.getMask() & 0xFF );
		System.arraycopy( value.getSubnet(), 0, result, 2, lenght );
		return ByteBuffer.wrap( result );
	}

	@Override
	public String valueToString( final Tlv<?, IpNet> attribute )
	{
		return String.valueOf( attribute.getValue() );
	}
}
