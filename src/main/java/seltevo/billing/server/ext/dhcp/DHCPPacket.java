/*
 * Holds one DHCP message for the gate. getDHCPPacket reads a datagram into the public header
 * fields and an ordered option list, createResponse builds a reply from the request's header, and
 * serialize writes it back to bytes. Options 53, 55 and 82 are also kept in their own fields.
 * Serialize writes 53 and 82 from those fields, not from the list, so a processor changes them
 * through the fields; other options go through getOption and setOption.
 */
package seltevo.billing.server.ext.dhcp;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Пакет DHCP (RFC 2131) для шлюза IPN: разбор датаграммы, ответ на запрос и сериализация.
 * Опция 82 (информация релей-агента) разбирается на подопции.
 */
public class DHCPPacket
{
    private static final Logger log = Logger.getLogger( "dhcp" );

    /**
     * These bytes must follow the header: parsing compares them one by one, and serialize writes
     * them right after the header.
     */
    private static final byte[] MAGIC_COOKIE = { 99, -126, 83, 99 };

    /**
     * Длина заголовка BOOTP до magic cookie.
     */
    private static final int HEADER_LENGTH = 236;

    /**
     * Indexed by the option 53 code; index 0 covers an absent or zero type.
     */
    private static final String[] MESSAGE_TYPES = { "UNKNOWN", "DHCPDISCOVER", "DHCPOFFER", "DHCPREQUEST", "DHCPDECLINE", "DHCPACK", "DHCPNAK", "DHCPRELEASE", "DHCPINFORM" };

    /**
     * Опция: код и значение.
     */
    public static class DHCPOption
    {
        public final byte code;
        public byte[] value;

        public DHCPOption( byte code, byte[] value )
        {
            this.code = code;
            this.value = value;
        }
    }

    /**
     * Опция с подопциями (опция 82: 1 - circuit id, 2 - remote id ...).
     */
    public static class DHCPSubOption
        extends DHCPOption
    {
        private final List<DHCPSubOption> subOptions = new ArrayList<DHCPSubOption>();

        public DHCPSubOption( byte code, byte[] value )
        {
            super( code, value );
        }

        /**
         * Разбор значения как последовательности подопций code, length, value.
         */
        void parseSubOptions()
        {
            // Walks code, length, value triples. For example, {1,2,a,b,2,5,x} yields sub-option 1
            // = {a,b}, then stops at i=4 because 4+2+5 exceeds 7 bytes; sub-options read before a
            // bad length are kept.
            for( int i = 0; i + 1 < value.length; )
            {
                byte scode = value[i];
                int slen = value[i + 1] & 0xFF;
                if( i + 2 + slen > value.length )
                {
                    break;
                }
                byte[] sval = new byte[slen];
                System.arraycopy( value, i + 2, sval, 0, slen );
                subOptions.add( new DHCPSubOption( scode, sval ) );
                i += 2 + slen;
            }
        }

        public DHCPSubOption getSubOption( byte code )
        {
            for( DHCPSubOption option : subOptions )
            {
                if( option.code == code )
                {
                    return option;
                }
            }
            return null;
        }
    }

    public byte op;
    public byte htype;
    public byte hlen;
    public byte hops;
    public int xid;
    public short secs;
    public short flags;
    public byte[] ciaddr = new byte[4];
    public byte[] yiaddr = new byte[4];
    public byte[] siaddr = new byte[4];
    public byte[] giaddr = new byte[4];
    public byte[] chaddr = new byte[16];
    public byte[] sname = new byte[64];
    public byte[] file = new byte[128];

    /**
     * Тип сообщения (опция 53), 0 - не задан.
     */
    public byte messageType;

    /**
     * Список запрошенных параметров (опция 55) или null.
     */
    public byte[] parameterRequestListOption;

    /**
     * Опция 82 или null.
     */
    public DHCPSubOption optionAgentInformation;

    private final List<DHCPOption> options = new ArrayList<DHCPOption>();

    public DHCPPacket()
    {
    }

    /**
     * Разбор пакета из буфера (позиция..лимит). Данные копируются, буфер можно переиспользовать.
     *
     * @return пакет или null, если это не DHCP пакет
     */
    public static DHCPPacket getDHCPPacket( ByteBuffer buffer )
    {
        // The slice starts at the caller's position, so reading never moves the caller's buffer.
        // It is big-endian, which matches network order for xid, secs and flags.
        ByteBuffer bb = buffer.slice();
        try
        {
            // Needs 236 header bytes plus 4 cookie bytes, 240 in all, before any field is read.
            if( bb.remaining() < HEADER_LENGTH + MAGIC_COOKIE.length )
            {
                log.warn( "Too short DHCP packet: " + bb.remaining() );
                return null;
            }

            DHCPPacket packet = new DHCPPacket();
            packet.op = bb.get();
            packet.htype = bb.get();
            packet.hlen = bb.get();
            packet.hops = bb.get();
            packet.xid = bb.getInt();
            packet.secs = bb.getShort();
            packet.flags = bb.getShort();
            bb.get( packet.ciaddr );
            bb.get( packet.yiaddr );
            bb.get( packet.siaddr );
            bb.get( packet.giaddr );
            bb.get( packet.chaddr );
            bb.get( packet.sname );
            bb.get( packet.file );

            for( int i = 0; i < MAGIC_COOKIE.length; i++ )
            {
                if( bb.get() != MAGIC_COOKIE[i] )
                {
                    log.warn( "Bad DHCP magic cookie" );
                    return null;
                }
            }

            while( bb.hasRemaining() )
            {
                byte code = bb.get();
                if( code == 0 )
                {
                    continue;
                }
                // The end option (255) stops parsing, as does a code in the last byte with no
                // length after it; options already read are kept.
                if( code == (byte)0xFF || !bb.hasRemaining() )
                {
                    break;
                }
                int length = bb.get() & 0xFF;
                // A length running past the datagram stops parsing, but the packet is still
                // returned with the options read so far.
                if( length > bb.remaining() )
                {
                    log.warn( "Option " + ( code & 0xFF ) + " is longer than the packet" );
                    break;
                }
                byte[] value = new byte[length];
                bb.get( value );
                packet.addParsedOption( code, value );
            }

            return packet;
        }
        catch( RuntimeException e )
        {
            // Any runtime failure while reading is logged and turned into null, like the other
            // rejections.
            log.error( "DHCP packet parse error: " + e.getMessage(), e );
            return null;
        }
    }

    private void addParsedOption( byte code, byte[] value )
    {
        // Fills the field for 53, 55 or 82 and always appends to the list. A repeated code
        // therefore leaves two list entries: getOption returns the first, while the field keeps
        // the last.
        switch( code )
        {
            case 53:
                // An empty option 53 gives type 0, which serialize treats as unset and does not
                // write.
                messageType = value.length > 0 ? value[0] : 0;
                break;
            case 55:
                parameterRequestListOption = value;
                break;
            case 82:
            {
                DHCPSubOption agent = new DHCPSubOption( code, value );
                agent.parseSubOptions();
                optionAgentInformation = agent;
                break;
            }
            default:
                break;
        }
        // For 82 the list holds the same DHCPSubOption object as optionAgentInformation, with its
        // sub-options already parsed.
        options.add( code == 82 ? optionAgentInformation : new DHCPOption( code, value ) );
    }

    /**
     * Ответ на запрос: поля заголовка берутся из запроса, опции 82 и 55 переносятся
     * (82 возвращается релей-агенту по RFC 3046). Тип ответа по умолчанию DHCPACK (продление аренды),
     * предложение (2) и отказ (6) задает процессор.
     */
    public DHCPPacket createResponse()
    {
        DHCPPacket response = new DHCPPacket();
        response.op = 2;
        response.messageType = 5;
        response.htype = htype;
        response.hlen = hlen;
        response.hops = hops;
        response.xid = xid;
        response.flags = flags;
        // These arrays are shared with the request, not copied, so writing into their bytes in the
        // response also changes the request.
        response.ciaddr = ciaddr;
        response.giaddr = giaddr;
        response.chaddr = chaddr;
        // Carried only as a field for the processor to read; serialize emits 55 only when it is in
        // the options list. The reply's options list starts empty, and yiaddr, siaddr, sname, file
        // and secs start at zero.
        response.parameterRequestListOption = parameterRequestListOption;
        response.optionAgentInformation = optionAgentInformation;
        return response;
    }

    public DHCPOption getOption( byte code )
    {
        for( DHCPOption option : options )
        {
            if( option.code == code )
            {
                return option;
            }
        }
        return null;
    }

    public void setOption( byte code, byte[] value )
    {
        setOption( new DHCPOption( code, value ) );
    }

    /**
     * Replaces the first option with the same code in place, keeping its position, or otherwise
     * appends. A null value keeps the slot, but serialize skips it.
     */
    public void setOption( DHCPOption option )
    {
        for( int i = 0; i < options.size(); i++ )
        {
            if( options.get( i ).code == option.code )
            {
                options.set( i, option );
                return;
            }
        }
        options.add( option );
    }

    public boolean isFromRelayAgent()
    {
        return notZero( giaddr );
    }

    public boolean isClientAddressSet()
    {
        return notZero( ciaddr );
    }

    private static boolean notZero( byte[] address )
    {
        if( address == null )
        {
            return false;
        }
        for( byte b : address )
        {
            if( b != 0 )
            {
                return true;
            }
        }
        return false;
    }

    public String getMessageTypeString()
    {
        // The mask reads the type as 0..255, so 3 gives DHCPREQUEST and 9 gives "UNKNOWN(9)"
        // instead of a negative index.
        int type = messageType & 0xFF;
        return type < MESSAGE_TYPES.length ? MESSAGE_TYPES[type] : "UNKNOWN(" + type + ")";
    }

    /**
     * Сериализация: заголовок, cookie, тип сообщения (53), остальные опции, 82 последней, конец (255).
     * Пакет дополняется до 300 байт (минимум BOOTP).
     */
    public byte[] serialize()
    {
        // Options totalling more than this fixed buffer make put throw BufferOverflowException.
        ByteBuffer bb = ByteBuffer.allocate( 1500 );
        bb.put( op );
        bb.put( htype );
        bb.put( hlen );
        bb.put( hops );
        bb.putInt( xid );
        bb.putShort( secs );
        bb.putShort( flags );
        bb.put( ciaddr, 0, 4 );
        bb.put( yiaddr, 0, 4 );
        bb.put( siaddr, 0, 4 );
        bb.put( giaddr, 0, 4 );
        bb.put( chaddr, 0, 16 );
        bb.put( sname, 0, 64 );
        bb.put( file, 0, 128 );
        bb.put( MAGIC_COOKIE );

        // Type 53 always comes first, taken from messageType; any 53 in the list is skipped, so
        // setOption on 53 does not change the output.
        if( messageType != 0 )
        {
            bb.put( (byte)53 ).put( (byte)1 ).put( messageType );
        }
        for( DHCPOption option : options )
        {
            if( option.code == 53 || option.code == 82 || option.value == null )
            {
                continue;
            }
            putOption( bb, option );
        }
        if( optionAgentInformation != null )
        {
            putOption( bb, optionAgentInformation );
        }
        bb.put( (byte)0xFF );

        // For example, the header, cookie, type (3 bytes), an 8-byte option 82 (10 bytes) and the
        // end byte make 254 bytes, padded with 46 zeros; longer packets keep their exact length.
        while( bb.position() < 300 )
        {
            bb.put( (byte)0 );
        }

        byte[] result = new byte[bb.position()];
        bb.flip();
        bb.get( result );
        return result;
    }

    private static void putOption( ByteBuffer bb, DHCPOption option )
    {
        bb.put( option.code );
        bb.put( (byte)option.value.length );
        bb.put( option.value );
    }

    @Override
    public String toString()
    {
        return getMessageTypeString() + " xid=" + Integer.toHexString( xid ) + " options=" + options.size();
    }
}
