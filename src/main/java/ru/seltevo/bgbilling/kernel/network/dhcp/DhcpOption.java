/*
 * Holds one DHCP option as a raw code byte and value bytes, and builds options from text settings.
 * parseOption maps a few names to fixed option codes; any other name must be a numeric code from 1
 * to 254. The value is encoded through parseAddresses or parseValue. Any parse failure is logged
 * and returns null, so callers only have to skip nulls.
 */
package ru.seltevo.bgbilling.kernel.network.dhcp;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;

import org.apache.log4j.Logger;

import ru.seltevo.common.Utils;
import seltevo.billing.common.IPUtils;

/**
 * Опция DHCP: код и значение.
 */
public class DhcpOption
{
    private static final Logger log = Logger.getLogger( DhcpOption.class );

    /**
     * ISO-8859-1 turns each character 0-255 into exactly one byte, so text values keep their
     * length in bytes.
     */
    private static final Charset CHARSET = Charset.forName( "ISO-8859-1" );

    public byte code;
    /**
     * The array is stored as passed in, and both fields are public and can be changed after
     * construction.
     */
    public byte[] value;

    public DhcpOption( byte code, byte[] value )
    {
        this.code = code;
        this.value = value;
    }

    /**
     * Опция по имени и текстовому значению.
     * Имена: gate/router (3), subnetMask/mask (1), dns (6), domain (15), leaseTime (51) или числовой код.
     * Значение: адреса через запятую/пробел (a.b.c.d), 0x... - байты в hex, число - 4 байта, иначе строка.
     *
     * @return опция или null, если имя или значение не разобраны
     */
    public static DhcpOption parseOption( String name, String value )
    {
        if( name == null || value == null )
        {
            return null;
        }
        try
        {
            final String n = name.trim();
            final String v = value.trim();
            int code;
            if( "gate".equals( n ) || "router".equals( n ) )
            {
                code = DhcpPacket.OPTION_ROUTER;
                return new DhcpOption( (byte)code, parseAddresses( v ) );
            }
            else if( "subnetMask".equals( n ) || "mask".equals( n ) )
            {
                code = DhcpPacket.OPTION_SUBNET_MASK;
                return new DhcpOption( (byte)code, parseAddresses( v ) );
            }
            else if( "dns".equals( n ) )
            {
                code = DhcpPacket.OPTION_DOMAIN_NAME_SERVER;
                return new DhcpOption( (byte)code, parseAddresses( v ) );
            }
            else if( "domain".equals( n ) )
            {
                return new DhcpOption( DhcpPacket.OPTION_DOMAIN_NAME, v.getBytes( CHARSET ) );
            }
            else if( "leaseTime".equals( n ) )
            {
                // The lease time is written as a 4-byte big-endian integer; for example 3600
                // becomes 00 00 0E 10.
                return new DhcpOption( DhcpPacket.OPTION_IP_ADDRESS_LEASE_TIME, ByteBuffer.allocate( 4 ).putInt( Integer.parseInt( v ) ).array() );
            }

            // A name that is neither a known name nor a number throws NumberFormatException, which
            // the catch below turns into null.
            code = Integer.parseInt( n );
            // Zero, 255 and anything outside 1-254 are refused; for example "66" gives code 66 and
            // "300" gives null.
            if( code <= 0 || code >= 255 )
            {
                return null;
            }
            return new DhcpOption( (byte)code, parseValue( v ) );
        }
        catch( RuntimeException e )
        {
            // This catch also covers the IllegalArgumentException from parseAddresses, so one bad
            // address drops the whole option.
            log.warn( "Can't parse DHCP option " + name + "=" + value + ": " + e.getMessage() );
            return null;
        }
    }

    private static byte[] parseValue( String v )
    {
        // Checks run in order: hex first, then an address list, then an integer, and anything else
        // is kept as text.
        if( v.startsWith( "0x" ) || v.startsWith( "0X" ) )
        {
            return Utils.hexStringToBytes( v );
        }
        if( v.matches( "\\d{1,3}(\\.\\d{1,3}){3}([,;\\s]+\\d{1,3}(\\.\\d{1,3}){3})*" ) )
        {
            return parseAddresses( v );
        }
        if( v.matches( "-?\\d+" ) )
        {
            // The number is parsed as a long and cut to 32 bits, so 4294967295 becomes -1, stored
            // as FF FF FF FF. A value outside the long range throws, and the option is dropped.
            return ByteBuffer.allocate( 4 ).putInt( (int)Long.parseLong( v ) ).array();
        }
        return v.getBytes( CHARSET );
    }

    private static byte[] parseAddresses( String v )
    {
        String[] parts = v.split( "[,;\\s]+" );
        ByteBuffer bb = ByteBuffer.allocate( parts.length * 4 );
        for( String part : parts )
        {
            // Only the form is checked here: four dot-separated groups of 1-3 digits.
            if( !part.matches( "\\d{1,3}(\\.\\d{1,3}){3}" ) )
            {
                throw new IllegalArgumentException( "Bad address: " + part );
            }
            bb.putInt( IPUtils.convertStringIPtoInt( part ) );
        }
        return bb.array();
    }

    @Override
    public String toString()
    {
        // The mask prints the code as 0-255 rather than as a signed byte; (byte)200 shows as 200,
        // not -56.
        return "DhcpOption[" + ( code & 0xFF ) + "]";
    }
}
