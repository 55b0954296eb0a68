package ru.seltevo.common;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Serialization helpers.
 */
public final class SerialUtils
{
	private SerialUtils()
	{}

	/**
	 * serialVersionUID made from the class name and its serialized fields (name and type, sorted),
	 * so it is the same in every JVM and changes when the serialized form does. Safe to call from
	 * the class's own static initializer.
	 */
	public static long generateSerialVersionUID( Class<?> clazz )
	{
		StringBuilder sb = new StringBuilder( clazz.getName() );
		List<String> fields = new ArrayList<String>();
		for( Field field : clazz.getDeclaredFields() )
		{
			int mod = field.getModifiers();
			// Static and transient fields are not serialized, so adding one leaves the UID
			// unchanged.
			if( Modifier.isStatic( mod ) || Modifier.isTransient( mod ) )
			{
				continue;
			}
			fields.add( field.getName() + ":" + field.getType().getName() );
		}
		// Sorted because getDeclaredFields() returns fields in no set order.
		Collections.sort( fields );
		for( String field : fields )
		{
			sb.append( ';' ).append( field );
		}
		try
		{
			byte[] hash = MessageDigest.getInstance( "SHA-1" ).digest( sb.toString().getBytes( StandardCharsets.UTF_8 ) );
			long result = 0;
			for( int i = 0; i < 8; i++ )
			{
				// The first 8 hash bytes, big endian: bytes 01 02 ... 08 give 0x0102030405060708.
				result = ( result << 8 ) | ( hash[i] & 0xFF );
			}
			return result;
		}
		catch( NoSuchAlgorithmException e )
		{
			throw new IllegalStateException( e );
		}
	}
}
