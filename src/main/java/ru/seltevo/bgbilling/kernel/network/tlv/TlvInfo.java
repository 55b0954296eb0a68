/*
 * Describes one TLV attribute kind: its type code, name, value type code, header field widths and
 * child descriptors, which can be found by type code or case-insensitive name and iterated in the
 * order given. Subclasses supply read, unwrapValue and wrapValue. readTypeLength parses a header
 * with the configured widths into an H, and sliceData then cuts the value bytes out of the source
 * buffer. Child lookup by type uses a direct array when the largest child type is 1 to 0x100 and a
 * hash map otherwise.
 */
package ru.seltevo.bgbilling.kernel.network.tlv;

import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class TlvInfo<I extends TlvInfo<I, ?, H>, V, H extends TlvHeader>
       implements Iterable<I>
{
    public static final int               TYPE_OCTETS    = 1;
    public static final int               TYPE_STRING    = 2;
    public static final int               TYPE_LONG      = 3;
    public static final int               TYPE_INTEGER   = 4;
    public static final int               TYPE_SHORT     = 5;
    public static final int               TYPE_BYTE      = 6;
    public static final int               TYPE_DOUBLE    = 7;
    public static final int               TYPE_FLOAT     = 8;
    public static final int               TYPE_TLV       = 9;
    public static final int               TYPE_IPADDR    = 10;
    public static final int               TYPE_ABINARY   = 11;
    // IPv6
    public static final int               TYPE_IPV6ADDR   = 20;
    public static final int               TYPE_IPV6PREFIX = 21;

    /**
     * Byte width of the header's type field: 2 and 4 are read as such, and any other value makes
     * readTypeLength read one byte.
     */
    protected final int                   paramTypeLength;
    /**
     * Byte width of the header's length field: 0 means no field and the parent's length is used, 2
     * is read as an unsigned short, and any other value reads one byte.
     */
    protected final int                   paramLengthLength;

    enum TlvValueType
    {
        octets, string, integer, ipaddr, abinary;
    }

    public final int                      type;
    public final String                   name;
    public final int                      valueType;

    /**
     * Assigned only through setParent; the constructor leaves it null.
     */
    protected I                           parent;

    protected final List<I>               childrenList;
    /**
     * Exactly one of children and childrenMap is non-null after construction, and getChild(int)
     * picks its lookup by testing children.
     */
    protected final I[]                   children;
    protected final Map<Integer, I>       childrenMap;
    protected final Map<String, I>        nameChildrenMap;

    /**
     * Shared zero-length array for descriptors without children, so getChild(int) on them returns
     * null through the length check.
     */
    private static final TlvInfo<?, ?, ?>[] nilArray   = new TlvInfo[0];

    public TlvInfo(Class<?> clazz, int type, String name, int valueType,
                   int parameterTypeLength, int parameterLengthLength,
                   List<I> children)
    {
        paramTypeLength = parameterTypeLength;
        paramLengthLength = parameterLengthLength;
        this.type = type;
        this.name = name;
        this.valueType = valueType;
        if( children == null || children.size() == 0 )
        {
            this.childrenList = Collections.emptyList();
            this.children = (I[]) nilArray;
            this.childrenMap = null;
            this.nameChildrenMap = Collections.emptyMap();
        }
        else
        {
            this.childrenList = children;
            this.nameChildrenMap = new HashMap<String, I>();
            int max = 0;
            for( I c : children )
            {
                // Names are stored lowercased and getChild(String) lowercases the name it is given.
                // With a duplicate name, the later child wins.
                nameChildrenMap.put( c.name.toLowerCase(), c );
                if( c.type > max )
                {
                    max = c.type;
                }
            }
            // Example: child types 1, 5 and 26 give max 26 and a 27-slot array indexed by type,
            // with unused slots null; a type above 256, or a max of 0, switches to the map. With a
            // duplicate type the later child replaces the earlier in either form.
            if( max == 0 || max > 0x100 )
            {
                this.children = null;
                this.childrenMap = new HashMap<Integer, I>();
                for( I c : children )
                {
                    this.childrenMap.put( c.type, c );
                }
            }
            else
            {
                // clazz becomes the array's runtime component type, so every child must be an
                // instance of it or storing it throws ArrayStoreException.
                this.children = (I[]) Array.newInstance( clazz, max + 1 );
                this.childrenMap = null;
                for( I c : children )
                {
                    this.children[c.type] = c;
                }
            }
        }
    }

    public void setParent(I parent)
    {
        this.parent = parent;
    }

    public I getChild(int attr)
    {
        if( this.children != null )
        {
            // Out-of-range codes return null instead of throwing.
            if( attr >= this.children.length || attr < 0 )
                return null;
            return this.children[attr];
        }
        else
        {
            return this.childrenMap.get( attr );
        }
    }

    public I getChild(String aName)
    {
        // aName must not be null, since it is lowercased before the lookup.
        return this.nameChildrenMap.get( aName.toLowerCase() );
    }

    @Override
    public Iterator<I> iterator()
    {
        return this.childrenList.iterator();
    }

    public abstract Tlv<?, ?> read(ByteBuffer data, H header);

    public abstract V unwrapValue(ByteBuffer data);

    public abstract ByteBuffer wrapValue(V value);

    /**
     * Default formatting goes through getValue, so it may trigger decoding and prints "null" for a
     * null value.
     */
    public String valueToString(Tlv<?, V> attribute)
    {
        return String.valueOf( attribute.getValue() );
    }

    /**
     * Returns a view of the next length bytes that shares content with src, and advances src past
     * them while keeping its original limit. Example: position 4, limit 20, length 6 gives a slice
     * over bytes 4 to 9 with capacity 6, and src ends at position 10 with limit 20. A length
     * reaching past src's capacity makes the limit call throw IllegalArgumentException.
     */
    protected final ByteBuffer sliceData(ByteBuffer src, int length)
    {
        int limit = src.limit();
        src.limit( src.position() + length );
        ByteBuffer result = src.slice();
        src.position( src.limit() );
        src.limit( limit );
        return result;
    }

    public void readTypeLength(ByteBuffer bb, H tlvHeader, int parentLength, boolean headerInLength)
    {
        switch( paramTypeLength )
        {
            case 2:
                // Masking makes 1- and 2-byte types unsigned; a 4-byte type is stored as a signed
                // int.
                tlvHeader.type = bb.getShort() & 0xffff;
                break;
            case 4:
                tlvHeader.type = bb.getInt();
                break;
            default:
                tlvHeader.type = bb.get() & 0xff;
                break;
        }
        switch( paramLengthLength )
        {
            case 0:
                // Nothing is consumed from bb here; the value is assumed to fill the parent's
                // length.
                tlvHeader.length = parentLength;
                break;
            case 2:
                tlvHeader.length = bb.getShort() & 0xffff;
                break;
            default:
                tlvHeader.length = bb.get() & 0xff;
                break;
        }
        // When the wire length counts the header too, its size is subtracted. Example: 1-byte
        // type, 1-byte length field, length byte 10 gives a value length of 8.
        if( headerInLength )
            tlvHeader.length -= paramTypeLength + paramLengthLength;
    }
}
