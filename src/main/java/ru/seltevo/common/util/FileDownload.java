package ru.seltevo.common.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.servlet.http.HttpServletRequest;

/**
 * Helpers for sending files to a browser.
 */
public final class FileDownload
{
	/**
	 * Latin spelling for each lowercase Cyrillic letter from U+0430 to U+044F, indexed by its
	 * offset from U+0430. An empty entry drops the letter.
	 */
	private static final String[] CYRILLIC_LATIN = { "a", "b", "v", "g", "d", "e", "zh", "z", "i", "y", "k", "l", "m", "n",
		"o", "p", "r", "s", "t", "u", "f", "h", "ts", "ch", "sh", "sch", "", "y", "", "e", "yu", "ya" };

	private FileDownload()
	{}

	/**
	 * Content-Disposition header value for the file name: "inline" or "attachment", the name in
	 * UTF-8 as RFC 5987 filename* plus an ASCII filename (transliterated) for old browsers.
	 * Internet Explorer gets the URL-encoded name as filename.
	 */
	public static String getContentDisposition( HttpServletRequest request, String fileName, boolean inline )
	{
		String encoded;
		try
		{
			// URLEncoder turns spaces into '+', which filename* would show literally. "my
			// file.pdf" becomes "my%20file.pdf".
			encoded = URLEncoder.encode( fileName, "UTF-8" ).replace( "+", "%20" );
		}
		catch( UnsupportedEncodingException e )
		{
			throw new IllegalStateException( e );
		}
		StringBuilder sb = new StringBuilder( inline ? "inline" : "attachment" );
		String agent = request != null ? request.getHeader( "User-Agent" ) : null;
		// Internet Explorer agents get the encoded name in filename and no filename*.
		if( agent != null && ( agent.contains( "MSIE" ) || agent.contains( "Trident/" ) ) )
		{
			sb.append( "; filename=\"" ).append( encoded ).append( '"' );
		}
		else
		{
			String ascii = transliterationFileName( fileName ).replace( "\"", "" );
			sb.append( "; filename=\"" ).append( ascii ).append( "\"; filename*=UTF-8''" ).append( encoded );
		}
		return sb.toString();
	}

	/**
	 * The name with Cyrillic letters written in Latin ones and other characters that are unsafe
	 * in a file name replaced by '_'.
	 */
	public static String transliterationFileName( String fileName )
	{
		if( fileName == null )
		{
			return null;
		}
		// Extra room for letters spelled with several Latin characters.
		StringBuilder sb = new StringBuilder( fileName.length() + 8 );
		for( int i = 0; i < fileName.length(); i++ )
		{
			char c = fileName.charAt( i );
			char lower = Character.toLowerCase( c );
			// Lowercasing first lets one table serve both cases. An uppercase letter gets its
			// spelling with the first character capitalized.
			if( lower >= '\u0430' && lower <= '\u044f' )
			{
				String latin = CYRILLIC_LATIN[lower - '\u0430'];
				if( c != lower && latin.length() > 0 )
				{
					latin = Character.toUpperCase( latin.charAt( 0 ) ) + latin.substring( 1 );
				}
				sb.append( latin );
			}
			else if( lower == '\u0451' )
			{
				sb.append( c != lower ? "E" : "e" );
			}
			else if( c < 128 && ( Character.isLetterOrDigit( c ) || c == '.' || c == '-' || c == '_' ) )
			{
				sb.append( c );
			}
			else
			{
				sb.append( '_' );
			}
		}
		return sb.toString();
	}
}
