/*
 * Models one RADIUS attribute that has been read or is about to be written: a value of type V plus
 * a tag, bound to a RadiusAttributeInfo that describes its wire format. An attribute is built
 * either from raw value bytes or from a Java value, and vendor/type pairs are resolved to their
 * description through RadiusDictionary. Nested subclasses fix the value type for string, abinary,
 * integer and IP-address attributes, and each overrides clone to return its own type. Text output
 * and encoding go to the info object, whose write also stores the starting buffer offset in
 * bufferPosition.
 */
package ru.seltevo.bgbilling.kernel.network.radius;

import java.nio.ByteBuffer;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.kernel.network.tlv.Tlv;

/**
 * The tag is kept per attribute, while the tag policy lives in info.tag: 0 for none, 1 for always,
 * 2 for optional. Together they decide whether a tag appears on the wire and in toString output.
 */
public class RadiusAttribute<V>
    extends Tlv<RadiusAttributeInfo<V>, V>
{
    private static final Logger log = Logger.getLogger( RadiusAttribute.class );

    /**
     * Holds a String value for abinary attributes; the vendor/type constructors without a tag
     * argument pass tag 0.
     */
    public static class RadiusAttributeAbinary
        extends RadiusAttribute<String>
    {
        protected RadiusAttributeAbinary( RadiusAttributeInfo<String> info, int tag, ByteBuffer data )
        {
            super( info, tag, data );
        }

        protected RadiusAttributeAbinary( RadiusAttributeInfo<String> info, int tag, String value )
        {
            super( info, tag, value );
        }

        public RadiusAttributeAbinary( int vendor, int type, ByteBuffer data )
        {
            super( vendor, type, 0, data );
        }

        public RadiusAttributeAbinary( int vendor, int type, String value )
        {
            super( vendor, type, 0, value );
        }

        public RadiusAttributeAbinary(int vendor, int type, int tag, ByteBuffer data)
        {
            super(vendor, type, tag, data);
        }

        public RadiusAttributeAbinary(int vendor, int type, int tag, String value)
        {
            super(vendor, type, tag, value);
        }

        /**
         * Метод для совмести с getIntValue
         */
        @Deprecated
        public String getStringValue()
        {
            return getValue();
        }

        @Override
        public RadiusAttributeAbinary clone()
        {
            // A direct buffer is copied into a heap array so the clone owns its bytes. A heap
            // buffer is only duplicated, which shares its content but gives the clone its own
            // position and limit.
            if( data.isDirect() )
            {
                return new RadiusAttributeAbinary( info, tag, ByteBuffer.wrap( getDataAsByteArray() ) );
            }
            else
            {
                return new RadiusAttributeAbinary( info, tag, data.duplicate() );
            }
        }
    }

    /**
     * Holds an int value; the vendor/type constructors look up the description in
     * RadiusDictionary, and tag defaults to 0.
     */
    public static class RadiusAttributeInteger
        extends RadiusAttribute<Integer>
    {
        protected RadiusAttributeInteger( RadiusAttributeInfo<Integer> info, int tag, ByteBuffer data )
        {
            super( info, tag, data );
        }

        public RadiusAttributeInteger( RadiusAttributeInfo<Integer> info, int tag, int value )
        {
            super( info, tag, value );
        }

        public RadiusAttributeInteger( int vendor, int type, int value )
        {
            this( RadiusDictionary.getAttributeInfo( vendor, type ), 0, value );
        }

        public RadiusAttributeInteger( int vendor, int type, int tag, int value )
        {
            this( RadiusDictionary.getAttributeInfo( vendor, type ), tag, value );
        }

        /**
         * Метод для совмести с getStringValue
         */
        @Deprecated
        public final int getIntValue()
        {
            return getValue();
        }

        @Override
        public RadiusAttributeInteger clone()
        {
            // Built from the int value rather than from the bytes, so info encodes the copy
            // afresh.
            return new RadiusAttributeInteger( info, tag, getValue() );
        }
    }

    /**
     * Stores an address as an int value, exactly as its parent does; overriding clone keeps the
     * copy in this subclass.
     */
    public static class RadiusAttributeIpAddr
        extends RadiusAttributeInteger
    {
        protected RadiusAttributeIpAddr( RadiusAttributeInfo<Integer> info, int tag, ByteBuffer data )
        {
            super( info, tag, data );
        }

        public RadiusAttributeIpAddr( RadiusAttributeInfo<Integer> info, int tag, int value )
        {
            super( info, tag, value );
        }

        public RadiusAttributeIpAddr( int vendor, int type, int value )
        {
            super( vendor, type, value );
        }

        public RadiusAttributeIpAddr( int vendor, int type, int tag, int value )
        {
            super( vendor, type, tag, value );
        }

        @Override
        public RadiusAttributeIpAddr clone()
        {
            return new RadiusAttributeIpAddr( info, tag, getValue() );
        }
    }

    /**
     * A value given as a String is capped at 254 characters before it reaches the base
     * constructor, while byte-buffer data is taken as it is.
     */
    public static class RadiusAttributeString
        extends RadiusAttribute<String>
    {
        protected RadiusAttributeString( RadiusAttributeInfo<String> info, int tag, ByteBuffer data )
        {
            super( info, tag, data );
        }

        protected RadiusAttributeString( RadiusAttributeInfo<String> info, int tag, String value )
        {
            super( info, tag, controlStringLength( value ) );
        }

        public RadiusAttributeString( int vendor, int type, int tag, ByteBuffer data )
        {
            this( RadiusDictionary.getAttributeInfo( vendor, type ), tag, data );
        }

        public RadiusAttributeString( int vendor, int type, ByteBuffer value )
        {
            this( RadiusDictionary.getAttributeInfo( vendor, type ), 0, value );
        }

        public RadiusAttributeString( int vendor, int type, String value )
        {
            this( RadiusDictionary.getAttributeInfo( vendor, type ), 0, value );
        }

        public RadiusAttributeString( int vendor, int type, int tag, String value )
        {
            this( RadiusDictionary.getAttributeInfo( vendor, type ), tag, value );
        }

        @Override
        public RadiusAttributeString clone()
        {
            // Uses the same copy-or-duplicate choice as RadiusAttributeAbinary.clone.
            if( data.isDirect() )
            {
                return new RadiusAttributeString( info, tag, ByteBuffer.wrap( getDataAsByteArray() ) );
            }
            else
            {
                return new RadiusAttributeString( info, tag, data.duplicate() );
            }
        }

        /**
         * Returns the value unchanged when it has 254 characters or fewer. A longer value is
         * logged at error level and cut to its first 254 characters, so a 300-character string
         * keeps 254. A null value throws NullPointerException at length().
         */
        private final static String controlStringLength( String value )
        {
            if( value.length() > 254 )
            {
                log.error( "Too long attribute value: '" + value + "', cutting.." );
                return value.substring( 0, 254 );
            }
            return value;
        }
    }

    /**
     * Tag sent on the wire for tagged attributes; constructors without a tag argument pass 0.
     */
    protected final int tag;

    /**
     * Offset in the output buffer where this attribute's encoding began, set by
     * RadiusAttributeInfo.write before anything is put.
     */
    int bufferPosition;

    public int getTag()
    {
        return tag;
    }

    /**
     * Hands both the raw data and the value to the base constructor together.
     */
    public RadiusAttribute( RadiusAttributeInfo<V> info, int tag, ByteBuffer data, V value )
    {
        super(info, data, value);
        this.tag = tag;
    }

    protected RadiusAttribute( RadiusAttributeInfo<V> info, int tag, ByteBuffer data )
    {
        super( info, data );
        this.tag = tag;
    }

    protected RadiusAttribute( RadiusAttributeInfo<V> info, int tag, V value )
    {
        super( info, value );
        this.tag = tag;
    }

    /**
     * The description comes from RadiusDictionary, and that info, not the vendor and type passed
     * here, governs encoding.
     */
    public RadiusAttribute( int vendor, int type, int tag, ByteBuffer data )
    {
        this( RadiusDictionary.getAttributeInfo( vendor, type ), tag, data );
    }

    public RadiusAttribute( int vendor, int type, int tag, V value )
    {
        this( RadiusDictionary.getAttributeInfo( vendor, type ), tag, value );
    }

    public RadiusAttribute( int vendor, int type, ByteBuffer data )
    {
        this( RadiusDictionary.getAttributeInfo( vendor, type ), 0, data );
    }

    /**
     * Package-level access to the raw data buffer; no copy is made here.
     */
    ByteBuffer getDataInternal()
    {
        return data;
    }

    @Override
    public RadiusAttribute<V> clone()
    {
        // A direct buffer is copied into a heap array; a heap buffer is duplicated and shares its
        // bytes.
        if( data.isDirect() )
        {
            return new RadiusAttribute<V>( info, tag, ByteBuffer.wrap( getDataAsByteArray() ) );
        }
        else
        {
            return new RadiusAttribute<V>( info, tag, data.duplicate() );
        }
    }

    /**
     * Delegates to RadiusDictionary.newRadiusAttribute and returns whatever attribute it builds
     * for this vendor and type.
     */
    static RadiusAttribute<?> newInstance( int vendor, int type, ByteBuffer data )
    {
        return RadiusDictionary.newRadiusAttribute( vendor, type, data );
    }

    @Override
    public String toString()
    {
        // The short form gives the value text only.
        return toString( false );
    }

    public String toString( boolean fullStringOut )
    {
        if( fullStringOut )
        {
            final StringBuilder result = new StringBuilder( 100 );
            result.append( info.name );
            // The tag is printed when info.tag is 1, or when it is 2 and this tag is positive, the
            // same rule used when writing a tag byte. For example, name N with info.tag 2 and tag
            // 3 gives "N:3=" plus the value text, while tag 0 gives "N=" plus the value text.
            if( info.tag == 1
                || ( info.tag == 2 && tag > 0 ) )
            {
                result.append( ":" );
                result.append( tag );
            }
            result.append( "=" );
            result.append( info.valueToString( this ) );
            return result.toString();
        }
        else
        {
            return info.valueToString( this );
        }
    }

    public void write( ByteBuffer bb )
    {
        // Encoding belongs to info, which records bufferPosition and then puts the header, tag and
        // data into bb at its current position.
        info.write( this, bb );
    }
}
