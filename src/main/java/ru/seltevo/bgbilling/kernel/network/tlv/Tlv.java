/*
 * Holds one type-length-value item: its descriptor, its raw bytes in a ByteBuffer and a lazily
 * decoded value. The descriptor converts both ways, wrapValue encoding when the item is built from
 * a value and unwrapValue decoding on the first getValue call, after which the result is cached.
 */
package ru.seltevo.bgbilling.kernel.network.tlv;

import java.nio.ByteBuffer;

public class Tlv<I extends TlvInfo<?, V, ?>, V>
{
    public final I             info;
    /**
     * Taken from the buffer's capacity or the array's length, not from its limit or remaining
     * bytes.
     */
    protected final int        length;
    protected final ByteBuffer data;
    protected V                value = null;

    public Tlv(I info, ByteBuffer data)
    {
        this.info = info;
        this.length = data.capacity();
        this.data = data;
    }

    public Tlv(I info, byte[] data)
    {
        this.info = info;
        this.length = data.length;
        this.data = ByteBuffer.wrap(data);
    }

    public Tlv(I info, V value)
    {
        this.info = info;
        final ByteBuffer data = info.wrapValue(value);
        this.length = data.capacity();
        this.data = data;
        this.value = value;
    }

    public Tlv(I info, ByteBuffer data, V value)
    {
        this.info = info;
        this.length = data.capacity();
        this.data = data;
        this.value = value;
    }

    public ByteBuffer getData()
    {
        // clear resets position and limit so the whole content is exposed; the read-only view
        // shares content with this buffer but has its own position.
        this.data.clear();
        return this.data.asReadOnlyBuffer();
    }

    public byte[] getDataAsByteArray()
    {
        byte[] result = new byte[this.data.capacity()];
        this.data.get(result);
        // Rewinding after the bulk read lets the next call read from the start again.
        this.data.rewind();
        return result;
    }

    public int getLength()
    {
        return this.length;
    }

    public V getValue()
    {
        // A null from unwrapValue is not cached, so decoding is retried on each call.
        if( this.value == null )
        {
            this.value = this.info.unwrapValue( this.data );
        }
        return this.value;
    }
}
