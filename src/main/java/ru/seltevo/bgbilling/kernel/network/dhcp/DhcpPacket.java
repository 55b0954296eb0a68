/*
 * Reads a DHCP packet from a ByteBuffer into public header fields plus a list of coded options,
 * and writes one back out in the same layout. parse fills the header and stores each option
 * through setOption. It also unpacks the agent information option into a separate sub-option list.
 * createResponse builds a reply that carries over the request's identifiers, its agent information
 * and its parameter request list. serialize writes the message type first, orders the remaining
 * options by that request list when one is present, and pads the output to at least 300 bytes. A
 * name-keyed map holds extra typed values that stay with the packet but only appear in toString.
 */
package ru.seltevo.bgbilling.kernel.network.dhcp;

import seltevo.billing.common.IPUtils;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.seltevo.common.Utils;

/**
 * The packet is its own comparator for sorting options in serialize, so the ordering can consult
 * this packet's parameter request list.
 */
public final class DhcpPacket implements Comparator<DhcpOption>
{
	private static final Logger log = Logger.getLogger( DhcpPacket.class );

	public static final byte ZERO = 0;

	/**
	 * Однобайтовая кодировка для преобразования строковых значений опций в байты.
	 */
	public static final Charset CHARSET = Charset.forName( "ISO-8859-1" );

	// op
	public static final byte OP_BOOT_REQUEST = 0x01;
	public static final byte OP_BOOT_RESPONSE = 0x02;

	// flags
	public static short FLAG_BROADCAST = (short)0x8000;

	// op type
	public static final int DHCP_DISCOVER = 1;
	public static final int DHCP_OFFER = 2;
	public static final int DHCP_REQUEST = 3;
	public static final int DHCP_DECLINE = 4;
	public static final int DHCP_ACK = 5;
	public static final int DHCP_NAK = 6;
	public static final int DHCP_RELEASE = 7;
	public static final int DHCP_INFORM = 8;

	/**
	 * Display names indexed by message type value; index 0 is empty so values 1 to 8 map directly,
	 * and toString checks the bounds before indexing.
	 */
	private static String DHCP_MESSAGE_TYPES[] = {
		"",
		"DHCP Discover",
		"DHCP Offer",
		"DHCP Request",
		"DHCP Decline",
		"DHCP ACK",
		"DHCP NAK",
		"DHCP Rlease",
		"DHCP Inform"
	};

	// options
	private static final byte OPTION_END = (byte)0xFF;
	private static final byte OPTION_PADDING = (byte)0x00;

	public static final byte OPTION_SUBNET_MASK = 1; //S
	public static final byte OPTION_TIME_OFFSET = 2; //S
	public static final byte OPTION_ROUTER = 3; //SM
	public static final byte OPTION_TIME_SERVER = 4; //SM
	public static final byte OPTION_NAME_SERVER = 5; //SM
	public static final byte OPTION_DOMAIN_NAME_SERVER = 6; //SM
	public static final byte OPTION_LOG_SERVER = 7; //SM
	public static final byte OPTION_COOKIE_SERVER = 8; //SM
	public static final byte OPTION_LPR_SERVER = 9; //SM
	public static final byte OPTION_HOST_NAME = 12; //M
	public static final byte OPTION_DOMAIN_NAME = 15;
	public static final byte OPTION_REQUESTED_IP_ADDRESS = 50; //M
	public static final byte OPTION_IP_ADDRESS_LEASE_TIME = 51; //S
	private static final byte OPTION_OVERLOAD = 52; //S
	private static final byte OPTION_DHCP_MESSAGE_TYPE = 53; //S
	public static final byte OPTION_SERVER_IDENTIFIER = 54; //M
	public static final byte OPTION_RENEWAL_TIME_VALUE = 58; //S
	public static final byte OPTION_REBINDING_TIME_VALUE = 59; //S
	public static final byte OPTION_PARAMETER_REQUEST_LIST = 55;
	public static final byte OPTION_CLIENT_IDENTIDIER = 61;
	public static final byte OPTION_AGENT_INFORMATION = 82;

	/**
	 * Typed key for optionMap: the type parameter ties getOption and setOption to one value type,
	 * while hashing and equality use only the name, so two keys built with the same name find the
	 * same entry.
	 */
	public static class DhcpPacketOption<T>
	{
		final String name;

		public DhcpPacketOption( String name )
		{
			if( name == null )
				throw new IllegalArgumentException();

			this.name = name;
		}

		@Override
		public int hashCode()
		{
			return name != null ? name.hashCode() : super.hashCode();
		}

		/**
		 * Равны опции с тем же именем, а также строка, совпадающая с именем.
		 */
		@Override
		public boolean equals( Object o )
		{
			if( this == o )
				return true;

			if( o instanceof DhcpPacketOption )
			{
				return name.equals( ((DhcpPacketOption<?>)o).name );
			}
			else if( o instanceof String )
			{
				return name.equals( o );
			}

			return false;
		}
	}

	public byte op;

	public byte htype;

	public byte hlen;

	public byte hops;

	public int xid;

	public short secs;

	public short flags;

	/**
	 * Each of the four address fields holds four bytes; parse reads exactly that many and
	 * serialize writes them unchanged.
	 */
	public byte[] ciaddr = new byte[4];

	public byte[] yiaddr = new byte[4];

	public byte[] siaddr = new byte[4];

	public byte[] giaddr = new byte[4];

	/**
	 * Hardware address trimmed by parse to hlen bytes, at most 16; serialize pads it back to 16
	 * with zeros, so it must never be longer than 16 bytes.
	 */
	public byte[] chaddr;

	public byte[] sname = new byte[64];

	public byte[] file = new byte[128];

	/**
	 * Options in the order they were parsed or set; serialize may reorder this list in place.
	 */
	private List<DhcpOption> options = new ArrayList<>();

	/**
	 * Sub-options of the agent information option, kept apart from options; null when the packet
	 * has none, which is what haveSubOptions reports.
	 */
	private List<DhcpOption> subOptions;

	/**
	 * Taken from option 53 during parse; serialize writes it as the first option, separately from
	 * the options list.
	 */
	public byte messageType;

	/**
	 * Four fixed bytes written after the header by serialize; parse skips the same four bytes
	 * without comparing them.
	 */
	private static final byte[] MAGIC_COOKIE = { 99, -126, 83, 99 };

	private static final int MAGIC_COOKIE_LENGTH = MAGIC_COOKIE.length;

	/**
	 * Zero source for filling the hardware address field up to 16 bytes.
	 */
	private static final byte[] nullChaddr = new byte[16];

	/**
	 * Zero source for padding the serialized packet to 300 bytes; at most 56 are ever needed,
	 * because the shortest output is 244 bytes.
	 */
	private static final byte[] zeroArray = new byte[300];

	/**
	 * The client's requested option codes, copied from the request by createResponse; when set,
	 * serialize sorts options by it.
	 */
	private byte[] parameterRequestListOption;

	/**
	 * Extra typed values keyed by name, created on the first set; serialize ignores them.
	 */
	private Map<DhcpPacketOption<?>, Object> optionMap;

	public DhcpPacket()
	{

	}

	public DhcpPacket( ByteBuffer request )
	{
		parse( request );
	}

	public final DhcpPacket createResponse()
	{
		return new DhcpPacket( this );
	}

	/**
	 * The response shares the request's ciaddr, giaddr and chaddr arrays rather than copying them,
	 * while yiaddr, siaddr, sname and file start as fresh zero arrays and messageType stays 0
	 * until the caller sets it.
	 */
	private DhcpPacket( DhcpPacket request )
	{
		op = OP_BOOT_RESPONSE;

		htype = request.htype;
		hlen = request.hlen;
		hops = request.hops;
		xid = request.xid;

		ciaddr = request.ciaddr;
		giaddr = request.giaddr;
		chaddr = request.chaddr;

		flags = request.flags;

		DhcpOption reqParams = request.getOption( OPTION_PARAMETER_REQUEST_LIST );

		if( reqParams != null )
			parameterRequestListOption = reqParams.value;

		DhcpOption agentInfo = request.getOption( OPTION_AGENT_INFORMATION );

		// Agent information is the only option echoed from the request; its sub-options go into a
		// new list that holds the same DhcpOption objects.
		if( agentInfo != null )
		{
			setOption( agentInfo );
			subOptions = new ArrayList<>( request.subOptions );
		}
	}

	private void parse( ByteBuffer bb )
	{
		// Any exception, such as an underflow on a truncated buffer, is logged, and the packet
		// keeps whatever fields were read up to that point.
		try
		{
			op = bb.get();
			htype = bb.get();
			hlen = bb.get();
			hops = bb.get();
			xid = bb.getInt();
			secs = bb.getShort();
			flags = bb.getShort();
			bb.get( ciaddr );
			bb.get( yiaddr );
			bb.get( siaddr );
			bb.get( giaddr );

			// hlen is a signed byte, so values from 128 up are negative and clamp to 0. For
			// example, hlen 6 reads 6 bytes and skips 10, while hlen 0xFF reads none and skips 16.
			int chaddrLength = Math.max( 0, Math.min( hlen, 16 ) );

			chaddr = new byte[chaddrLength];
			bb.get( chaddr );

			bb.position( bb.position() + 16 - chaddrLength );
			bb.get( sname );
			bb.get( file );

			// Skips the four cookie bytes without checking them against MAGIC_COOKIE.
			bb.position( bb.position() + MAGIC_COOKIE_LENGTH );

			// Padding bytes have no length and the end marker stops the loop. Every other code is
			// followed by an unsigned one-byte length, so a length byte of 0xC8 means 200 bytes.
			while( bb.hasRemaining() )
			{
				byte code = bb.get();

				if( code == OPTION_PADDING )
				{
					continue;
				}
				else if( code == OPTION_END )
				{
					break;
				}

				int len = bb.get() & 0xFF;
				byte[] value = new byte[len];
				bb.get( value );

				// Every option is stored, including the message type and agent information; a
				// repeated code overwrites the earlier value in place.
				setOption( code, value );

				switch( code )
				{
					case OPTION_OVERLOAD:
					{
						log.error( "Found not supported option: " + code );

						break;
					}

					case OPTION_DHCP_MESSAGE_TYPE:
					{
						messageType = value[0];

						break;
					}

					case OPTION_AGENT_INFORMATION:
					{
						readAgentInformation( value, len );

						break;
					}
				}
			}
		}
		catch( Exception e )
		{
			log.error( e.getMessage(), e );
		}
	}

	/**
	 * Splits the agent information value into code, length and value triples, with no padding or
	 * end marker; the new list replaces any earlier sub-options.
	 */
	private void readAgentInformation( byte[] data, int len )
	{
		ByteBuffer bb = ByteBuffer.wrap( data );

		subOptions = new ArrayList<>( 5 );

		while( bb.hasRemaining() )
		{
			byte scode = bb.get();
			int slen = bb.get() & 0xFF;
			byte[] sval = new byte[slen];
			bb.get( sval );

			subOptions.add( new DhcpOption( scode, sval ) );
		}
	}

	/**
	 * True once the sub-option list exists, even if it is empty.
	 */
	public boolean haveSubOptions()
	{
		if( subOptions != null )
			return true;

		return false;
	}

	/**
	 * Writes starting at the buffer's current position, which needs room for at least 300 bytes;
	 * each option value must be at most 255 bytes, since its length is written as a single byte.
	 */
	public void serialize( ByteBuffer bb )
	{
		int pos = bb.position();

		bb.put( op );
		bb.put( htype );
		bb.put( hlen );
		bb.put( hops );
		bb.putInt( xid );
		bb.putShort( secs );
		bb.putShort( flags );
		bb.put( ciaddr );
		bb.put( yiaddr );
		bb.put( siaddr );
		bb.put( giaddr );
		bb.put( chaddr );
		// Fills the rest of the 16-byte hardware address field with zeros.
		bb.put( nullChaddr, 0, 16 - chaddr.length );
		bb.put( sname );
		bb.put( file );

		bb.put( MAGIC_COOKIE );

		bb.put( OPTION_DHCP_MESSAGE_TYPE );
		bb.put( (byte)0x01 ); // 1 octet a message type
		bb.put( messageType );

		// Without a parameter request list, options keep their insertion order; getWeight indexes
		// the list, so sorting only happens when it is non-null.
		if( parameterRequestListOption != null )
			Collections.sort( options, this );

		for( DhcpOption option : options )
		{
			bb.put( option.code );
			bb.put( (byte)option.value.length );
			bb.put( option.value );
		}

		bb.put( OPTION_END );

		// Worked size: a 236-byte header, 4 cookie bytes, 3 message-type bytes and the end byte
		// give 244, so a packet with no other options gets 56 zero bytes; output of 300 bytes or
		// more is not padded.
		int len = bb.position() - pos;

		int pad = 300 - len;

		if( pad > 0 )
		{
			bb.put( zeroArray, 0, pad );

			assert bb.position() - pos == 300;
		}
	}

	/**
	 * Relay agent IP address is set, i.e. the request came through a relay agent.
	 */
	public final boolean isFromRelayAgent()
	{
		for( int i = 0; i < giaddr.length; i++ )
		{
			if( giaddr[i] != 0 )
				return true;
		}

		return false;
	}

	/**
	 * Client IP address; only filled in if client is in BOUND, RENEW or REBINDING state and can respond to ARP requests.
	 */
	public final boolean isClientAddressSet()
	{
		for( int i = 0; i < ciaddr.length; i++ )
		{
			if( ciaddr[i] != 0 )
				return true;
		}

		return false;
	}

	@Override
	public final int compare( DhcpOption o1, DhcpOption o2 )
	{
		// Weights stay within a few thousand, so the subtraction cannot overflow.
		return getWeight( o1 ) - getWeight( o2 );
	}

	/**
	 * Message type, server identifier and the three timing options come first in a fixed order
	 * from -10 to -6. Requested options follow by their index in the request list, then all others
	 * by 1000 plus the signed code, and null comes last. With list {1, 3, 6}, for example, router
	 * weighs 1, domain name 15 weighs 1015, and code 0xC8 weighs 944.
	 */
	private int getWeight( DhcpOption o )
	{
		if( o == null )
			return 10000;

		switch( o.code )
		{
			case OPTION_DHCP_MESSAGE_TYPE:
				return -10;
			case OPTION_SERVER_IDENTIFIER:
				return -9;
			case OPTION_IP_ADDRESS_LEASE_TIME:
				return -8;
			case OPTION_RENEWAL_TIME_VALUE:
				return -7;
			case OPTION_REBINDING_TIME_VALUE:
				return -6;

			default:

				for( int i = 0; i < parameterRequestListOption.length; i++ )
				{
					if( parameterRequestListOption[i] == o.code )
						return i;
				}

				return 1000 + o.code;
		}
	}

	/**
	 * Ignores null. If an option with the same code exists, its value is replaced and it keeps its
	 * place in the order; otherwise the option is appended.
	 */
	public final void setOption( DhcpOption option )
	{
		if( option == null )
			return;

		if( options == null )
			options = new ArrayList<>( 12 );

		DhcpOption op = findOption( options, option.code );

		if( op != null )
		{
			op.value = option.value;

			return;
		}

		options.add( option );
	}

	public final void setOption( byte code, byte[] value )
	{
		setOption( new DhcpOption( code, value ) );
	}

	public final void setOption( byte code, String stringValue )
	{
		// Encodes one byte per character using ISO-8859-1.
		setOption( new DhcpOption( code, stringValue.getBytes( CHARSET ) ) );
	}

	public final DhcpOption getOption( byte code )
	{
		return findOption( options, code );
	}

	/**
	 * Same replace-or-append rule as setOption, applied to the agent information sub-options; the
	 * list is created on first use.
	 */
	public final void setSubOption( DhcpOption option )
	{
		if( option == null )
			return;

		if( subOptions == null )
			subOptions = new ArrayList<>( 12 );

		DhcpOption op = findOption( subOptions, option.code );

		if( op != null )
		{
			op.value = option.value;

			return;
		}

		subOptions.add( option );
	}

	public final void setSubOption( byte code, byte[] value )
	{
		setSubOption( new DhcpOption( code, value ) );
	}

	public final void setSubOption( byte code, String stringValue )
	{
		setSubOption( new DhcpOption( code, stringValue.getBytes( CHARSET ) ) );
	}

	public final DhcpOption getSubOption( byte code )
	{
		return findOption( subOptions, code );
	}

	/**
	 * Linear scan that returns the first option with the given code, or null when the list itself
	 * is null.
	 */
	private DhcpOption findOption( List<DhcpOption> options, byte code )
	{
		if( options == null )
			return null;

		for( DhcpOption option : options )
		{
			if( option.code == code )
				return option;
		}

		return null;
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder( 56 );

		sb.append( "Message type: " );

		if( op == OP_BOOT_REQUEST )
		{
			sb.append( "BOOT_REQUEST" );
		}
		else if( op == OP_BOOT_RESPONSE )
		{
			sb.append( "BOOT_RESPONSE" );
		}

		sb.append( '\n' );

		// The name is shown only when the message type falls within the name table; any other
		// value prints an empty name followed by the number.
		sb.append( "Dhcp message type: " ).append( messageType >= 0 && messageType < DHCP_MESSAGE_TYPES.length ? DHCP_MESSAGE_TYPES[messageType] : "" ).append( '{' ).append( messageType ).append( '}' ).append( '\n' );
		sb.append( "htype: " ).append( htype ).append( ", " );
		sb.append( "hlen: " ).append( hlen ).append( ", " );
		sb.append( "hops: " ).append( hops ).append( '\n' );

		sb.append( "xid: " ).append( xid ).append( ", " );
		sb.append( "secs: " ).append( secs ).append( ", " );
		sb.append( "flags: " ).append( flags ).append( '\n' );

		sb.append( "Client IP: " ).append( IPUtils.convertIpToString( Utils.convertBytesToInt( ciaddr ) ) ).append( '\n' );

		sb.append( "Your IP: " ).append( IPUtils.convertIpToString( Utils.convertBytesToInt( yiaddr ) ) ).append( '\n' );
		sb.append( "Server IP: " ).append( IPUtils.convertIpToString( Utils.convertBytesToInt( siaddr ) ) ).append( '\n' );

		sb.append( "Relay IP: " ).append( IPUtils.convertIpToString( Utils.convertBytesToInt( giaddr ) ) ).append( '\n' );
		sb.append( "Client MAC: " ).append( '{' ).append( Utils.bytesToHexString( chaddr ) ).append( "}\n" );

		for( DhcpOption option : options )
		{
			switch( option.code )
			{
				case OPTION_AGENT_INFORMATION:
				{
					sb.append( "  " );
					sb.append( "Agent information{" ).append( option.code ).append( "}=\n" );

					if( subOptions != null )
					{
						for( DhcpOption subOption : subOptions )
						{
							sb.append( "    sub{" ).append( subOption.code ).append( "}=" ).append( '{' ).append( Utils.bytesToHexString( subOption.value ) ).append("}\n");
						}
					}

					break;
				}

				// The message type was already printed from the messageType field above.
				case OPTION_DHCP_MESSAGE_TYPE:
				{
					break;
				}

				default:
				{
					sb.append( "  " );
					
					switch( option.code )
					{
						case OPTION_HOST_NAME:
						{
							sb.append( "Host name{" + option.code + "}=" ).append( '{' ).append( new String( option.value ) ).append( '}' );

							break;
						}

						case OPTION_DOMAIN_NAME:
						{
							sb.append( "Domain{" + option.code + "}=" ).append( new String( option.value ) );

							break;
						}

						case OPTION_ROUTER:
						{
							sb.append( "Router{" + option.code + "}=" ).append( IPUtils.convertIpToString( Utils.convertBytesToInt( option.value ) ) );

							break;
						}

						case OPTION_SUBNET_MASK:
						{
							sb.append( "Subnet mask{" + option.code + "}=" ).append( IPUtils.convertIpToString( Utils.convertBytesToInt( option.value ) ) );

							break;
						}

						case OPTION_REQUESTED_IP_ADDRESS:
						{
							sb.append( "Requested IP Address{" + option.code + "}=" ).append( IPUtils.convertIpToString( Utils.convertBytesToInt( option.value ) ) );

							break;
						}

						case OPTION_SERVER_IDENTIFIER:
						{
							sb.append( "Server Identifier{" + option.code + "}=" ).append( '{' ).append( Utils.bytesToHexString( option.value ) ).append( '}' );

							break;
						}

						case OPTION_PARAMETER_REQUEST_LIST:
						{
							sb.append( "Parameter request list{" + option.code + "}=" ).append( '{' );

							int size = option.value.length;

							for( int i = 0; i < size; i++ )
							{
								sb.append( option.value[i] ).append( ", " );
							}

							// Drops the trailing comma and space after the last code.
							if( size > 0 )
								sb.setLength( sb.length() - 2 );

							sb.append( '}' );

							break;
						}

						case OPTION_DOMAIN_NAME_SERVER:
						{
							sb.append( "DNS{" + option.code + "}=" ).append( '{' ).append( Utils.bytesToHexString( option.value ) ).append( '}' );

							break;
						}

						case OPTION_IP_ADDRESS_LEASE_TIME:
						{
							sb.append( "IP Address Lease Time{" + option.code + "}=" ).append( Utils.convertBytesToInt( option.value ) );

							break;
						}

						case OPTION_RENEWAL_TIME_VALUE:
						{
							sb.append( "Renewal (T1) Time Value{" + option.code + "}=" ).append( Utils.convertBytesToInt( option.value ) );

							break;
						}

						case OPTION_REBINDING_TIME_VALUE:
						{
							sb.append( "Rebinding (T2) Time Value{" + option.code + "}=" ).append( Utils.convertBytesToInt( option.value ) );

							break;
						}

						default:
						{
							
							sb.append('{').append( option.code ).append('}').append('=').append( '{' ).append( Utils.bytesToHexString( option.value ) ).append( '}' );
						}
					}

					sb.append( '\n' );
				}
			}
		}

		if( optionMap != null && optionMap.size() > 0 )
		{
			sb.append( "Common options: {" );

			for( Map.Entry<DhcpPacketOption<?>, Object> e : optionMap.entrySet() )
			{
				Object value = e.getValue();

				sb.append( e.getKey().name );

				if( value instanceof byte[] )
				{
					sb.append( "={" ).append( Utils.bytesToString( (byte[])value, false, null ) ).append( '}' );
				}
				else if( value instanceof ByteBuffer )
				{
					// mark and reset restore the buffer's position after its remaining bytes are
					// copied, so printing does not consume the stored value.
					ByteBuffer bb = (ByteBuffer)value;

					bb.mark();

					byte[] result = new byte[bb.remaining()];

					bb.get( result );

					bb.reset();

					sb.append( "={" ).append( Utils.bytesToString( result, false, null ) ).append( '}' );
				}
				else
				{
					sb.append( '=' ).append( value );
				}

				sb.append( ", " );
			}

			// Removes the separator after the last entry; the map holds at least one entry here.
			sb.setLength( sb.length() - 2 );
			sb.append( '}' );
		}

		return sb.toString();
	}

	/**
	 * Returns null when no map exists or the name has no entry.
	 */
	@SuppressWarnings("unchecked")
	public <O> O getOption( DhcpPacketOption<O> option )
	{
		return optionMap == null ? null : (O)optionMap.get( option );
	}

	/**
	 * Falls back to the given default when the map is missing or holds null for the name.
	 */
	@SuppressWarnings("unchecked")
	public <O> O getOption( DhcpPacketOption<O> option, O value )
	{
		if( optionMap == null )
			return value;

		O result = (O)optionMap.get( option );

		if( result != null )
			return result;

		return value;
	}

	public <O> void setOption( DhcpPacketOption<O> option, O value )
	{
		if( optionMap == null )
			optionMap = new HashMap<>( 8 );

		optionMap.put( option, value );
	}
}
