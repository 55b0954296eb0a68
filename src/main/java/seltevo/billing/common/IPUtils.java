package seltevo.billing.common;

/**
 * Преобразования IPv4 адресов и расчёт подсетей.
 * Addresses are unsigned 32 bit values held in long (or the same bits in int).
 */
public final class IPUtils
{
	/**
	 * IPv4 сеть: адрес, сеть, маска, первый и последний адрес узла.
	 */
	public static class Netv4
	{
		/** Исходный адрес. */
		public long address;
		/** Адрес сети (address & netmask). */
		public long network;
		/** Маска сети. */
		public long netmask;
		/** Длина маски в битах (0-32). */
		public int bitmask;
		/** Первый адрес узла: network + 1. */
		public long hostMin;
		/** Последний адрес узла: broadcast - 1, so [hostMin - 1, hostMax + 1] is the whole net. */
		public long hostMax;
	}

	private IPUtils()
	{
	}

	public static String convertLongIpToString( long ip )
	{
		return ( ( ip >> 24 ) & 0xFF ) + "." + ( ( ip >> 16 ) & 0xFF ) + "." + ( ( ip >> 8 ) & 0xFF ) + "." + ( ip & 0xFF );
	}

	public static String convertIpToString( int ip )
	{
		// Widens to the unsigned value, e.g. -1 becomes 4294967295, shown as 255.255.255.255.
		return convertLongIpToString( ip & 0xFFFFFFFFL );
	}

	/**
	 * Parses "a.b.c.d".
	 * @return address, or defaultValue if the text is not an IPv4 address
	 */
	public static long convertStringIPtoLong( String ip, long defaultValue )
	{
		if( ip == null )
		{
			return defaultValue;
		}
		// Limit -1 keeps trailing empty parts, so "1.2.3.4." splits into 5 parts and is rejected;
		// without it the text would split into 4 parts and be accepted.
		String[] parts = ip.trim().split( "\\.", -1 );
		if( parts.length != 4 )
		{
			return defaultValue;
		}
		long result = 0;
		for( String part : parts )
		{
			int value;
			try
			{
				value = Integer.parseInt( part.trim() );
			}
			catch( NumberFormatException e )
			{
				return defaultValue;
			}
			if( value < 0 || value > 255 )
			{
				return defaultValue;
			}
			result = ( result << 8 ) | value;
		}
		return result;
	}

	/**
	 * Parses "a.b.c.d" into the 32 address bits held in an int (0 if the text is not an address).
	 */
	public static int convertStringIPtoInt( String ip )
	{
		return (int)convertStringIPtoLong( ip, 0 );
	}

	private static long netmask( int bitmask )
	{
		// The final mask drops bits shifted above bit 31, e.g. 24 gives 0xFFFFFF00; zero or
		// negative lengths give an empty mask.
		return bitmask <= 0 ? 0 : ( 0xFFFFFFFFL << ( 32 - bitmask ) ) & 0xFFFFFFFFL;
	}

	/**
	 * Network of the address with the given mask length.
	 */
	public static Netv4 getNet( long address, short bitmask )
	{
		// Out-of-range mask lengths are clamped to 0-32.
		int bits = Math.max( 0, Math.min( 32, bitmask ) );
		Netv4 result = new Netv4();
		result.address = address;
		result.bitmask = bits;
		result.netmask = netmask( bits );
		result.network = address & result.netmask;
		long broadcast = result.network | ( ~result.netmask & 0xFFFFFFFFL );
		result.hostMin = result.network + 1;
		result.hostMax = broadcast - 1;
		return result;
	}

	/**
	 * First network of the given mask length that lies wholly within [address1, address2].
	 * @return the network (address = network), or null if none fits
	 */
	public static Netv4 subnet( long address1, long address2, short bitmask )
	{
		int bits = Math.max( 0, Math.min( 32, bitmask ) );
		long size = 1L << ( 32 - bits );
		// Rounds address1 up to the next multiple of the block size, e.g. address1 10 with mask 30
		// (size 4) gives network 12.
		long network = ( ( address1 + size - 1 ) / size ) * size;
		// The second test keeps the block inside the 32 bit address space.
		if( network + size - 1 > address2 || network + size - 1 > 0xFFFFFFFFL )
		{
			return null;
		}
		return getNet( network, (short)bits );
	}
}
