/*
 * Reusable flow record that NetFlow, sFlow, SNMP and old-log readers fill in while parsing. Each
 * record owns fixed 4-byte and 16-byte buffers for source and destination. srcAddress and
 * dstAddress start on the 4-byte buffers and are pointed at the 16-byte ones for IPv6, so parsing
 * allocates no address arrays per record. copy moves one record's values into another record's own
 * buffers, and the getters expose the public fields.
 */
package ru.seltevo.bgbilling.kernel.network.flow;

import java.util.Arrays;

import ru.seltevo.common.inet.IpAddress;

/**
 * Одна запись потока (NetFlow, sFlow, SNMP, старый лог): адреса, интерфейсы, порты, счетчики.
 * Записи массивов переиспользуются, поэтому адреса ссылаются на собственные буферы записи
 * (ipv4SrcAddress/ipv6SrcAddress ...), которые заполняются при разборе.
 */
public abstract class Data
{
    /**
     * Адрес записи: массив address указывает на один из буферов записи.
     */
    public static class Address
        extends IpAddress
    {
        public Address( byte[] address )
        {
            super( address );
        }

        /**
         * Обнуление адреса (длина сохраняется).
         */
        public void clear()
        {
            // Zeroes the current buffer in place; the array is not replaced, so its length stays 4
            // or 16.
            Arrays.fill( address, (byte)0 );
        }
    }

    public final byte[] ipv4SrcAddress = new byte[4];
    public final byte[] ipv4DstAddress = new byte[4];
    public final byte[] ipv6SrcAddress = new byte[16];
    public final byte[] ipv6DstAddress = new byte[16];

    /**
     * Both addresses start as IPv4; copy and the parsers switch the address array between a
     * record's own buffers.
     */
    public final Address srcAddress = new Address( ipv4SrcAddress );
    public final Address dstAddress = new Address( ipv4DstAddress );

    public long nextHop;
    public long packets;
    public long octets;
    public long first;
    public long last;
    /**
     * Время получения потока коллектором.
     */
    public long milliseconds;

    public int inputInterface;
    public int outputInterface;
    public int srcPort;
    public int dstPort;
    public int protocol;
    public int diffServ;

    /**
     * IPv4 адрес источника как беззнаковое число, 0 для IPv6.
     */
    public long getSrcAddress()
    {
        return toLong( srcAddress.address );
    }

    public long getDstAddress()
    {
        return toLong( dstAddress.address );
    }

    public IpAddress getSrcIpAddress()
    {
        return srcAddress;
    }

    public IpAddress getDstIpAddress()
    {
        return dstAddress;
    }

    private static long toLong( byte[] address )
    {
        if( address == null || address.length != 4 )
        {
            return 0;
        }
        // Masking each byte with 0xFFL stops sign extension: bytes C0 A8 00 01 give 3232235521,
        // not a negative number.
        return ( ( address[0] & 0xFFL ) << 24 ) | ( ( address[1] & 0xFFL ) << 16 ) | ( ( address[2] & 0xFFL ) << 8 ) | ( address[3] & 0xFFL );
    }

    public long getNextHop()
    {
        return nextHop;
    }

    public long getPackets()
    {
        return packets;
    }

    public long getOctets()
    {
        return octets;
    }

    public long getFirst()
    {
        return first;
    }

    public long getLast()
    {
        return last;
    }

    public long getMilliseconds()
    {
        return milliseconds;
    }

    public int getInputInterface()
    {
        return inputInterface;
    }

    public int getOutputInterface()
    {
        return outputInterface;
    }

    public int getSrcPort()
    {
        return srcPort;
    }

    public int getDstPort()
    {
        return dstPort;
    }

    public int getProtocol()
    {
        return protocol;
    }

    public int getDiffServ()
    {
        return diffServ;
    }

    /**
     * Копирование записи from в to; адреса копируются в собственные буферы to.
     */
    public static void copy( Data to, Data from )
    {
        // A 16-byte source selects the IPv6 buffer; any other length uses the 4-byte buffer.
        if( from.srcAddress.address.length == 16 )
        {
            to.srcAddress.address = to.ipv6SrcAddress;
        }
        else
        {
            to.srcAddress.address = to.ipv4SrcAddress;
        }
        // The copy length comes from to's buffer, and to keeps its own arrays, so later reuse of
        // from does not change to.
        System.arraycopy( from.srcAddress.address, 0, to.srcAddress.address, 0, to.srcAddress.address.length );

        if( from.dstAddress.address.length == 16 )
        {
            to.dstAddress.address = to.ipv6DstAddress;
        }
        else
        {
            to.dstAddress.address = to.ipv4DstAddress;
        }
        System.arraycopy( from.dstAddress.address, 0, to.dstAddress.address, 0, to.dstAddress.address.length );

        to.nextHop = from.nextHop;
        to.packets = from.packets;
        // Octets, milliseconds and the interfaces are read through getters, so a subclass that
        // overrides them decides the copied value; the other fields are read directly.
        to.octets = from.getOctets();
        to.first = from.first;
        to.last = from.last;
        to.milliseconds = from.getMilliseconds();
        to.inputInterface = from.getInputInterface();
        to.outputInterface = from.getOutputInterface();
        to.srcPort = from.srcPort;
        to.dstPort = from.dstPort;
        to.protocol = from.protocol;
        to.diffServ = from.diffServ;
    }

    @Override
    public String toString()
    {
        StringBuilder result = new StringBuilder( 80 );
        result.append( "Flow " );
        result.append( inputInterface ).append( ':' ).append( srcAddress ).append( ':' ).append( srcPort );
        result.append( " / " );
        result.append( outputInterface ).append( ':' ).append( dstAddress ).append( ':' ).append( dstPort );
        result.append( " proto: " ).append( protocol );
        result.append( " octets: " ).append( octets );
        result.append( " packets: " ).append( packets );
        result.append( " time: " ).append( milliseconds );
        return result.toString();
    }
}
