/*
 * Models one RADIUS packet: a code, an identifier, the authenticators, and attributes held in
 * standard and per-vendor maps inherited from RadiusAttributeSet, plus a name-keyed option map for
 * per-packet values. parse reads a packet from a buffer. createResponse builds the matching reply,
 * copying State and Proxy-State and adding an empty Message-Authenticator placeholder when the
 * request had one. write serializes the header and attributes, then fills in three things in
 * order: the length, the HMAC-MD5 Message-Authenticator, and the MD5 authenticator. The order
 * matters because each hash covers the bytes written before it.
 */
package ru.seltevo.bgbilling.kernel.network.radius;

import seltevo.billing.server.radius.RadiusVendorAttribute;

import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.server.util.Trace;
import ru.seltevo.bgbilling.server.util.TraceImpl;
import ru.seltevo.common.Utils;

/**
 * Radius проток RFC 2865
 */
public class RadiusPacket
	extends RadiusAttributeSet
{
	private static final Logger log = Logger.getLogger( RadiusPacket.class );

	public static final byte ACCESS_REQUEST = 1;
	public static final byte ACCESS_ACCEPT = 2;
	public static final byte ACCESS_REJECT = 3;
	public static final byte ACCOUNTING_REQUEST = 4;
	public static final byte ACCOUNTING_RESPONSE = 5;
	public static final byte ACCOUNTING_STATUS = 6;
	public static final byte PASSWORD_REQUEST = 7;
	public static final byte PASSWORD_ACCEPT = 8;
	public static final byte PASSWORD_REJECT = 9;
	public static final byte ACCOUNTING_MESSAGE = 10;
	public static final byte ACCESS_CHALLENGE = 11;
	public static final byte STATUS_SERVER = 12;
	public static final byte STATUS_CLIENT = 13;
	public static final byte DISCONNECT_REQUEST = 40;
	public static final byte DISCONNECT_ACK = 41;
	public static final byte DISCONNECT_NAK = 42;
	public static final byte CoA_REQUEST = 43;
	public static final byte CoA_ACK = 44;
	public static final byte CoA_NAK = 45;

	/**
	 * Sized 46 so that the highest code, CoA_NAK = 45, is a valid index; slots for unlisted codes
	 * stay null, and toString prints "null" for them.
	 */
	private static final String[] CODE_STRING = new String[46];
	static
	{
		CODE_STRING[ ACCESS_REQUEST] = "Access-Request";
		CODE_STRING[ ACCESS_ACCEPT] = "Access-Accept";
		CODE_STRING[ ACCESS_REJECT] = "Access-Reject";
		CODE_STRING[ ACCOUNTING_REQUEST] = "Accounting-Request";
		CODE_STRING[ ACCOUNTING_RESPONSE] = "Accounting-Response";
		CODE_STRING[ ACCOUNTING_STATUS] = "Accounting-Status";
		CODE_STRING[ PASSWORD_REQUEST] = "Password-Request";
		CODE_STRING[ PASSWORD_ACCEPT] = "Password-Accept";
		CODE_STRING[ PASSWORD_REJECT] = "Password-Reject";
		CODE_STRING[ ACCOUNTING_MESSAGE] = "Accounting-Message";
		CODE_STRING[ ACCESS_CHALLENGE] = "Access-Challenge";
		CODE_STRING[ STATUS_SERVER] = "Status-Server";
		CODE_STRING[ STATUS_CLIENT] = "Status-Client";
		CODE_STRING[ DISCONNECT_REQUEST] = "Disconnect-Request";
		CODE_STRING[ DISCONNECT_ACK] = "Disconnect-ACK";
		CODE_STRING[ DISCONNECT_NAK] = "Disconnect-NAK";
		CODE_STRING[ CoA_REQUEST] = "CoA-Request";
		CODE_STRING[ CoA_ACK] = "CoA-ACK";
		CODE_STRING[ CoA_NAK] = "CoA-NAK";
	}

	private byte code;
	public final byte identifier;
	/**
	 * Authenticator of the request this packet answers; createResponse sets it, while parsed
	 * packets and packets from the public constructor keep null; write copies it into the header
	 * for reply codes.
	 */
	protected final byte requestAuthenticator[];
	/**
	 * Holds 16 random bytes for new packets or the header bytes for parsed ones; for every code
	 * except Access-Request, write replaces it with the computed MD5.
	 */
	protected byte authenticator[];
	/**
	 * Raw data of attribute 80 as parsed; createResponse passes the request's value on to the
	 * reply.
	 */
	protected final byte[] messageAuthenticator;

	/**
	 * toString subtracts this from the current time to report processing time.
	 */
	private long createTime = System.currentTimeMillis();
	/**
	 * Copied by createResponse from the request's Acct-Status-Type; -1 means the request had none.
	 */
	private int requestAcctStatusType = -1;

	private TraceImpl trace;

	/**
	 * Vendor id used by getVendorStringAttribute and getVendorIntAttribute; -1 by default, and
	 * carried into responses, clones and fromPacket.
	 */
	int vendorCode = -1;

	/**
	 * Stores the given arrays and option map by reference, without copying.
	 */
	protected RadiusPacket(byte code, byte identifier, byte[] requestAuthenticator, byte[] authenticator, byte[] messageAuthenticator, Map<Integer, List<RadiusAttribute<?>>> standartAttributes,
			Map<Integer, Map<Integer, List<RadiusAttribute<?>>>> vendorAttributes, Map<String, Object> optionMap)
	{
		super( standartAttributes, vendorAttributes );
		this.code = code;
		this.identifier = identifier;
		this.requestAuthenticator = requestAuthenticator;
		this.authenticator = authenticator;
		this.messageAuthenticator = messageAuthenticator;
		this.optionMap = optionMap;
	}

	/**
	 * Starts with empty attribute maps, no request authenticator and 16 fresh SecureRandom bytes,
	 * which an Access-Request sends unchanged.
	 */
	public RadiusPacket(byte code, byte identifier)
	{
		super( new HashMap<Integer, List<RadiusAttribute<?>>>(), new HashMap<Integer, Map<Integer, List<RadiusAttribute<?>>>>() );
		this.code = code;
		this.identifier = identifier;
		this.requestAuthenticator = null;
		this.authenticator = new byte[16];
		random.nextBytes( this.authenticator );
		this.messageAuthenticator = null;

		optionMap = new HashMap<String, Object>( 8 );
	}

	public byte getCode()
	{
		return code;
	}

	public void setCode( byte code )
	{
		this.code = code;
	}

	/**
	 * Only these four codes count, so Status-Server and Password-Request return false.
	 */
	public boolean isRequest()
	{
		switch( code )
		{
			case ACCESS_REQUEST:
			case ACCOUNTING_REQUEST:
			case CoA_REQUEST:
			case DISCONNECT_REQUEST:
				return true;
		}
		return false;
	}

	/**
	 * Expects the packet to start at position 0 of bb, because the length and hashes are computed
	 * over bytes 0 up to the end of the attributes; on return, the position and limit both sit at
	 * the end of the packet.
	 */
	public void write( ByteBuffer bb, byte[] key )
		throws InvalidKeyException, NoSuchAlgorithmException
	{
		byte[] authenticator = this.authenticator;

		bb.put( code );
		bb.put( identifier );
		// Placeholder for the length, patched once all attributes are written.
		bb.putShort( (short)0 );

		// запись аутентификатора
		switch( code )
		{
			// Access-Request sends its random authenticator; the other request codes send 16 zero
			// bytes that the MD5 step below overwrites; replies send the request's authenticator,
			// so the response hash covers it.
			case ACCESS_REQUEST:
			{
				bb.put( authenticator );
				break;
			}
			case ACCOUNTING_REQUEST:
			case DISCONNECT_REQUEST:
			case CoA_REQUEST:
			{
				bb.put( empty16 );
				break;
			}
			default:
			{
				bb.put( requestAuthenticator );
				break;
			}
		}

		// запись атрибутов
		RadiusAttribute<?> messageAuthenticator = null;
		// Standard attributes are written in map iteration order; the Message-Authenticator is
		// remembered because its bufferPosition gives the offset of its header inside the packet.
		for( List<RadiusAttribute<?>> list : standartAttributes.values() )
		{
			for( RadiusAttribute<?> ra : list )
			{
				ra.write( bb );
				if( ra.info.type == RadiusDictionary.Message_Authenticator )
				{
					assert( messageAuthenticator == null );
					messageAuthenticator = ra;
				}
			}
		}
		// Vendor attributes always follow all standard ones and are not scanned for a
		// Message-Authenticator.
		for( Map<Integer, List<RadiusAttribute<?>>> map : vendorAttributes.values() )
		{
			for( List<RadiusAttribute<?>> list : map.values() )
			{
				for( RadiusAttribute<?> ra : list )
				{
					ra.write( bb );
				}
			}
		}

		int position = bb.position();

		// Limit and position are set so that the slice views exactly bytes 0 to the end of the
		// packet; the original position is then restored for the caller.
		bb.limit( bb.position() );
		bb.position( 0 );

		ByteBuffer data = bb.slice();

		bb.position( position );

		// For example, a 20-byte header plus one 6-byte attribute gives 26, stored big-endian at
		// offsets 2–3.
		short packetLength = (short)data.limit();

		data.position( 2 );
		data.putShort( packetLength );

		// The HMAC-MD5 runs over the whole packet while the attribute still holds its 16 zero
		// bytes, then is written just past the attribute's 2-byte type and length; it must come
		// before the MD5 step, which hashes these bytes.
		if( messageAuthenticator != null )
		{
			data.rewind();

			byte[] hmac = RadiusUtils.getHmacMD5( key, data );
			data.position( messageAuthenticator.bufferPosition + 2 );
			data.put( hmac );
		}

		// подсчет аутентификатора ответа/запроса
		switch( code )
		{
			// An Access-Request keeps its random authenticator; every other code hashes the full
			// packet followed by the secret key, writes the digest over bytes 4–19, and keeps it
			// for getAuthenticator.
			case ACCESS_REQUEST:
				break;
			default:
			{
				data.rewind();

				MessageDigest md5 = MessageDigest.getInstance( "MD5" );
				md5.update( data );
				md5.update( key );
				authenticator = md5.digest();
				data.position( 4 );
				data.put( authenticator );

				this.authenticator = authenticator;
				break;
			}
		}
	}

	private static final Random random;
	static final byte[] empty16;

	static
	{
		random = new SecureRandom();
		empty16 = new byte[16];
	}

	/**
	 * Parses without moving the buffer's position past the packet.
	 */
	public static RadiusPacket parse( ByteBuffer bb )
		throws BGException
	{
		return parse( bb, false );
	}

	/**
	 * Marks the start of the packet, so any mark the caller set is replaced. The position is
	 * always reset to that start, and with move it then advances by the header length. A parse
	 * exception is logged with a hex dump of length bytes and rethrown as BGException; a false
	 * result from parseAttributes yields null.
	 */
	@SuppressWarnings("unchecked")
	public static RadiusPacket parse( ByteBuffer bb, boolean move )
		throws BGException
	{
		bb.mark();

		byte packetType = bb.get();
		byte packetId = bb.get();
		int length = bb.getShort();

		byte[] authenticator = new byte[16];
		bb.get( authenticator );

		Map<Integer, List<RadiusAttribute<?>>> standartAttributes = new HashMap<Integer, List<RadiusAttribute<?>>>();
		Map<Integer, Map<Integer, List<RadiusAttribute<?>>>> vendorAttributes = new HashMap<Integer, Map<Integer, List<RadiusAttribute<?>>>>();

		boolean ok = false;
		try
		{
			ok = RadiusDictionary.parseAttributes( bb, length, standartAttributes, vendorAttributes );
		}
		catch( Exception e )
		{
			// восстановление позиции
			bb.reset();

			log.error( "Error RADIUS packet: " + Utils.bytesToHexString( Utils.byteBufferAsArray( bb, length ) ) );
			throw new BGException( e );
		}

		// восстановление позиции
		bb.reset();

		// был ли атрибут в пакете
		byte[] messageAuthenticator;
		// Only the first attribute of type 80 supplies the stored value.
		List<RadiusAttribute<?>> mas = standartAttributes.get( 80 );
		if( mas != null )
		{
			RadiusAttribute<?> ma = mas.get(0);
			messageAuthenticator = ma.getDataAsByteArray();
		}
		else
		{
			messageAuthenticator = null;
		}

		// если необходимо продвинуть позицию
		if( move )
		{
			// Clamped to the limit: for example, start 0, length 120 and limit 100 leave the
			// position at 100.
			bb.position( Math.min( bb.position() + length, bb.limit() ) );
		}

		if( !ok )
		{
			// пакет не был до конца прочитан
			return null;
		}

		return new RadiusPacket( packetType, packetId, null, authenticator, messageAuthenticator, standartAttributes, vendorAttributes, new HashMap<String, Object>( 8 ) );
	}

	/**
	 * Maps each request to a default reply code: Access-Request gets Access-Reject, which callers
	 * can change with setCode. Any other code throws IllegalArgumentException. The reply's request
	 * authenticator is this packet's authenticator, and its own stays null until write.
	 */
	public RadiusPacket createResponse()
	{
		byte packetType;
		switch( code )
		{
			case ACCESS_REQUEST:
				packetType = ACCESS_REJECT;
				break;
			case ACCOUNTING_REQUEST:
				packetType = ACCOUNTING_RESPONSE;
				break;
			case PASSWORD_REQUEST:
				packetType = PASSWORD_REJECT;
				break;
			default:
				throw new IllegalArgumentException( "Request code=" + code );
		}

		Map<Integer, List<RadiusAttribute<?>>> standartAttributes = new HashMap<Integer, List<RadiusAttribute<?>>>();
		Map<Integer, Map<Integer, List<RadiusAttribute<?>>>> vendorAttributes = new HashMap<Integer, Map<Integer, List<RadiusAttribute<?>>>>();
		RadiusPacket response = new RadiusPacket( packetType, identifier, authenticator, null, this.messageAuthenticator, standartAttributes, vendorAttributes, new HashMap<String, Object>( 8 ) );

		// установка параметров для подсчета времени выполнения
		response.requestAcctStatusType = getIntAttribute( -1, RadiusDictionary.Acct_Status_Type, -1 );

		// перенос атрибута State
		RadiusAttribute<?> state = getAttribute( -1, RadiusDictionary.State );
		if( state != null )
		{
			// The attribute is cloned so that later edits to the reply do not touch the request.
			response.setAttribute( state.clone() );
		}

		// перенос атрибута для radius проксирования
		RadiusAttribute<?> proxy = getAttribute( -1, RadiusDictionary.Proxy_State );
		if( proxy != null )
		{
			response.setAttribute( proxy.clone() );
		}

		// если в запросе был Message-Authenticator, в ответ добавляется пустой, заполняемый при записи
		RadiusAttribute<?> messageAuthenticator = getAttribute( -1, RadiusDictionary.Message_Authenticator );
		if( messageAuthenticator != null )
		{
			// 16 zero bytes that write overwrites with the HMAC.
			response.setAttribute( new RadiusAttribute<>( -1, RadiusDictionary.Message_Authenticator, 0, ByteBuffer.wrap( new byte[16] ) ) );
		}

		response.vendorCode = vendorCode;
		return response;
	}

	/**
	 * Typed key for the option map: equality uses only the name, and an option also equals a
	 * String with the same name, so typed and String accessors share entries.
	 */
	public static class RadiusPacketOption<O>
	{
		final String name;

		public RadiusPacketOption( String name )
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

		@Override
		public boolean equals(Object o)
		{
			if( this == o )
				return true;

			if( o instanceof RadiusPacketOption )
				return name.equals( ( (RadiusPacketOption)o ).name );
			else if( o instanceof String )
				return name.equals( o );

			return false;
		}

		@Override
		public String toString()
		{
			return name;
		}
	}

	/**
	 * Keyed by option name; clone copies it shallowly, and fromPacket replaces its contents.
	 */
	private final Map<String, Object> optionMap;

	/**
	 * The cast is unchecked, so a value of another type stored under the same name fails only
	 * where the caller uses it.
	 */
	@SuppressWarnings("unchecked")
	public <O> O getOption( RadiusPacketOption<O> option )
	{
		return (O)optionMap.get( option.name );
	}

	/**
	 * Returns the default when the name is missing or is mapped to null.
	 */
	@SuppressWarnings("unchecked")
	public <O> O getOption( RadiusPacketOption<O> option, O value )
	{
		O result = (O)optionMap.get( option.name );
		if( result != null )
			return result;

		return value;
	}

	public <O> void setOption( RadiusPacketOption<O> option, O value )
	{
		optionMap.put( option.name, value );
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder( 50 );
		sb.append( "Packet type: " ).append( CODE_STRING[code] ).append( "\n" );
		sb.append( "Identifier: " ).append( Utils.unsignedByteToInt( identifier ) ).append( "\n" );
		sb.append( "Authenticator: " ).append( "{" ).append( Utils.bytesToString( authenticator ) ).append( "}\n" );

		sb.append( "Attributes:\n" );

		toString( standartAttributes.entrySet(), sb );

		for( Map<Integer, List<RadiusAttribute<?>>> map : vendorAttributes.values() )
		{
			toString( map.entrySet(), sb );
		}

		// Elapsed time is measured from when this packet was built.
		switch( code )
		{
			case ACCESS_ACCEPT:
			case ACCESS_REJECT:
			{
				sb.append( "\nProcess time auth: " );
				sb.append( System.currentTimeMillis() - createTime );
				sb.append( "\n" );
				break;
			}
			case ACCOUNTING_RESPONSE:
			{
				if( requestAcctStatusType != -1 )
				{
					int statusType = requestAcctStatusType;

					long processTime = System.currentTimeMillis() - createTime;

					// 1, 2 and 3 get the Start, Stop and Interim-Update labels; any other value
					// appends the time without a label.
					switch( statusType )
					{
						case 1:
							sb.append( "\nProcess time start: " );
							break;
						case 2:
							sb.append( "\nProcess time stop: " );
							break;
						case 3:
							sb.append( "\nProcess time update: " );
							break;
					}

					sb.append( processTime );
					sb.append( "\n" );
				}
				break;
			}
		}

		if( optionMap != null && optionMap.size() > 0 )
		{
			sb.append( "Common options: {" );

			for( Map.Entry<String, Object> e : optionMap.entrySet() )
			{
				Object value = e.getValue();

				sb.append( e.getKey() );

				if( value instanceof byte[] )
					sb.append( "={" ).append( Utils.bytesToString( (byte[])value, false, null ) ).append( '}' );
				else if( value instanceof ByteBuffer )
				{
					ByteBuffer bb = (ByteBuffer)value;
					// Mark and reset leave the stored buffer's position unchanged, though they
					// replace its mark; the bytes are read from the position to the limit.
					bb.mark();
					byte[] result = new byte[bb.remaining()];
					bb.get( result );
					bb.reset();

					sb.append( "={" ).append( Utils.bytesToString( result, false, null ) ).append( '}' );
				}
				else
					sb.append( '=' ).append( value );
				sb.append( ", " );
			}

			// Drops the trailing ", " left by the last entry.
			sb.setLength( sb.length() - 2 );

			sb.append( '}' );
		}

		if( trace != null )
		{
			sb.append( "Trace:\n" ).append( trace.getReport() );
		}

		return sb.toString();
	}

	/**
	 * Copies the code, vendor code, options and attribute maps, sharing the same attribute lists;
	 * the identifier and authenticators stay as they were.
	 */
	public void fromPacket( RadiusPacket lastResponsePacket )
	{
		this.code = lastResponsePacket.code;
		this.vendorCode = lastResponsePacket.vendorCode;

		this.optionMap.clear();
		this.optionMap.putAll( lastResponsePacket.optionMap );

		this.standartAttributes.clear();
		this.standartAttributes.putAll( lastResponsePacket.standartAttributes );
		this.vendorAttributes.clear();
		this.vendorAttributes.putAll( lastResponsePacket.vendorAttributes );
	}

	/**
	 * Created on first call; toString prints the trace only after it exists.
	 */
	public Trace getTrace()
	{
		if( this.trace == null )
		{
			this.trace = new TraceImpl();
		}

		return trace;
	}

	@Override
	public RadiusPacket clone()
	{
		// The attribute maps are new, and attributes come back through addAttributes; the
		// authenticator arrays are shared by reference.
		RadiusPacket result = new RadiusPacket( code, identifier, requestAuthenticator, authenticator, messageAuthenticator, new HashMap<Integer, List<RadiusAttribute<?>>>(),
				new HashMap<Integer, Map<Integer, List<RadiusAttribute<?>>>>(), new HashMap<String, Object>( optionMap ) );
		result.vendorCode = this.vendorCode;
		result.addAttributes( this );

		return result;
	}

	/*
	 * Обертка для старого кода
	 */

	@Deprecated
	public Object getOption( String option )
	{
		return optionMap.get( option );
	}

	@Deprecated
	public void setOption( String option, Object value )
	{
		optionMap.put( option, value );
	}

	@Deprecated
	public void setFlag( int flag )
	{
		optionMap.put( "call.type", flag );
	}

	@Deprecated
	public int getFlag()
	{
		// Throws ClassCastException if a non-Integer was stored under "call.type" through
		// setOption(String, Object); an absent flag reads as 0.
		Integer result = (Integer)optionMap.get( "call.type" );
		return result != null ? result.intValue() : 0;
	}

	@Deprecated
	public void setPacketType( byte value )
	{
		setCode( value );
	}

	@Deprecated
	public void addAttribute( seltevo.billing.server.radius.RadiusAttribute ra )
	{
		// The legacy attribute becomes a standard one, vendor -1, built from its code and byte
		// value.
		addAttribute( RadiusAttribute.newInstance( -1, ra.getAttrCode(), ByteBuffer.wrap( ra.getByteValue() ) ) );
	}

	@Deprecated
	public void setVendorAttribute( RadiusVendorAttribute rva )
	{
		// Goes through setAttribute, unlike addVendorAttribute below, which uses addAttribute.
		setAttribute( RadiusAttribute.newInstance( rva.getVendorCode(), rva.getAttrCode(), ByteBuffer.wrap( rva.getByteValue() ) ) );
	}

	@Deprecated
	public void addVendorAttribute( RadiusVendorAttribute rva )
	{
		addAttribute( RadiusAttribute.newInstance( rva.getVendorCode(), rva.getAttrCode(), ByteBuffer.wrap( rva.getByteValue() ) ) );
	}

	@Deprecated
	public void addVendorAttributes( List<RadiusVendorAttribute> attrs )
	{
		for( RadiusVendorAttribute rva : attrs )
		{
			addVendorAttribute( rva );
		}
	}

	@Deprecated
	public void addAttributes( List<seltevo.billing.server.radius.RadiusAttribute> attrs )
	{
		for( seltevo.billing.server.radius.RadiusAttribute ra : attrs )
		{
			addAttribute( ra );
		}
	}

	@Deprecated
	public void setStringAttribute( int code, String value )
	{
		// Vendor -1 here and in the setters below selects the standard attribute map.
		setAttribute( new RadiusAttribute.RadiusAttributeString( -1, code, value ) );
	}

	@Deprecated
	public void setIntAttribute( int code, int value )
	{
		setAttribute( new RadiusAttribute.RadiusAttributeInteger( -1, code, value ) );
	}

	@Deprecated
	public void setByteAttribute( int code, byte[] value )
	{
		setAttribute( new RadiusAttribute<>( -1, code, 0, ByteBuffer.wrap( value ) ) );
	}

	@Deprecated
	public byte[] getByteAttribute( int code )
	{
		return getByteAttribute( -1, code, null );
	}

	@Deprecated
	public String getStringAttribute( int code )
	{
		return getStringAttribute( -1, code, null );
	}

	@Deprecated
	public int getIntAttribute( int code )
	{
		return getIntAttribute( -1, code, 0 );
	}

	@Deprecated
	public String getVendorStringAttribute( int code )
	{
		// Uses the packet's vendorCode field; with its default of -1 this reads a standard
		// attribute.
		return getStringAttribute( vendorCode, code, null );
	}

	@Deprecated
	public int getVendorIntAttribute( int code )
	{
		return getIntAttribute( vendorCode, code, 0 );
	}

	@Deprecated
	public List<RadiusAttribute<?>> getVendorAttributes( int vendor, int code )
	{
		return getAttributes( vendor, code );
	}

	@Deprecated
	public List<RadiusAttribute<?>> getVendorAttributes( int vendor )
	{
		Map<Integer, List<RadiusAttribute<?>>> attributes;

		// A negative vendor selects the standard attributes; an unknown vendor gives an empty
		// list; otherwise all codes are flattened into one list.
		if( vendor < 0 )
			attributes = standartAttributes;
		else
			attributes = vendorAttributes.get( vendor );

		List<RadiusAttribute<?>> result = new ArrayList<>();
		if( attributes == null )
			return result;
		for( List<RadiusAttribute<?>> l : attributes.values() )
		{
			result.addAll( l );
		}

		return result;
	}

	@Deprecated
	public int getPacketType()
	{
		return code;
	}

	@Deprecated
	public byte getPacketId()
	{
		return identifier;
	}

	@Deprecated
	public byte[] getAuthenticatorBytes()
	{
		return authenticator;
	}

	/**
	 * For a reply from createResponse this is null until write has computed the MD5.
	 */
	public byte[] getAuthenticator()
	{
		return authenticator;
	}
}
