/*
 * Encodes and decodes one datagram: a type byte, a 4-byte entry count, then per entry a 4-byte
 * address, an 8-byte date, a length byte and that many UTF-8 login bytes, then a length-prefixed
 * digest. With a non-empty secret the digest covers the decimal address, date and login of every
 * entry joined as text plus the secret, so both sides must set the same secret before serialize or
 * parse. Entries added through add are also indexed by address, while parse fills only the list.
 */
package ru.seltevo.bgbilling.kernel.wifi.common;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.seltevo.common.Utils;

public class WiFiPacket
{
	public static final byte TYPE_CHECK_RADIUS = 1;
	public static final byte TYPE_CHECK_CLIENT = 2;
	public static final byte TYPE_KILL = 3;
	public static final byte TYPE_ANSWER = 5;

	private String secret = "";

	/**
	 * Defaults to TYPE_CHECK_RADIUS until setType or parse changes it.
	 */
	byte type = TYPE_CHECK_RADIUS;
	List<IpInfo> ipList = new ArrayList<IpInfo>();

	/**
	 * Filled only by the add methods and emptied by clear; parse leaves it untouched, so getIpInfo
	 * finds nothing for entries read by parse.
	 */
	Map<Integer, IpInfo> ipMap = new HashMap<Integer, IpInfo>();

	public byte getType()
	{
		return type;
	}

	public void setType( byte type )
	{
		this.type = type;
	}

	/**
	 * @param data
	 */
	public boolean parse( byte[] data )
	{
		try
		{
			ipList.clear();
			ByteArrayInputStream binput = new ByteArrayInputStream( data );
			DataInputStream in = new DataInputStream( binput );

			type = in.readByte();
			if( type != TYPE_CHECK_RADIUS && type != TYPE_CHECK_CLIENT && type != TYPE_KILL && type != TYPE_ANSWER )
				throw new RuntimeException( "Unxpected type of WiFi packet!!" );
			int count = in.readInt();
			// Lower bound only: 1 type byte, 4 count bytes and 12 bytes per entry for address and
			// date; for example a count of 2 needs at least 29 bytes.
			if( 1 + 4 + count * 12 > data.length )
			{
				throw new RuntimeException( "length of count > length of wifi packet" );
			}
			IpInfo pair;

			StringBuffer buffer = new StringBuffer();

			for( int i = 0; i < count; i++ )
			{
				int ip = in.readInt();
				long date = in.readLong();
				// проверяем кол-во байт для login
				byte len = in.readByte();

				byte[] buff = new byte[len];
				in.read( buff );

				String login = null;

				// An empty login becomes null, which StringBuffer.append writes as the text
				// "null"; serialize appends a null login the same way, so both digests match.
				if( len > 0 )
				{
					login = new String( buff, Charset.forName( "UTF-8" ) );
				}
				pair = new IpInfo( ip, date, login, null );
				ipList.add( pair );

				// Fields are joined with no separator, so address 1, date 2 and login "a" add
				// "12a".
				buffer.append( pair.getIp() );
				buffer.append( pair.getDate() );
				buffer.append( pair.getLogin() );
			}

			// With an empty secret the trailing digest bytes are not read at all.
			if( !Utils.isEmptyString( secret ) )
			{
				buffer.append( secret );
				String digest = Utils.getDigest( buffer.toString(), "cp1251" );

				// читаем полученный дайджест
				byte len = in.readByte();
				byte[] buff = new byte[len];
				in.read( buff );
				String inDigest = null;

				if( len > 0 )
				{
					inDigest = new String( buff, Charset.forName( "UTF-8" ) );
				}
				// A missing digest fails; otherwise the two strings are compared as UTF-8 bytes
				// with MessageDigest.isEqual.
				if( inDigest == null
					|| !MessageDigest.isEqual( digest.getBytes( Charset.forName( "UTF-8" ) ), inDigest.getBytes( Charset.forName( "UTF-8" ) ) ) )
				{
					throw new RuntimeException( "security error: digest error!" );
				}
			}

			if( ipList.size() == 0 )
				return false;
			return true;
		}
		catch( IOException e )
		{
			e.printStackTrace();
			return false;
		}
	}

	public byte[] serialize()
	{
		// Only an initial capacity for the stream, which grows as logins and the digest are
		// written.
		int size = 1 + 4 + ipList.size() * 12;

		byte[] data = null;

		ByteArrayOutputStream bout;
		try
		{
			bout = new ByteArrayOutputStream( size );

			DataOutputStream out = new DataOutputStream( bout );

			out.writeByte( type );
			out.writeInt( ipList.size() );

			StringBuffer buffer = new StringBuffer();

			for( IpInfo pair : ipList )
			{
				out.writeInt( pair.getIp() );
				out.writeLong( pair.getDate() );
				if( pair.getLogin() != null && pair.getLogin().length() > 0 )
				{
					// length prefix is the byte count, as read back by parse()
					byte[] loginBytes = pair.getLogin().getBytes( Charset.forName( "UTF-8" ) );
					// The length prefix is the UTF-8 byte count, matching what parse reads back.
					out.writeByte( loginBytes.length );
					out.write( loginBytes );
				}
				else
				{
					// A null or empty login is written as a single zero byte, which parse turns
					// back into null.
					out.writeByte( 0 );
				}
				buffer.append( pair.getIp() );
				buffer.append( pair.getDate() );
				buffer.append( pair.getLogin() );
			}

			if( !Utils.isEmptyString( secret ) )
			{
				buffer.append( secret );
				String digest = Utils.getDigest( buffer.toString(), "cp1251" );

				out.writeByte( digest.length() );
				out.write( digest.getBytes( Charset.forName( "UTF-8" ) ) );

			}
			else
			{
				// Without a secret a single zero byte stands for an empty digest length.
				out.write( 0 );
			}

			out.flush();

			data = bout.toByteArray();
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
		// Null when writing failed.
		return data;
	}

	public List<IpInfo> getIpList()
	{
		return ipList;
	}

	public void clear()
	{
		ipList.clear();
		ipMap.clear();
	}

	/**
	 * A second entry with the same address is kept in the list but replaces the earlier one in the
	 * map.
	 */
	public void add( int ip, long date )
	{
		IpInfo pair = new IpInfo( ip, date, null, null );
		ipList.add( pair );
		ipMap.put( pair.getIp(), pair );
	}

	public void add( IpInfo inf )
	{
		// Copies the fields into a new IpInfo; the password is not carried over.
		IpInfo pair = new IpInfo( inf.getIp(), inf.getDate(), inf.getLogin(), inf.getAcctSessionId() );
		ipList.add( pair );
		ipMap.put( pair.getIp(), pair );
	}

	public IpInfo getIpInfo( int ip )
	{
		return ipMap.get( ip );
	}

	public IpInfo getFirstInfo()
	{
		return ipList.size() > 0 ? ipList.get( 0 ) : null;

	}

	/**
	 * Address is printed as the raw int, not in dotted form.
	 */
	public StringBuffer print()
	{
		StringBuffer result = new StringBuffer();

		result.append( "packet start............\n" );
		result.append( "type : " + type + "\n" );
		result.append( "count : " + ipList.size() + "\n" );
		for( IpInfo pair : ipList )
		{
			result.append( "ip : " + pair.getIp() + "\n" );
			result.append( "date : " + pair.getDate() + "\n" );
			result.append( "login : " + pair.getLogin() + "\n" );
		}
		result.append( "packet end............\n" );

		return result;
	}

	public String getSecret()
	{
		return secret;
	}

	public void setSecret( String secret )
	{
		this.secret = secret;
	}

}
