/*
 * Stores an attribute value as UTF-8 text. For vendor attributes with addAvpName set, a lowercase
 * "name=" prefix is added on write and stripped on read.
 */
package ru.seltevo.bgbilling.kernel.network.radius.info;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.List;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.kernel.network.radius.RadiusAttributeInfo;

public class StringInfo extends RadiusAttributeInfo<String>
{
	protected static final Charset UTF8 = Charset.forName( "UTF-8" );

	public StringInfo( final int vendor, final int code, final String name, final Element attr, final List<RadiusAttributeInfo<?>> children )
	{
		super( vendor, code, name, 2, attr, children );
	}

	public StringInfo( final int vendor, final int code, final String name, final int tag, final int paramTypeSize, final int paramLengthSize, final boolean continuation, final boolean addAvpName, final List<RadiusAttributeInfo<?>> children )
	{
		super( vendor, code, name, 1, tag, paramTypeSize, paramLengthSize, continuation, addAvpName, children );
	}

	@Override
	public String unwrapValue( final ByteBuffer data )
	{
		// Decodes from position to limit and then rewinds. "foo=bar" becomes "bar", while a value
		// that starts with '=' or has none is returned whole.
		final String value = UTF8.decode( data ).toString();
		data.rewind();
		int pos;
		if( vendor != -1 && addAvpName && value != null && ( pos = value.indexOf( "=" ) ) > 0 )
		{
			return value.substring( pos + 1 );
		}
		return value;
	}

	@Override
	public ByteBuffer wrapValue( String value )
	{
		if( vendor != -1 && addAvpName )
		{
			value = new StringBuilder( name.toLowerCase() ).append( "=" ).append( value ).toString();
		}
		// Example: name "My-Attr" and value "x" give "my-attr=x". slice makes the capacity equal
		// to the encoded length.
		return UTF8.encode( value ).slice();
	}
}
