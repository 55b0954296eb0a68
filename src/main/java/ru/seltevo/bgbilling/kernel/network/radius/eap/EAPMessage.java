/*
 * Holds one EAP packet (code, identifier, type and type data) and converts it to and from RADIUS
 * EAP-Message attributes and raw bytes. newEAPMessage joins the packet's EAP-Message attributes,
 * in order, into one data buffer, and toRadiusAttributes splits the packet back into attributes of
 * at most 253 bytes. The toByteBuffer and toByteArray pairs write the full header, while the
 * PEAPv0 forms write only type and data. Data is kept only for Request and Response codes. The
 * writers clear the shared data buffer first, so they copy it from offset 0 whatever position an
 * earlier reader left.
 */
package ru.seltevo.bgbilling.kernel.network.radius.eap;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.kernel.network.radius.RadiusAttribute;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusDictionary;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusPacket;

public class EAPMessage
{

    // Код
    public static final int EAP_HEADER_LENGTH = 5;

    public static final byte CODE_REQUEST = 1;

    public static final byte CODE_RESPONSE = 2;

    public static final byte CODE_SUCCESS = 3;

    public static final byte CODE_FAILURE = 4;

    // Тип
    public static final byte TYPE_IDENTITY = 1;

    public static final byte TYPE_NOTIFICATION = 2;

    public static final byte TYPE_NAK = 3;

    public static final byte TYPE_MD5CHALLENGE = 4;

    public static final byte TYPE_ONETYPEPASSWORD = 5;

    public static final byte TYPE_GENERICTOKENCARD = 6;

    public static final byte TYPE_RSA_PUBLIC_KEY_AUTH = 9;

    public static final byte TYPE_EAP_TLS = 13;

    public static final byte TYPE_EAP_LEAP = 17;

    public static final byte TYPE_SRP_SHA1 = 19;

    public static final byte TYPE_SRP_SHA2 = 20;

    public static final byte TYPE_EAP_TTLS = 21; // The type field for EAP TTLS is 21.

    public static final byte TYPE_PEAP = 25; // The type field for PEAP is 25.

    public static final byte TYPE_EAP_MSCHAP_V2 = 26;

    public static final byte TYPE_EAP_TLV = 33; // [Type-Length-Value]

    public final byte code;

    public final byte identifier;

    public final byte type;

    private final ByteBuffer data;

    /**
     * 253 is the largest value a RADIUS attribute can carry: 255 minus its type and length bytes.
     */
    private static final int EAP_ATTRIBUTE_LENGHT = 253;

    public EAPMessage( byte code, byte identifier, byte type, ByteBuffer data )
    {

        this.code = code;
        this.identifier = identifier;
        this.type = type;
        this.data = data;
    }

    /**
     * clear resets the shared buffer's position and limit; the read-only view then gives the
     * caller its own position over all the data without letting it change the bytes.
     */
    public ByteBuffer getData()
    {
        data.clear();
        return data.asReadOnlyBuffer();
    }

    public static EAPMessage newEAPMessage( RadiusPacket packet )
    {

        // All EAP-Message attributes in packet order; a null list yields null.
        final List<RadiusAttribute<?>> eap = packet.getAttributes( -1, RadiusDictionary.EAP_Message );

        if( eap != null )
        {
            RadiusAttribute<?> ra = eap.get( 0 );

            ByteBuffer bb = ra.getData();

            // Code and identifier are needed at the least.
            if( bb.remaining() < 2 )
                return null;

            byte code = bb.get(); // 1
            byte identifier = bb.get(); // 2
            byte type = 0;

            ByteBuffer data;

            if( code == CODE_REQUEST || code == CODE_RESPONSE )
            {
                // Two length bytes and the type byte must follow.
                if( bb.remaining() < 3 )
                    return null;

                // The length counts the whole EAP packet including its 5 header bytes, so the data
                // part is length - 5; a smaller length is malformed.
                final int length = ( bb.getShort() & 0xFFFF ); // 3
                if( length < EAP_HEADER_LENGTH )
                    return null;

                type = bb.get(); // 4
                data = ByteBuffer.allocate( length - 5 );

                // Data may run across several attributes; bytes are appended until the data buffer
                // is full, and any extra is dropped. Example: length 300 gives 295 data bytes, 248
                // from a 253-byte first attribute and 47 from the second.
                putAvailable( data, bb );

                int size = eap.size();
                for( int i = 1; i < size; i++ )
                {
                    ra = eap.get( i );
                    bb = ra.getData();
                    putAvailable( data, bb );
                }
            }
            else
            { // передача data не предусмотрена
                // Success and Failure carry only code and identifier, so type stays 0.
                data = null;
            }
            return new EAPMessage( code, identifier, type, data );
        }
        return null;
    }

    /**
     * Copies as much of src as fits in dst; for example, with 10 bytes left in src and 3 free in
     * dst, 3 bytes are copied. Limiting a duplicate leaves the caller's src limit unchanged.
     */
    private static void putAvailable( ByteBuffer dst, ByteBuffer src )
    {
        if( src.remaining() > dst.remaining() )
        {
            src = src.duplicate();
            src.limit( src.position() + dst.remaining() );
        }
        dst.put( src );
    }

    public static void toByteBuffer( ByteBuffer bb, byte code, byte identifier, byte type, ByteBuffer data )
    {

        // Example: 10 data bytes give length 15, written as two bytes after code and identifier.
        short length = 5; // code + identifier + length + type

        if( data != null )
            length += data.capacity();

        bb.put( code );

        bb.put( identifier );

        bb.putShort( (short) ( length & 0xFFFF ) );

        bb.put( type );

        if( data != null )
        {
            data.clear();
            bb.put( data );
        }
    }

    public static byte[] toByteArray( byte code, byte identifier, byte type, ByteBuffer data )
    {

        short length = 5; // code + identifier + length + type

        if( data != null )
            length += data.capacity();

        final byte[] result = new byte[length];
        final ByteBuffer bb = ByteBuffer.wrap( result );

        bb.put( code );

        bb.put( identifier );

        bb.putShort( (short) ( length & 0xFFFF ) );

        bb.put( type );

        if( data != null )
        {
            data.clear();
            bb.put( data );
        }

        return result;
    }

    public void toByteBuffer( ByteBuffer bb )
    {
        toByteBuffer( bb, code, identifier, type, data );
    }

    public byte[] toByteArray()
    {
        return toByteArray( code, identifier, type, data );
    }

    // запись в формате PEAPv0: только type и data
    public void toPEAPv0ByteBuffer( ByteBuffer bb )
    {

        short length = 1; // type

        if( data != null )
            length += data.capacity();

        bb.put( type );

        if( data != null )
        {
            data.clear();
            bb.put( data );
        }
    }

    // запись в формате PEAPv0: только type и data
    public byte[] toPEAPv0ByteArray()
    {

        short length = 1; // type

        if( data != null )
            length += data.capacity();

        final byte[] result = new byte[length];

        final ByteBuffer bb = ByteBuffer.wrap( result );

        bb.put( type );

        if( data != null )
        {
            data.clear();
            bb.put( data );
        }

        return result;
    }

    public List<RadiusAttribute<?>> toRadiusAttributes()
    {
        List<RadiusAttribute<?>> result = new ArrayList<RadiusAttribute<?>>();

        final boolean hasType = code == CODE_REQUEST || code == CODE_RESPONSE;

        // Success and Failure get a 4-byte header with no type byte.
        int length = hasType ? 5 : 4; // code + identifier + length (+ type)

        if( data != null && hasType )
            length += data.capacity();

        // Example with 600 data bytes: length is 605, and the attributes are 253 bytes (5 header +
        // 248 data), then 253, then the last 99.
        ByteBuffer bb = ByteBuffer.allocate( Math.min( length, EAP_ATTRIBUTE_LENGHT ) );

        bb.put( code );

        bb.put( identifier );

        bb.putShort( (short) ( length & 0xFFFF ) );

        if( hasType )
            bb.put( type );

        if( code == CODE_REQUEST || code == CODE_RESPONSE ) // передача data только для кода Request или Response
        {
            data.clear();
            // The position is 0 after clear, so this limit makes the put fill the first attribute
            // exactly.
            data.limit( bb.remaining() );
            bb.put( data );
            assert data.hasRemaining() == bb.hasRemaining();

            bb.rewind();
            result.add( new RadiusAttribute( -1, RadiusDictionary.EAP_Message, bb ) );

            // Each further chunk takes up to 253 bytes from where the previous one stopped.
            data.limit( Math.min( data.capacity(), data.position() + EAP_ATTRIBUTE_LENGHT ) );

            while( data.hasRemaining() )
            {
                bb = ByteBuffer.allocate( Math.min( data.remaining(), EAP_ATTRIBUTE_LENGHT ) );

                bb.put( data );
                bb.rewind();

                result.add( new RadiusAttribute( -1, RadiusDictionary.EAP_Message, bb ) ); // заполняем EAP остатком
                data.limit( Math.min( data.capacity(), data.position() + EAP_ATTRIBUTE_LENGHT ) );
            }

            return result;
        }
        else
        { // передача data не предусмотрена
            bb.rewind();
            result.add( new RadiusAttribute( -1, RadiusDictionary.EAP_Message, bb ) );
        }

        return result;
    }
}
