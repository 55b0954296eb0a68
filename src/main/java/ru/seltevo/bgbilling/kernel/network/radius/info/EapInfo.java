/*
 * Decodes and encodes an EAP message carried in RADIUS attributes. For Request and Response codes,
 * the five-byte header (code, identifier, 16-bit length, type) is split from the payload. read
 * also joins a message spread over consecutive 0x4f attributes into one buffer before building the
 * EAPMessage. Other codes keep only code and identifier.
 */
package ru.seltevo.bgbilling.kernel.network.radius.info;

import java.nio.ByteBuffer;
import java.util.List;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.kernel.network.radius.RadiusAttribute;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusAttributeInfo;
import ru.seltevo.bgbilling.kernel.network.radius.eap.EAPMessage;
import ru.seltevo.bgbilling.kernel.network.tlv.Tlv;
import ru.seltevo.common.Utils;

public class EapInfo extends RadiusAttributeInfo<EAPMessage>
{
	public EapInfo( final int vendor, final int code, final String name, final Element attr, final List<RadiusAttributeInfo<?>> children )
	{
		super( vendor, code, name, 1, attr, children );
		fragmented = true;
	}

	@Override
	public RadiusAttribute<?> read( final ByteBuffer bb, final RadiusAttributeHeader header )
	{
		byte code, identifier;
		int eapLength;
		byte type;

		final int[] tag = new int[1];
		ByteBuffer data = sliceData( bb, header.length );
		final ByteBuffer dataWithoutTag = tagUnwrap( data, header );

		code = dataWithoutTag.get( 0 );
		identifier = dataWithoutTag.get( 1 );
		final ByteBuffer allData;
		final ByteBuffer eapData;
		if( code == EAPMessage.CODE_REQUEST || code == EAPMessage.CODE_RESPONSE )
		{
			// The EAP length counts the whole message. When it exceeds this attribute's length,
			// the rest must come from the attributes that follow.
			eapLength = dataWithoutTag.getShort( 2 ) & 0xffff;
			type = dataWithoutTag.get( 4 );

			if( eapLength > header.length )
			{
				allData = ByteBuffer.allocate( eapLength );
				allData.put( dataWithoutTag );

				// collect the following EAP-Message fragments
				for( int position = bb.position(); position < bb.limit(); position = bb.position() )
				{
					final int raType = bb.get( position ) & 0xff;
					if( raType != 0x4f )
					{
						break;
					}
					bb.position( position + 1 );
					header.length = bb.get() & 0xff;
					data = sliceData( bb, header.length );
					allData.put( data );
				}

				// The fragments must fill the buffer exactly: too few bytes throw here, and too
				// many overflow inside put.
				if( allData.position() != allData.capacity() )
				{
					throw new IllegalArgumentException();
				}
			}
			else
			{
				allData = dataWithoutTag;
			}

			// Bytes after the five-byte header become the payload slice. clear then resets
			// position to 0 and limit to capacity, so the attribute keeps the whole message.
			allData.position( 5 );
			eapData = allData.slice();

			allData.clear();
		}
		else
		{
			allData = dataWithoutTag;
			type = 0;
			eapData = null;
		}
		return new RadiusAttribute<EAPMessage>( this, tag[0], allData, new EAPMessage( code, identifier, type, eapData ) );
	}

	@Override
	public EAPMessage unwrapValue( final ByteBuffer dataWithoutTag )
	{
		byte code, identifier;
		byte type;

		code = dataWithoutTag.get( 0 );
		identifier = dataWithoutTag.get( 1 );
		final ByteBuffer eapData;

		if( code == EAPMessage.CODE_REQUEST || code == EAPMessage.CODE_RESPONSE )
		{
			type = dataWithoutTag.get( 4 );
			dataWithoutTag.position( 5 );
			eapData = dataWithoutTag.slice();

			dataWithoutTag.clear();
		}
		else
		{
			type = 0;
			eapData = null;
		}

		return new EAPMessage( code, identifier, type, eapData );
	}

	@Override
	public ByteBuffer wrapValue( final EAPMessage value )
	{
		final ByteBuffer data;
		if( value.code == EAPMessage.CODE_REQUEST || value.code == EAPMessage.CODE_RESPONSE )
		{
			// The length field counts header plus payload: 10 payload bytes give a 15-byte buffer
			// whose length field is 15. The payload is sized by capacity, so it must sit at
			// position 0 with its full limit.
			final int eapLength = value.getData().capacity();
			data = ByteBuffer.allocate( eapLength + 5 );
			data.put( value.code );
			data.put( value.identifier );
			data.putShort( (short)( ( eapLength + 5 ) & 0xffff ) );
			data.put( value.type );
			data.put( value.getData() );
		}
		else
		{
			data = ByteBuffer.allocate( 5 );
			data.put( value.code );
			data.put( value.identifier );
			data.putShort( (short)5 );
			data.put( value.type );
		}
		// Resets position to 0 so callers read the encoded message from the start.
		data.clear();
		return data;
	}

	@Override
	public String valueToString( final Tlv<?, EAPMessage> attribute )
	{
		return new StringBuilder( "{" ).append( Utils.bytesToString( attribute.getDataAsByteArray() ) ).append( "}" ).toString();
	}
}
