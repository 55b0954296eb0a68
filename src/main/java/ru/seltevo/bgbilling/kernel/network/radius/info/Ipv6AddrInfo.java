/*
 * Describes RADIUS attributes that hold a 16-byte IPv6 address, read as raw bytes and shown in
 * text form through InetAddress.
 */
package ru.seltevo.bgbilling.kernel.network.radius.info;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.List;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.kernel.network.radius.RadiusAttributeInfo;
import ru.seltevo.bgbilling.kernel.network.tlv.Tlv;

public class Ipv6AddrInfo extends RadiusAttributeInfo<byte[]>
{
	public Ipv6AddrInfo( final int vendor, final int code, final String name, final Element attr, final List<RadiusAttributeInfo<?>> children )
	{
		super( vendor, code, name, 20, attr, children );
	}

	@Override
	public byte[] unwrapValue( final ByteBuffer bb )
	{
		final byte[] result = new byte[16];
		// Shorter values are zero-filled at the end and bytes past 16 are dropped, so the result
		// is always 16 bytes.
		bb.get( result, 0, Math.min( 16, bb.remaining() ) );
		bb.rewind();
		return result;
	}

	@Override
	public ByteBuffer wrapValue( final byte[] value )
	{
		return ByteBuffer.wrap( value );
	}

	@Override
	public String valueToString( final Tlv<?, byte[]> attribute )
	{
		try
		{
			// getByAddress fails only for a length other than 4 or 16. In that case the array's
			// default Object string is returned.
			return InetAddress.getByAddress( attribute.getValue() ).getHostAddress();
		}
		catch( UnknownHostException e )
		{
			return String.valueOf( attribute.getValue() );
		}
	}
}
