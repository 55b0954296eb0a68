/*
 * Describes one kind of RADIUS attribute (vendor, type, tag policy, header field sizes,
 * continuation) and turns its wire form into RadiusAttribute objects and back. Reading slices the
 * value from the buffer and strips a tag byte when the policy calls for one. For continuation
 * attributes it also joins the bodies of the following Vendor-Specific fragments into one heap
 * buffer. Writing puts the header with zero length placeholders, then the tag and data, and
 * patches the lengths in place. Vendor attributes get an outer Vendor-Specific wrapper (type 26,
 * 4-byte vendor id), and data beyond the 240-byte budget is split across further attributes when
 * continuation or fragmented is set.
 */
package ru.seltevo.bgbilling.kernel.network.radius;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.kernel.network.tlv.TlvHeader;
import ru.seltevo.bgbilling.kernel.network.tlv.TlvInfo;
import ru.seltevo.common.ByteBufferUtils;
import ru.seltevo.common.Utils;

public abstract class RadiusAttributeInfo<V>
    extends TlvInfo<RadiusAttributeInfo<?>, V, RadiusAttributeInfo.RadiusAttributeHeader>
{
    /**
     * Header filled while reading: vendor and tag travel with the base type and length, and
     * tagUnwrap sets tag.
     */
    public static class RadiusAttributeHeader extends TlvHeader
    {
        public int vendor;
        public int tag;
    }

    /**
     * -1 marks a standard attribute, written without the Vendor-Specific wrapper.
     */
    public final int vendor;

    protected final boolean addAvpName;

    /**
     * Tag policy: with 0 there is no tag byte, and with 1 the first value byte is always the tag.
     * With 2 the first byte is a tag only when it is in 1..31 on read, and a tag is written only
     * when it is positive.
     */
    protected final int tag;
    /**
     * When set, the value starts with a flag byte, where 0x80 means another fragment follows.
     */
    protected final boolean continuation;
    /**
     * Not final and not set by either constructor; when true, writing splits long data as
     * continuation does but leaves the flag byte at 0.
     */
    protected boolean fragmented;

    public RadiusAttributeInfo( int vendor, int type, String name, int valueType, int tag,
        int paramTypeSize, int paramLengthSize, boolean continuation, boolean addAvpName,
        List<RadiusAttributeInfo<?>> children )
    {
        super( RadiusAttributeInfo.class, type, name, valueType, paramTypeSize, paramLengthSize, children );
        this.vendor = vendor;
        this.tag = tag;
        this.continuation = continuation;
        this.addAvpName = addAvpName;
    }

    /**
     * Builds from XML attributes. typeSize and lengthSize default to 1, and tag accepts "yes"
     * (policy 1) or a number that defaults to 0. continuation is on for any positive number, and
     * add must be exactly "yes".
     */
    public RadiusAttributeInfo( int vendor, int type, String name, int valueType, Element attr,
        List<RadiusAttributeInfo<?>> children )
    {
        super( RadiusAttributeInfo.class, type, name, valueType,
            Utils.parseInt( attr.getAttribute( "typeSize" ), 1 ),
            Utils.parseInt( attr.getAttribute( "lengthSize" ), 1 ), children );
        this.vendor = vendor;
        final String tagString = attr.getAttribute( "tag" );
        this.tag = "yes".equals( tagString ) ? 1 : Utils.parseInt( tagString, 0 );
        this.continuation = Utils.parseInt( attr.getAttribute( "continuation" ), 0 ) > 0;
        this.addAvpName = "yes".equals( attr.getAttribute( "add" ) );
    }

    @Override
    public RadiusAttribute<?> read( ByteBuffer bb, RadiusAttributeHeader ah )
    {
        // A negative length is rejected before any slicing.
        if( ah.length < 0 )
        {
            throw new IllegalArgumentException( this.name + " header.length=" + ah.length );
        }
        ByteBuffer data = sliceData( bb, ah.length );
        // tagUnwrap also stores the tag in ah, which then goes to newRadiusAttribute below.
        ByteBuffer dataWithoutTag = tagUnwrap( data, ah );

        if( continuation )
        {
            dataWithoutTag = readWithContinuation( dataWithoutTag, bb );
        }

        return RadiusDictionary.newRadiusAttribute( RadiusAttributeInfo.this, ah.tag, dataWithoutTag );
    }

    protected ByteBuffer tagUnwrap( ByteBuffer data, RadiusAttributeHeader ah )
    {
        ByteBuffer dataWithoutTag = data;
        int tag;
        switch( this.tag )
        {
            case 1:
                // Policy 1 takes the first byte as the tag without checking its value.
                tag = data.get() & 0xFF;
                dataWithoutTag = data.slice();
                break;

            case 2:
                tag = data.get() & 0xFF;
                // With optional tags, a first byte outside 1..31 is value data and rewind puts it
                // back. So bytes 05 41 give tag 5 and data 41, while 41 42 give tag 0 with both
                // bytes as data.
                if( tag > 0 && tag <= 31 )
                {
                    dataWithoutTag = data.slice();
                }
                else
                {
                    tag = 0;
                    dataWithoutTag.rewind();
                }
                break;

            default:
                tag = 0;
                break;
        }
        ah.tag = tag;
        return dataWithoutTag;
    }

    protected ByteBuffer readWithContinuation( ByteBuffer dataWithoutTag, ByteBuffer bb )
    {
        ByteBuffer wimaxData;
        // The first value byte is the flag; 0x80 means the next attributes in bb carry more of
        // this value.
        byte continuation = dataWithoutTag.get();
        if( continuation == (byte)0x80 )
        {
            List<ByteBuffer> wimaxDataList = new ArrayList<>();
            wimaxDataList.add( dataWithoutTag.slice() );

            RadiusAttributeHeader ah = new RadiusAttributeHeader();

            // Each following fragment must be a Vendor-Specific attribute of this vendor whose
            // inner type equals this type, or IllegalArgumentException is thrown. The loop ends at
            // the first flag other than 0x80, or when bb runs out.
            for( int position = bb.position(); position < bb.limit(); position = bb.position() )
            {
                bb.position( position );

                ( (RadiusAttributeInfo<?>)parent ).readTypeLength( bb, ah, 0, true ); // vendor type

                // The outer header is read with the parent description's field sizes, and the
                // 4-byte vendor id follows it.
                int vendor = bb.getInt();
                if( ah.type != RadiusDictionary.Vendor_Specific || vendor != this.vendor )
                {
                    throw new IllegalArgumentException();
                }

                // The inner sub-header is read with this info's own sizes, passing the outer
                // length just read.
                readTypeLength( bb, ah, ah.length, true );
                if( ah.type != type )
                {
                    throw new IllegalArgumentException();
                }
                ByteBuffer data = sliceData( bb, ah.length );

                dataWithoutTag = tagUnwrap( data, ah );

                continuation = dataWithoutTag.get();

                wimaxDataList.add( dataWithoutTag.slice() );
                if( continuation != (byte)0x80 )
                {
                    break;
                }
            }

            // Each slice's capacity is its body after the flag byte, so the sum sizes one heap
            // buffer that gets the bodies in order; bodies of 240 and 60 bytes give 300.
            int wimaxDataLength = 0;
            for( int i = 0, size = wimaxDataList.size(); i < size; i++ )
            {
                wimaxDataLength += wimaxDataList.get( i ).capacity();
            }

            wimaxData = ByteBuffer.allocate( wimaxDataLength );
            for( int i = 0, size = wimaxDataList.size(); i < size; i++ )
            {
                wimaxData.put( wimaxDataList.get( i ) );
            }
        }
        else
        {
            wimaxData = dataWithoutTag.slice();
        }
        // clear sets position to 0 and limit to capacity, so either the joined or the single
        // buffer reads from its start.
        wimaxData.clear();
        return wimaxData;
    }

    public void write( RadiusAttribute<?> attribute,
        ByteBuffer bb )
    {
        // Records where the attribute starts in bb before anything is written.
        attribute.bufferPosition = bb.position();
        writeAttribute( attribute.getTag(), new ByteBuffer[ ] { attribute.getData() }, bb );
    }

    protected void writeAttribute( int tag, ByteBuffer[] data, ByteBuffer bb )
    {
        // Vendor -1 gets a plain attribute header. Otherwise an outer Vendor-Specific header with
        // a zero length byte comes first and is patched later.
        if( vendor == -1 )
        {
            writeAttributeInternal( tag, data, bb, false );
        }
        else
        {
            bb.put( (byte)26 );
            bb.put( (byte)0 ); // length
            bb.putInt( vendor );

            // Type -1 has no sub-header: data follows the vendor id directly. The length byte at
            // pos - 5 gets the data size plus 6, so 10 data bytes give 16.
            if( type == -1 ) // WIMAX attribute
            {
                int pos = bb.position();
                for( int i = 0, size = data.length; i < size; i++ )
                {
                    bb.put( data[i] );
                }

                int length = bb.position() - pos + 2;
                bb.put( pos - 5, (byte)( ( length + 4 ) & 0xFF ) );
                return;
            }
            writeAttributeInternal( tag, data, bb, true );
        }
    }

    private void writeAttributeInternal( int tag, ByteBuffer[] data, ByteBuffer bb, boolean vendor )
    {
        // The type field is 2 or 4 bytes when paramTypeLength says so, and 1 byte otherwise. The
        // length field below starts as zero and is patched once the size is known.
        switch( paramTypeLength )
        {
            case 2 :
                ByteBufferUtils.putUnsignedShort( bb, type );
                break;

            case 4 :
                bb.putInt( type );
                break;

            default :
                ByteBufferUtils.putUnsignedByte( bb, type );
        }
        switch( paramLengthLength )
        {
            case 0 :
                break;

            case 2 :
                bb.putShort( (short)0 );
                break;

            default :
                bb.put( (byte)0 );
        }
        // pos marks where the value begins; the length is computed from it, and the placeholders
        // are found at fixed offsets before it.
        int pos = bb.position();
        // Follows the same rule tagUnwrap reads with, so a positive tag under policy 2 falls in
        // the range it accepts only when it is 1..31.
        if( this.tag == 1 || ( this.tag == 2 && tag > 0 ) )
        {
            bb.put( (byte)( tag & 0xFF ) );
        }

        ByteBuffer[] continuationData = null;
        if( continuation || fragmented )
        {
            // A flag byte is reserved as 0 and set to 0x80 only when continuation is on and data
            // was left over.
            int continuationPosition = bb.position();
            bb.put( (byte)0 );

            int dataLength = 0;
            for( int i = 0, size = data.length; i < size; i++ )
            {
                ByteBuffer d = data[i];
                // The budget is 240 bytes (255 - 15). The first buffer that does not fit is cut at
                // 240 - dataLength bytes, and its rest plus all later buffers become
                // continuationData. For example, one 300-byte buffer at position 0 writes 240
                // bytes and carries 60.
                if( dataLength + d.remaining() <= 255 - 15 )
                {
                    bb.put( d );
                }
                else
                {
                    int oldLimit = d.limit();
                    int limit = 255 - 15 - dataLength;
                    // limit is set as an absolute index and restored right after, so the rest is
                    // sliced from the cut point.
                    d.limit( limit );
                    bb.put( d );
                    d.limit( oldLimit );
                    d = d.slice();
                    continuationData = new ByteBuffer[size - i];
                    continuationData[0] = d;
                    System.arraycopy( data, i + 1, continuationData, 1, continuationData.length - 1 );
                    break;
                }
            }
            if( continuation && continuationData != null )
            {
                bb.put( continuationPosition, (byte)0x80 );
            }
        }
        else
        {
            for( int i = 0, size = data.length; i < size; i++ )
            {
                bb.put( data[i] );
            }
        }

        // The type and length field sizes are added; for example with one byte each, a 1-byte
        // tag with 5 data bytes gives 8.
        int length = bb.position() - pos + paramTypeLength + paramLengthLength;
        // The length field just before pos gets the full inner length; with paramLengthLength 0
        // nothing is patched.
        switch( paramLengthLength )
        {
            case 0 :
                break;

            case 2 :
                ByteBufferUtils.putUnsignedShort( bb, pos - paramLengthLength, length );
                break;

            default :
                ByteBufferUtils.putUnsignedByte( bb, pos - paramLengthLength, length );
        }
        // The wrapper's length byte sits right after type 26 and before the vendor id. It gets the
        // inner length plus 4 for the vendor id and 2 for its own type and length, so an inner
        // length of 8 gives 14.
        if( vendor )
        {
            bb.put(
                pos - paramLengthLength - paramTypeLength - 4 - 1,
                (byte)( ( length + 4 + 2 ) & 0xFF ) );
        }
        // Leftover data is written as a further complete attribute, wrapper included, with the
        // same tag. This recursion continues until nothing is left over, and the last fragment's
        // flag stays 0.
        if( continuationData != null )
        {
            assert continuation || fragmented;
            writeAttribute( tag, continuationData, bb );
        }
    }
}
