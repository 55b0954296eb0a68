package ru.seltevo.common.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

/**
 * Base64 (RFC 2045 alphabet) helpers. Decoding skips line breaks and other characters outside
 * the alphabet.
 */
public final class Base64
{
	private Base64()
	{}

	/**
	 * Base64 of the data, as ASCII bytes.
	 */
	public static byte[] encode( byte[] data )
	{
		return java.util.Base64.getEncoder().encode( data );
	}

	/**
	 * Base64 of the text in the charset.
	 */
	public static String encode( String text, String charset )
	{
		try
		{
			return java.util.Base64.getEncoder().encodeToString( text.getBytes( charset ) );
		}
		catch( UnsupportedEncodingException e )
		{
			// An unknown charset name becomes an unchecked IllegalArgumentException.
			throw new IllegalArgumentException( e );
		}
	}

	/**
	 * The text that the Base64 string encodes in the charset.
	 */
	public static String decode( String base64, String charset )
	{
		try
		{
			// The MIME decoder ignores characters outside the alphabet, such as line breaks, so
			// wrapped input decodes.
			return new String( java.util.Base64.getMimeDecoder().decode( base64 ), charset );
		}
		catch( UnsupportedEncodingException e )
		{
			throw new IllegalArgumentException( e );
		}
	}

	/**
	 * Decodes the Base64 stream into the output; neither is closed.
	 */
	public static void decode( InputStream in, OutputStream out )
		throws IOException
	{
		// The whole stream is held in memory before decoding, so memory grows with the input.
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		byte[] block = new byte[8192];
		int n;
		while( ( n = in.read( block ) ) > 0 )
		{
			buffer.write( block, 0, n );
		}
		out.write( java.util.Base64.getMimeDecoder().decode( buffer.toByteArray() ) );
		out.flush();
	}

	/**
	 * URL-safe Base64 ('-', '_', padding optional) turned into the standard alphabet with
	 * padding.
	 */
	public static String decodeWeb( String base64 )
	{
		// Null input gives null.
		if( base64 == null )
		{
			return null;
		}
		// Only the alphabet is changed and padding added; nothing is decoded here.
		StringBuilder sb = new StringBuilder( base64.trim().replace( '-', '+' ).replace( '_', '/' ) );
		// Pads to a multiple of 4, e.g. a 6-character input gets two '='.
		while( sb.length() % 4 != 0 )
		{
			sb.append( '=' );
		}
		return sb.toString();
	}
}
