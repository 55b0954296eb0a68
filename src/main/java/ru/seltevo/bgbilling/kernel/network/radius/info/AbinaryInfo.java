/*
 * Converts a binary attribute value to and from a text form in which a backslash plus three
 * characters gives the first byte and the rest of the string follows as UTF-8. wrapValue goes
 * through encode and unwrapValue through decode. When vendor is not -1 and addAvpName is set, both
 * add or strip a lowercase "name=" prefix in the stored bytes.
 */
package ru.seltevo.bgbilling.kernel.network.radius.info;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.kernel.network.radius.RadiusAttributeInfo;

/**
 * Радиус атрибут, значение которого является бинарным.
 * Первый байт задаётся в виде \0x0, остаток строки пишется как есть.
 * <code>
 * \\0x12abcd0100
 * \\0x125a0001
 * \\0x125a0101
 * </code>
 */
public class AbinaryInfo extends RadiusAttributeInfo<String>
{
	private static final Logger logger = Logger.getLogger( AbinaryInfo.class );

	public AbinaryInfo( final int vendor, final int code, final String name, final Element attr, final List<RadiusAttributeInfo<?>> children )
	{
		super( vendor, code, name, 11, attr, children );
	}

	/**
	 * Example: "\0x5abc" gives Byte.decode("0x5") = 5 and bytes {5,'a','b','c'}. A backslash
	 * string shorter than four characters throws from substring, and a non-numeric prefix throws
	 * NumberFormatException. Without a leading backslash the whole string is stored as UTF-8.
	 */
	private byte[] encode( final String data )
	{
		try
		{
			final int len = data.length();
			if( len > 0 && data.charAt( 0 ) == '\\' )
			{
				final byte prefix = Byte.decode( data.substring( 1, 4 ) );
				byte[] encoded;
				if( vendor != -1 && addAvpName )
				{
					encoded = ( new StringBuilder( name.toLowerCase() ).append( "=" ).append( data.substring( 4 ) ).toString() ).getBytes( "UTF-8" );
				}
				else
				{
					encoded = data.substring( 4 ).getBytes( "UTF-8" );
				}
				final byte[] result = new byte[encoded.length + 1];
				result[0] = prefix;
				System.arraycopy( encoded, 0, result, 1, encoded.length );
				return result;
			}

			return data.getBytes( "UTF-8" );
		}
		catch( final UnsupportedEncodingException e )
		{
			logger.error( e.getMessage(), e );
		}
		return null;
	}

	/**
	 * Reverses encode, so {5,'a','b','c'} gives "\0x5abc". Text up to the first '=' is dropped
	 * only when that '=' is past index 0.
	 */
	private String decode( final byte[] data )
	{
		if( data.length == 0 )
		{
			return "";
		}

		try
		{
			final byte prefix = data[0];
			final byte[] encoded = new byte[data.length - 1];
			System.arraycopy( data, 1, encoded, 0, encoded.length );
			final String decoded = new String( encoded, "UTF-8" );
			int pos;
			if( vendor != -1 && addAvpName && decoded != null && ( pos = decoded.indexOf( "=" ) ) > 0 )
			{
				return new StringBuilder( "\\0x" ).append( Integer.toHexString( prefix ) ).append( decoded.substring( pos + 1 ) ).toString();
			}
			return new StringBuilder( "\\0x" ).append( Integer.toHexString( prefix ) ).append( decoded ).toString();
		}
		catch( final UnsupportedEncodingException e )
		{
			logger.error( e.getMessage(), e );
		}
		return null;
	}

	@Override
	public String unwrapValue( final ByteBuffer data )
	{
		// Copies limit() bytes from the current position, then rewinds so the buffer can be read
		// again.
		final byte[] encoded = new byte[data.limit()];
		data.get( encoded );
		data.rewind();
		return decode( encoded );
	}

	@Override
	public ByteBuffer wrapValue( final String value )
	{
		return ByteBuffer.wrap( encode( value ) );
	}
}
