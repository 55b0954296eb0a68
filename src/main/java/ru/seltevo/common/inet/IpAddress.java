package ru.seltevo.common.inet;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;

import ru.seltevo.common.Utils;

/**
 * IPv4 (4 bytes) or IPv6 (16 bytes) address, and static arithmetic on address byte arrays, which
 * are read as unsigned big endian numbers.
 */
public class IpAddress
	implements Cloneable, Comparable<IpAddress>
{
	public static final BigInteger two = BigInteger.valueOf( 2 );

	/**
	 * All 32 bits set.
	 */
	public static final BigInteger mask4 = two.pow( 32 ).subtract( BigInteger.ONE );

	/**
	 * All 128 bits set.
	 */
	public static final BigInteger mask16 = two.pow( 128 ).subtract( BigInteger.ONE );

	/**
	 * Stored without copying, so changing the array changes this address and its hash code, e.g.
	 * while it sits in a HashSet.
	 */
	public byte[] address;

	public IpAddress()
	{}

	public IpAddress( byte[] address )
	{
		this.address = address;
	}

	/**
	 * Unsigned comparison; a shorter array is less when the common part is equal.
	 */
	public static int compare( byte[] a, byte[] b )
	{
		return compare( a, 0, a.length, b, 0, b.length );
	}

	public static int compare( byte[] a, int aOffset, int aLength, byte[] b, int bOffset, int bLength )
	{
		int n = Math.min( aLength, bLength );
		for( int i = 0; i < n; i++ )
		{
			// Masked so bytes compare unsigned; 0x80 would otherwise sort below 0x7F.
			int x = a[aOffset + i] & 0xFF;
			int y = b[bOffset + i] & 0xFF;
			if( x != y )
			{
				return x < y ? -1 : 1;
			}
		}
		// A 4-byte address sorts before a 16-byte one that starts with the same four bytes (4 - 16
		// = -12).
		return aLength - bLength;
	}

	public static boolean equals( byte[] a, byte[] b )
	{
		return Arrays.equals( a, b );
	}

	/**
	 * Adds one to the address in place (wrapping around at the top).
	 */
	public static void increment( byte[] address )
	{
		increment( address, address.length * 8 );
	}

	/**
	 * Adds one to the number formed by the first prefixLength bits, in place: increment(a, 64)
	 * moves an IPv6 address to the next /64.
	 */
	public static void increment( byte[] address, int prefixLength )
	{
		// prefixLength 64 gives index 7, add 1; prefixLength 20 gives index 2, add 0x10. It must
		// not exceed length * 8. For 0, add is 256, so the array stays unchanged.
		int index = ( prefixLength - 1 ) / 8;
		int add = 1 << ( 7 - ( prefixLength - 1 ) % 8 );
		for( int i = index; i >= 0 && add != 0; i-- )
		{
			int v = ( address[i] & 0xFF ) + add;
			address[i] = (byte)v;
			// Carry into the byte before. Past byte 0 the carry is dropped, so FF FF wraps to 00
			// 00.
			add = v >> 8;
		}
	}

	/**
	 * Subtracts one from the address in place (wrapping around at zero).
	 */
	private static void decrement( byte[] address )
	{
		for( int i = address.length - 1; i >= 0; i-- )
		{
			int v = ( address[i] & 0xFF ) - 1;
			address[i] = (byte)v;
			// Only a byte that was 0 borrows from the byte before it.
			if( v >= 0 )
			{
				break;
			}
		}
	}

	/**
	 * Copy of the address plus one.
	 */
	public static byte[] newAndIncrement( byte[] address )
	{
		byte[] result = Arrays.copyOf( address, address.length );
		increment( result );
		return result;
	}

	/**
	 * Copy of the address minus one.
	 */
	public static byte[] newAndDecrement( byte[] address )
	{
		byte[] result = Arrays.copyOf( address, address.length );
		decrement( result );
		return result;
	}

	/**
	 * The address as a non-negative number.
	 */
	public static BigInteger convertIp4AddresToBigInt( byte[] address )
	{
		// Signum 1 keeps a leading byte of 0x80 or more positive. Any array length works.
		return new BigInteger( 1, address );
	}

	/**
	 * The low 32 bits of the number as a 4-byte address.
	 */
	public static byte[] convertBigIntToIp4Address( BigInteger value )
	{
		byte[] bytes = value.and( mask4 ).toByteArray();
		byte[] result = new byte[4];
		int n = Math.min( 4, bytes.length );
		System.arraycopy( bytes, bytes.length - n, result, 4 - n, n );
		return result;
	}

	/**
	 * Dotted IPv4, standard IPv6 text; other lengths as hex; null as "null".
	 */
	public static String toString( byte[] address )
	{
		if( address == null )
		{
			return "null";
		}
		if( address.length == 4 || address.length == 16 )
		{
			try
			{
				// With 4 or 16 bytes no lookup is made. IPv4-mapped 16-byte addresses come out as
				// dotted IPv4.
				return InetAddress.getByAddress( address ).getHostAddress();
			}
			catch( UnknownHostException e )
			{}
		}
		return Utils.bytesToHexString( address );
	}

	@Override
	public IpAddress clone()
	{
		try
		{
			IpAddress result = (IpAddress)super.clone();
			result.address = address != null ? address.clone() : null;
			return result;
		}
		catch( CloneNotSupportedException e )
		{
			throw new AssertionError( e );
		}
	}

	@Override
	public int compareTo( IpAddress o )
	{
		// compare returns 0 only for equal arrays, which keeps this consistent with equals. A null
		// address throws.
		return compare( address, o.address );
	}

	@Override
	public int hashCode()
	{
		return Arrays.hashCode( address );
	}

	@Override
	public boolean equals( Object obj )
	{
		if( this == obj )
		{
			return true;
		}
		if( !( obj instanceof IpAddress ) )
		{
			return false;
		}
		return Arrays.equals( address, ( (IpAddress)obj ).address );
	}

	@Override
	public String toString()
	{
		return toString( address );
	}
}
