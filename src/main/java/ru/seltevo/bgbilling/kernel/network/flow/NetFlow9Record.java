/*
 * Fills one reusable record from a NetFlow version 9 data record laid out by a template. The
 * caller sets the buffer position to the record start, and each field the template has is read at
 * that start plus the field's offset, while missing fields become zero. Addresses are copied into
 * preallocated 4- or 16-byte arrays rather than new ones. The time always comes from fixed bytes 8
 * and 12 of the record, whatever the template: 2 and 500,000,000 give 2500 ms.
 */
package ru.seltevo.bgbilling.kernel.network.flow;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Запись NetFlow.
 *
 */
public class NetFlow9Record extends Data
{
    /**
     * Добавление записи из буфера согласно шаблона NetFlow v9.
     * @param data буфер с данными
     * @param template тип шаблона
     */
    public void fillData( ByteBuffer data, NetFlow9Template template )
    {
        // стартовая позиция в data
        final int start = data.position();

        // IPv6 wins: when the template has both kinds, only the IPv6 source is read, and the
        // address array is switched to the 16-byte buffer.
        if( template.ip6SrcAddressItem.init )
        {
            this.srcAddress.address = this.ipv6SrcAddress;
            data.position( start + template.ip6SrcAddressItem.offset );
            // The bulk get moves the position by 16, but each later read uses start plus its own
            // offset, so the order of fields does not matter.
            data.get( this.srcAddress.address, 0, 16 );
        }
        else
        {
            this.srcAddress.address = this.ipv4SrcAddress;

            if( template.ip4SrcAddressItem.init )
            {
                data.position( start + template.ip4SrcAddressItem.offset );
                data.get( this.srcAddress.address, 0, 4 );
            }
            else
            {
                // Without any source field, the 4-byte array is zeroed rather than left holding
                // the previous record's address.
                Arrays.fill( this.srcAddress.address, (byte)0 );
            }
        }

        if( template.ip6DstAddressItem.init )
        {
            this.dstAddress.address = this.ipv6DstAddress;
            data.position( start + template.ip6DstAddressItem.offset );
            data.get( this.dstAddress.address, 0, 16 );
        }
        else
        {
            this.dstAddress.address = this.ipv4DstAddress;

            if( template.ip4DstAddressItem.init )
            {
                data.position( start + template.ip4DstAddressItem.offset );
                data.get( this.dstAddress.address, 0, 4 );
            }
            else
            {
                Arrays.fill( this.dstAddress.address, (byte)0 );
            }
        }

        if( template.ip4NextHopItem.init )
        {
            // The 4-byte next hop is kept unsigned in a long: bytes FF FF FF FE give 4294967294,
            // not -2.
            this.nextHop = data.getInt( start + template.ip4NextHopItem.offset ) & 0xFFFFFFFFL;
        }
        else
        {
            this.nextHop = 0;
        }

        if( template.inSnmpIfaceItem.init )
        {
            // Four-byte interface fields are read whole, otherwise two bytes are read.
            this.inputInterface = template.inSnmpIfaceItem.length == 4 ? data.getInt( start + template.inSnmpIfaceItem.offset ) : (int)data.getShort( start + template.inSnmpIfaceItem.offset ) & 0xFFFF;
        }
        else
        {
            this.inputInterface = 0;
        }

        if( template.outSnmpIfaceItem.init )
        {
            // Interfaces read from 2 bytes are unsigned, so FF FF gives 65535; 4-byte ones stay a
            // signed int.
            this.outputInterface = template.outSnmpIfaceItem.length == 4 ? data.getInt( start + template.outSnmpIfaceItem.offset ) : (int)data.getShort( start + template.outSnmpIfaceItem.offset ) & 0xFFFF;
        }
        else
        {
            this.outputInterface = 0;
        }

        if( template.inOctetsItem.init )
        {
            final int length = template.inOctetsItem.length;
            // The counter width follows the template length; a 4-byte value is widened as
            // unsigned, and an 8-byte one is read as a long.
            if( length == 4 )
            {
                // 32bit
                this.octets = data.getInt( start + template.inOctetsItem.offset ) & 0xFFFFFFFFL;
            }
            else if( length == 8 )
            {
                // 64bit
                this.octets = data.getLong( start + template.inOctetsItem.offset ) & 0xFFFFFFFFFFFFFFFFL;
            }
        }
        else
        {
            this.octets = 0;
        }

        if( template.l4SrcPortItem.init )
        {
            // Ports are unsigned 16-bit: bytes C0 00 read as 49152, not -16384.
            this.srcPort = (int)data.getShort( start + template.l4SrcPortItem.offset ) & 0xFFFF;
        }
        else
        {
            this.srcPort = 0;
        }

        if( template.l4DstPortItem.init )
        {
            this.dstPort = (int)data.getShort( start + template.l4DstPortItem.offset ) & 0xFFFF;
        }
        else
        {
            this.dstPort = 0;
        }

        if( template.srcTosBytesItem.init )
        {
            // The ToS byte is masked to the range 0 to 255.
            this.diffServ = (int)data.get( start + template.srcTosBytesItem.offset ) & 0xFF;
        }
        else
        {
            this.diffServ = 0;
        }

        // время в миллисекундах: секунды по смещению 8 и доля секунды по смещению 12
        this.milliseconds = ( ( data.getInt( start + 8 ) & 0xFFFFFFFFL ) * 1000 ) + ( ( data.getInt( start + 8 + 4 ) & 0xFFFFFFFFL ) / 1000000 );
    }
}
