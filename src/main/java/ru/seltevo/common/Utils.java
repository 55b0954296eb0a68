package ru.seltevo.common;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import seltevo.billing.common.TimestampPrintStream;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.common.model.Id;

/**
 * Common static helpers: parsing, formatting, strings, bytes, digests.
 */
public final class Utils
{
	/**
	 * Hex digits, upper case.
	 */
	public static final char[] HEX = "0123456789ABCDEF".toCharArray();

	/**
	 * Separator between the key and the content of a signed message.
	 */
	public static final String PART = "<SECRET_PART>";

	/**
	 * Lowest Java specification version the server runs on.
	 */
	private static final int MIN_JAVA_VERSION = 8;

	private static final String ALPHANUMERIC = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

	private static final SecureRandom RANDOM = new SecureRandom();

	private Utils()
	{}

	/*
	 * ================= Strings =================
	 */

	/**
	 * Returns the string as it is.
	 */
	public static String swapWords( String s )
	{
		return s;
	}

	/**
	 * True for null or a string of whitespace only.
	 */
	public static boolean isBlankString( String s )
	{
		return s == null || s.trim().length() == 0;
	}

	public static boolean notBlankString( String s )
	{
		return !isBlankString( s );
	}

	/**
	 * True for null or "".
	 */
	public static boolean isEmptyString( String s )
	{
		return s == null || s.length() == 0;
	}

	public static boolean notEmptyString( String s )
	{
		return !isEmptyString( s );
	}

	/**
	 * null becomes "".
	 */
	public static String maskNull( String s )
	{
		return s == null ? "" : s;
	}

	/**
	 * null becomes zero.
	 */
	public static BigDecimal maskNull( BigDecimal value )
	{
		return value == null ? BigDecimal.ZERO : value;
	}

	/**
	 * A blank string becomes def.
	 */
	public static String maskBlank( String s, String def )
	{
		return isBlankString( s ) ? def : s;
	}

	/**
	 * The string repeated count times.
	 */
	public static String multiLetter( String s, int count )
	{
		// max(0, ...) keeps the capacity legal for a negative count or an overflowing product; a
		// count of 0 or less gives "".
		StringBuilder sb = new StringBuilder( Math.max( 0, count * ( s == null ? 0 : s.length() ) ) );
		for( int i = 0; i < count; i++ )
		{
			sb.append( s );
		}
		return sb.toString();
	}

	/**
	 * Re-decodes a string that was decoded as ISO-8859-1 (e.g. a request parameter) with the given
	 * charset. On an unknown charset the string is returned as it is.
	 */
	public static String charsetConvert( String s, String charset )
	{
		if( s == null || charset == null )
		{
			return s;
		}
		try
		{
			// ISO-8859-1 maps chars 0..255 one to one onto bytes, so the original bytes come back:
			// UTF-8 "é" read as "Ã©" turns into "é" again. Chars above 255 become '?'.
			return new String( s.getBytes( "ISO-8859-1" ), charset );
		}
		catch( UnsupportedEncodingException e )
		{
			return s;
		}
	}

	/**
	 * Random string of latin letters and digits.
	 */
	public static String randomAlphanumeric( int length )
	{
		StringBuilder sb = new StringBuilder( length );
		for( int i = 0; i < length; i++ )
		{
			// Each of the 62 characters is equally likely.
			sb.append( ALPHANUMERIC.charAt( RANDOM.nextInt( ALPHANUMERIC.length() ) ) );
		}
		return sb.toString();
	}

	/**
	 * Path with a trailing separator; null stays null.
	 */
	public static String checkPath( String path )
	{
		if( path == null )
		{
			return null;
		}
		path = path.trim();
		// An empty path stays empty; a path ending in either '/' or '\' is left as it is.
		if( path.length() > 0 && !path.endsWith( "/" ) && !path.endsWith( "\\" ) )
		{
			path = path + File.separator;
		}
		return path;
	}

	/*
	 * ================= Parsing =================
	 */

	public static int parseInt( String s )
	{
		return parseInt( s, 0 );
	}

	/**
	 * def for null, blank or not a number.
	 */
	public static int parseInt( String s, int def )
	{
		if( s == null )
		{
			return def;
		}
		try
		{
			// Trimmed, so " 42 " parses; an out of range value such as "3000000000" gives def.
			return Integer.parseInt( s.trim() );
		}
		catch( NumberFormatException e )
		{
			return def;
		}
	}

	public static long parseLong( String s )
	{
		return parseLong( s, 0L );
	}

	public static long parseLong( String s, long def )
	{
		if( s == null )
		{
			return def;
		}
		try
		{
			return Long.parseLong( s.trim() );
		}
		catch( NumberFormatException e )
		{
			return def;
		}
	}

	public static float parseFloat( String s, float def )
	{
		if( s == null )
		{
			return def;
		}
		try
		{
			// A comma becomes a dot, so "1,5" gives 1.5.
			return Float.parseFloat( s.trim().replace( ',', '.' ) );
		}
		catch( NumberFormatException e )
		{
			return def;
		}
	}

	public static double parseDouble( String s, double def )
	{
		if( s == null )
		{
			return def;
		}
		try
		{
			return Double.parseDouble( s.trim().replace( ',', '.' ) );
		}
		catch( NumberFormatException e )
		{
			return def;
		}
	}

	/**
	 * Decimal with '.' or ',' as the separator; def when it does not parse.
	 */
	public static BigDecimal parseBigDecimal( String s, BigDecimal def )
	{
		if( isBlankString( s ) )
		{
			return def;
		}
		try
		{
			// Spaces are removed too, so "1 234,50" gives 1234.50.
			return new BigDecimal( s.trim().replace( ',', '.' ).replace( " ", "" ) );
		}
		catch( NumberFormatException e )
		{
			return def;
		}
	}

	/**
	 * "1", "true", "yes", "on" (any case) are true.
	 */
	public static boolean parseBoolean( String s )
	{
		return parseBoolean( s, false );
	}

	public static boolean parseBoolean( String s, boolean def )
	{
		if( isBlankString( s ) )
		{
			return def;
		}
		s = s.trim();
		if( "1".equals( s ) || "true".equalsIgnoreCase( s ) || "yes".equalsIgnoreCase( s ) || "on".equalsIgnoreCase( s ) )
		{
			return true;
		}
		if( "0".equals( s ) || "false".equalsIgnoreCase( s ) || "no".equalsIgnoreCase( s ) || "off".equalsIgnoreCase( s ) )
		{
			return false;
		}
		// A value that is neither true nor false, e.g. "maybe", gives def, not false.
		return def;
	}

	/**
	 * Converts a String or Number (or null) to the given type: primitives and their wrappers,
	 * String, BigDecimal. null for a primitive gives its zero value. Other values are returned as
	 * they are.
	 */
	@SuppressWarnings( "unchecked" )
	public static <E> E convert( Object value, Class<E> type )
	{
		if( type == null )
		{
			return (E)value;
		}
		if( value == null )
		{
			if( type.isPrimitive() )
			{
				if( type == boolean.class )
				{
					return (E)Boolean.FALSE;
				}
				if( type == char.class )
				{
					return (E)Character.valueOf( (char)0 );
				}
				// 0 goes through the Number branch below, e.g. long gives 0L.
				return convert( 0, type );
			}
			return null;
		}
		// isInstance is false for primitive classes, so int.class with an Integer goes on to the
		// conversion below and still gives an Integer.
		if( type.isInstance( value ) )
		{
			return (E)value;
		}
		String s = value.toString().trim();
		if( type == String.class )
		{
			return (E)value.toString();
		}
		if( type == int.class || type == Integer.class )
		{
			// Numbers narrow as Java casts do: 3.9 gives 3, and 300 as a byte gives 44. Strings
			// parse strictly here, so "3.9" as int throws NumberFormatException, unlike parseInt.
			return (E)Integer.valueOf( value instanceof Number ? ( (Number)value ).intValue() : Integer.parseInt( s ) );
		}
		if( type == long.class || type == Long.class )
		{
			return (E)Long.valueOf( value instanceof Number ? ( (Number)value ).longValue() : Long.parseLong( s ) );
		}
		if( type == short.class || type == Short.class )
		{
			return (E)Short.valueOf( value instanceof Number ? ( (Number)value ).shortValue() : Short.parseShort( s ) );
		}
		if( type == byte.class || type == Byte.class )
		{
			return (E)Byte.valueOf( value instanceof Number ? ( (Number)value ).byteValue() : Byte.parseByte( s ) );
		}
		if( type == double.class || type == Double.class )
		{
			return (E)Double.valueOf( value instanceof Number ? ( (Number)value ).doubleValue() : Double.parseDouble( s ) );
		}
		if( type == float.class || type == Float.class )
		{
			return (E)Float.valueOf( value instanceof Number ? ( (Number)value ).floatValue() : Float.parseFloat( s ) );
		}
		if( type == boolean.class || type == Boolean.class )
		{
			// Any nonzero number is true; strings go through parseBoolean, so an unknown word is
			// false.
			return (E)Boolean.valueOf( value instanceof Number ? ( (Number)value ).intValue() != 0 : parseBoolean( s ) );
		}
		if( type == char.class || type == Character.class )
		{
			return (E)Character.valueOf( s.length() > 0 ? s.charAt( 0 ) : (char)0 );
		}
		if( type == BigDecimal.class )
		{
			// No comma or space handling as in parseBigDecimal; a Double goes through its string
			// form, so 0.1 gives exactly 0.1.
			return (E)new BigDecimal( s );
		}
		return (E)value;
	}

	/*
	 * ================= Lists and masks =================
	 */

	/**
	 * Values separated by ',' or ';', trimmed; empty values are skipped.
	 */
	public static List<String> toList( String s )
	{
		List<String> result = new ArrayList<String>();
		if( s != null )
		{
			// Spaces inside a value are kept: "a b, c" gives "a b" and "c".
			for( String part : s.split( "[,;]" ) )
			{
				part = part.trim();
				if( part.length() > 0 )
				{
					result.add( part );
				}
			}
		}
		return result;
	}

	/**
	 * Integers separated by ',' or ';'; values that are not numbers are skipped.
	 */
	public static List<Integer> toIntegerList( String s )
	{
		List<Integer> result = new ArrayList<Integer>();
		for( String part : toList( s ) )
		{
			try
			{
				result.add( Integer.parseInt( part ) );
			}
			catch( NumberFormatException e )
			{}
		}
		return result;
	}

	/**
	 * As toIntegerList, without duplicates, in the given order.
	 */
	public static Set<Integer> toIntegerSet( String s )
	{
		// A duplicate keeps the place of its first occurrence.
		return new LinkedHashSet<Integer>( toIntegerList( s ) );
	}

	/**
	 * Values joined with ",".
	 */
	public static String toString( Collection<?> values )
	{
		return toString( values, "," );
	}

	public static String toString( Collection<?> values, String separator )
	{
		StringBuilder sb = new StringBuilder();
		if( values != null )
		{
			for( Iterator<?> it = values.iterator(); it.hasNext(); )
			{
				sb.append( it.next() );
				if( it.hasNext() )
				{
					sb.append( separator );
				}
			}
		}
		return sb.toString();
	}

	/**
	 * Values joined with ","; an empty or null collection gives emptyValue.
	 */
	public static String toString( Collection<?> values, int emptyValue )
	{
		if( values == null || values.isEmpty() )
		{
			// E.g. emptyValue 0 gives "0" instead of "".
			return String.valueOf( emptyValue );
		}
		return toString( values, "," );
	}

	/**
	 * Ids of the items in list order, without duplicates.
	 */
	public static Set<Integer> getIdSet( Collection<? extends Id> list )
	{
		Set<Integer> result = new LinkedHashSet<Integer>();
		if( list != null )
		{
			for( Id item : list )
			{
				// Items must not be null.
				result.add( item.getId() );
			}
		}
		return result;
	}

	/**
	 * "1,3,5-7" gives a mask with bits 1, 3, 5, 6, 7 set; bits above 63 are ignored.
	 */
	public static long enumToMask( String values )
	{
		return packValues( toList( values ), 0 );
	}

	/**
	 * Numbers of the set bits joined with ",", e.g. 10 gives "1,3".
	 */
	public static String maskToEnum( long mask )
	{
		return unpackValues( mask, 0 );
	}

	/**
	 * Each value v (or range "a-b") sets bit v - offset. Values that are not numbers or fall out of
	 * 0..63 after the shift are skipped.
	 */
	public static long packValues( Collection<String> values, int offset )
	{
		long result = 0;
		if( values == null )
		{
			return result;
		}
		for( String value : values )
		{
			if( value == null )
			{
				continue;
			}
			value = value.trim();
			int from, to;
			// The search starts at index 1 so the sign of a negative number is not taken as a
			// range dash: "-3" is one value, "-3-2" is -3 to 2.
			int dash = value.indexOf( '-', 1 );
			try
			{
				if( dash > 0 )
				{
					from = Integer.parseInt( value.substring( 0, dash ).trim() );
					to = Integer.parseInt( value.substring( dash + 1 ).trim() );
				}
				else
				{
					from = to = Integer.parseInt( value );
				}
			}
			catch( NumberFormatException e )
			{
				continue;
			}
			// A reversed range such as "7-5" sets nothing.
			for( int v = from; v <= to; v++ )
			{
				// With offset 1, value 1 sets bit 0.
				int bit = v - offset;
				if( bit >= 0 && bit < 64 )
				{
					// 1L, since an int shift wraps at 32: 1 << 40 would set bit 8.
					result |= 1L << bit;
				}
			}
		}
		return result;
	}

	/**
	 * The set bits as values (bit + offset) joined with ",".
	 */
	public static String unpackValues( long mask, int offset )
	{
		StringBuilder sb = new StringBuilder();
		// Ascending: mask 10 gives "1,3", and with offset 1 gives "2,4"; mask 0 gives "".
		for( int bit = 0; bit < 64; bit++ )
		{
			if( ( mask & ( 1L << bit ) ) != 0 )
			{
				if( sb.length() > 0 )
				{
					sb.append( ',' );
				}
				sb.append( bit + offset );
			}
		}
		return sb.toString();
	}

	/*
	 * ================= Formatting =================
	 */

	private static DecimalFormat newDecimalFormat( int scale )
	{
		DecimalFormatSymbols symbols = new DecimalFormatSymbols();
		// The decimal point is forced to '.' whatever the default locale.
		symbols.setDecimalSeparator( '.' );
		// Scale 3 gives the pattern "0.000", so 1.5 prints "1.500"; scale 0 or less prints whole
		// numbers.
		DecimalFormat format = new DecimalFormat( scale > 0 ? "0." + multiLetter( "0", scale ) : "0", symbols );
		// Half up: 2.345 at scale 2 gives "2.35".
		format.setRoundingMode( RoundingMode.HALF_UP );
		// No thousands separators: 1234567 prints as "1234567".
		format.setGroupingUsed( false );
		return format;
	}

	/**
	 * Decimal with the given number of fraction digits and '.' as the separator; null gives "".
	 */
	public static String formatBigDecimal( BigDecimal value, int scale )
	{
		if( value == null )
		{
			return "";
		}
		// A new format per call, since DecimalFormat keeps state and is not meant for concurrent
		// use.
		return newDecimalFormat( scale ).format( value );
	}

	/**
	 * Money sum with two fraction digits.
	 */
	public static String formatBigDecimalSumm( BigDecimal value )
	{
		return formatBigDecimal( value, 2 );
	}

	public static String formatCost( BigDecimal value )
	{
		return formatBigDecimal( value, 2 );
	}

	/**
	 * Money sum rounded half up to two fraction digits; null gives zero.
	 */
	public static BigDecimal roundBigDecimalSumm( BigDecimal value )
	{
		// Half up rounds away from zero: 2.005 gives 2.01, -2.005 gives -2.01.
		return maskNull( value ).setScale( 2, RoundingMode.HALF_UP );
	}

	/**
	 * Seconds as "H:MM:SS" (hours are not limited to 24).
	 */
	public static String formatSessionTime( long seconds )
	{
		StringBuilder sb = new StringBuilder();
		if( seconds < 0 )
		{
			// Sign first, then the magnitude: -65 gives "-0:01:05".
			sb.append( '-' );
			seconds = -seconds;
		}
		// E.g. 90061 seconds give "25:01:01".
		long h = seconds / 3600;
		long m = ( seconds % 3600 ) / 60;
		long s = seconds % 60;
		sb.append( h ).append( ':' );
		if( m < 10 )
		{
			sb.append( '0' );
		}
		sb.append( m ).append( ':' );
		if( s < 10 )
		{
			sb.append( '0' );
		}
		sb.append( s );
		return sb.toString();
	}

	/*
	 * ================= Bytes =================
	 */

	/**
	 * Hex digits, upper case, without separators.
	 */
	public static String bytesToHexString( byte[] data )
	{
		if( data == null )
		{
			return "";
		}
		StringBuilder sb = new StringBuilder( data.length * 2 );
		for( byte b : data )
		{
			// Masking before the shift keeps the index in 0..15 for negative bytes: -1 gives "FF".
			sb.append( HEX[( b & 0xF0 ) >> 4] ).append( HEX[b & 0x0F] );
		}
		return sb.toString();
	}

	/**
	 * Hex string (pairs of digits, separators between pairs allowed) to bytes.
	 */
	public static byte[] hexStringToBytes( String hex )
	{
		return stringToBytes( hex, null );
	}

	/**
	 * Hex string to bytes; delimiter, when not null, is removed first (whitespace always is).
	 */
	public static byte[] stringToBytes( String hex, String delimiter )
	{
		if( hex == null )
		{
			return new byte[0];
		}
		if( delimiter != null && delimiter.length() > 0 )
		{
			hex = hex.replace( delimiter, "" );
		}
		hex = hex.replaceAll( "\\s+", "" );
		if( hex.startsWith( "0x" ) || hex.startsWith( "0X" ) )
		{
			// "0x" is taken off only at the start, after the delimiters are removed.
			hex = hex.substring( 2 );
		}
		if( hex.length() % 2 != 0 )
		{
			// Odd length gets a leading zero: "ABC" gives 0x0A 0xBC.
			hex = "0" + hex;
		}
		byte[] result = new byte[hex.length() / 2];
		for( int i = 0; i < result.length; i++ )
		{
			// A non-hex character throws NumberFormatException.
			result[i] = (byte)Integer.parseInt( hex.substring( i * 2, i * 2 + 2 ), 16 );
		}
		return result;
	}

	/**
	 * Bytes as hex pairs separated by spaces, for logs.
	 */
	public static String bytesToString( byte[] data )
	{
		return bytesToString( data, true, " " );
	}

	/**
	 * Bytes as hex pairs; separator null means " ".
	 */
	public static String bytesToString( byte[] data, boolean upperCase, String separator )
	{
		if( data == null )
		{
			return "null";
		}
		if( separator == null )
		{
			separator = " ";
		}
		StringBuilder sb = new StringBuilder( data.length * ( 2 + separator.length() ) );
		for( int i = 0; i < data.length; i++ )
		{
			if( i > 0 )
			{
				sb.append( separator );
			}
			sb.append( HEX[( data[i] & 0xF0 ) >> 4] ).append( HEX[data[i] & 0x0F] );
		}
		// Lower case applies to the separator too.
		return upperCase ? sb.toString() : sb.toString().toLowerCase();
	}

	/**
	 * Big endian; up to the first 4 bytes are used.
	 */
	public static int convertBytesToInt( byte[] data )
	{
		int result = 0;
		// Fewer than 4 bytes are not padded: {0x01, 0x02} gives 258; an empty array gives 0.
		for( int i = 0, n = Math.min( 4, data.length ); i < n; i++ )
		{
			result = ( result << 8 ) | ( data[i] & 0xFF );
		}
		return result;
	}

	/**
	 * Big endian, 4 bytes.
	 */
	public static byte[] convertIntToBytes( int value )
	{
		// The inverse of convertBytesToInt for 4 bytes: 258 gives 00 00 01 02.
		return new byte[] { (byte)( value >>> 24 ), (byte)( value >>> 16 ), (byte)( value >>> 8 ), (byte)value };
	}

	public static int unsignedByteToInt( byte b )
	{
		return b & 0xFF;
	}

	public static long unsignedIntToLong( int i )
	{
		return i & 0xFFFFFFFFL;
	}

	/**
	 * The remaining bytes of the buffer; its position is not changed.
	 */
	public static byte[] byteBufferAsArray( ByteBuffer bb )
	{
		return byteBufferAsArray( bb, bb.remaining() );
	}

	/**
	 * length bytes from the buffer's position (at most the remaining ones); its position is not
	 * changed.
	 */
	public static byte[] byteBufferAsArray( ByteBuffer bb, int length )
	{
		// The duplicate shares the bytes but has its own position, so reading it leaves the
		// position of bb as it was.
		ByteBuffer dup = bb.duplicate();
		// A negative length gives an empty array.
		byte[] result = new byte[Math.max( 0, Math.min( length, dup.remaining() ) )];
		dup.get( result );
		return result;
	}

	/*
	 * ================= Digest =================
	 */

	/**
	 * MD5 of the string in the given charset, as upper case hex.
	 */
	public static String getDigest( String s, String charset )
	{
		if( s == null )
		{
			return null;
		}
		try
		{
			// With no charset the platform default is used, so the digest of non-ASCII text can
			// differ between machines.
			return bytesToHexString( getDigestBytes( charset != null ? s.getBytes( charset ) : s.getBytes() ) );
		}
		catch( UnsupportedEncodingException e )
		{
			// An unknown charset name ends up as IllegalArgumentException.
			throw new IllegalArgumentException( e );
		}
	}

	/**
	 * MD5 of the data.
	 */
	public static byte[] getDigestBytes( byte[] data )
	{
		try
		{
			// A new instance per call, since MessageDigest keeps state. Every Java platform must
			// provide MD5, so the catch is not expected to run.
			return MessageDigest.getInstance( "MD5" ).digest( data );
		}
		catch( NoSuchAlgorithmException e )
		{
			throw new IllegalStateException( e );
		}
	}

	/*
	 * ================= Streams =================
	 */

	/**
	 * Reads the whole stream.
	 */
	public static byte[] readByBlock( InputStream is )
		throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		flush( is, out );
		return out.toByteArray();
	}

	/**
	 * Copies the stream to the output until its end; neither is closed.
	 */
	public static void flush( InputStream is, OutputStream out )
		throws IOException
	{
		byte[] buffer = new byte[8192];
		int n;
		// A read of 0 bytes also ends the copy, as does -1 at the end of the stream.
		while( ( n = is.read( buffer ) ) > 0 )
		{
			out.write( buffer, 0, n );
		}
		out.flush();
	}

	/**
	 * Prefixes the lines printed to System.out and System.err with a timestamp.
	 */
	public static void setTimestampStreams()
	{
		// The checks make a repeated call wrap each stream only once.
		if( !( System.out instanceof TimestampPrintStream ) )
		{
			System.setOut( new TimestampPrintStream( System.out ) );
		}
		if( !( System.err instanceof TimestampPrintStream ) )
		{
			System.setErr( new TimestampPrintStream( System.err ) );
		}
	}

	/*
	 * ================= Documents =================
	 */

	/**
	 * Text of the response's data element (its own text nodes): the message of an error or
	 * message status.
	 */
	public static String getMessage( Document doc )
	{
		if( doc == null || doc.getDocumentElement() == null )
		{
			return "";
		}
		Element data = doc.getDocumentElement();
		if( !"data".equals( data.getNodeName() ) )
		{
			// When the root is not "data", the first "data" element in document order is used;
			// with none, the root's own text is returned.
			NodeList list = doc.getElementsByTagName( "data" );
			if( list.getLength() > 0 )
			{
				data = (Element)list.item( 0 );
			}
		}
		StringBuilder sb = new StringBuilder();
		for( Node node = data.getFirstChild(); node != null; node = node.getNextSibling() )
		{
			// Only direct text and CDATA children count; text inside nested elements is left out.
			if( node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE )
			{
				sb.append( node.getNodeValue() );
			}
		}
		return sb.toString();
	}

	/*
	 * ================= Classes =================
	 */

	/**
	 * New instance of the named class, which must be a clazz. null when the class is not found.
	 *
	 * @throws BGException when the class is not a clazz or cannot be instantiated
	 */
	public static <T> T newInstance( String className, Class<T> clazz )
		throws BGException
	{
		if( isBlankString( className ) )
		{
			return null;
		}
		Class<?> c;
		try
		{
			// The context loader is tried first, so classes visible to it are found; true runs the
			// class's static initializer on load.
			c = Class.forName( className.trim(), true, Thread.currentThread().getContextClassLoader() != null
				? Thread.currentThread().getContextClassLoader() : Utils.class.getClassLoader() );
		}
		catch( ClassNotFoundException | NoClassDefFoundError e )
		{
			return null;
		}
		if( !clazz.isAssignableFrom( c ) )
		{
			throw new BGException( "Class " + className + " is not " + clazz.getName() );
		}
		// an abstract class (a base that the real module extends) has no instance, as a missing one
		if( java.lang.reflect.Modifier.isAbstract( c.getModifiers() ) )
		{
			return null;
		}
		try
		{
			Constructor<?> constructor = c.getDeclaredConstructor();
			// setAccessible lets a private or package no-arg constructor be used; a class without
			// one ends in BGException.
			constructor.setAccessible( true );
			return clazz.cast( constructor.newInstance() );
		}
		catch( Exception e )
		{
			throw new BGException( "Can't create " + className + ": " + e, e );
		}
	}

	/*
	 * ================= System =================
	 */

	/**
	 * Fails when the running Java is older than the lowest supported version.
	 */
	public static void checkJava()
		throws BGException
	{
		String spec = System.getProperty( "java.specification.version", "" );
		int version;
		try
		{
			// "1.8" gives 8 and "17" gives 17; an empty or odd value fails below.
			version = spec.startsWith( "1." ) ? Integer.parseInt( spec.substring( 2 ) ) : Integer.parseInt( spec );
		}
		catch( NumberFormatException e )
		{
			throw new BGException( "Unknown Java version: " + spec );
		}
		if( version < MIN_JAVA_VERSION )
		{
			throw new BGException( "Java " + spec + " (" + System.getProperty( "java.vendor" ) + ") is not supported, Java "
				+ MIN_JAVA_VERSION + " or later is needed" );
		}
	}

	/**
	 * Memory of the JVM in megabytes.
	 */
	public static String memoryStatus()
	{
		Runtime rt = Runtime.getRuntime();
		// Whole megabytes, rounded down.
		long mb = 1024 * 1024;
		long total = rt.totalMemory();
		long free = rt.freeMemory();
		return "Memory (Mb): used " + ( total - free ) / mb + "; free " + free / mb + "; total " + total / mb + "; max "
			+ rt.maxMemory() / mb;
	}

	/**
	 * Environment variables, "name=value" lines sorted by name.
	 */
	public static String getSystemVariables()
	{
		StringBuilder sb = new StringBuilder();
		for( Map.Entry<String, String> e : new TreeMap<String, String>( System.getenv() ).entrySet() )
		{
			sb.append( e.getKey() ).append( '=' ).append( e.getValue() ).append( '\n' );
		}
		return sb.toString();
	}

	/**
	 * Java system properties, "name=value" lines sorted by name.
	 */
	public static String getJavaProperties()
	{
		StringBuilder sb = new StringBuilder();
		Properties props = System.getProperties();
		TreeMap<String, String> sorted = new TreeMap<String, String>();
		// stringPropertyNames skips entries whose key or value is not a String.
		for( String name : props.stringPropertyNames() )
		{
			sorted.put( name, props.getProperty( name ) );
		}
		for( Map.Entry<String, String> e : sorted.entrySet() )
		{
			sb.append( e.getKey() ).append( '=' ).append( e.getValue() ).append( '\n' );
		}
		return sb.toString();
	}
}
