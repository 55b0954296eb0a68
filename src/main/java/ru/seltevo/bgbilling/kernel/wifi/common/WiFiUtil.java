/*
 * Static helpers in three groups: converting IPv4 addresses between byte arrays, packed ints and
 * dotted strings; sending and receiving WiFiPacket datagrams on a DatagramSocket; and posting a
 * request to a server's executer path with a random challenge that the answer must satisfy, then
 * reading the status of the returned XML.
 */
package ru.seltevo.bgbilling.kernel.wifi.common;

import seltevo.billing.module.common.Request;
import seltevo.billing.module.common.TransferData;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.URL;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.kernel.CommonTransferManager;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

public class WiFiUtil
{
    /**
     * Copies four bytes starting at from; throws if the array holds fewer than from + 4 bytes.
     */
    public static String getIp( byte[] data, int from )
    {
        byte[] ip = new byte[4];
        System.arraycopy( data, from, ip, 0, 4 );
        return getIp( ip );
    }

    public static String getIp( byte[] ip )
    {
        String result = "";
        for( int i = 0; i < 4; i++ )
        {
            result += Utils.unsignedByteToInt( ip[i] );
            if( i != 3 )
                result += ".";
        }
        return result;
    }

    public static String getIp( int ip )
    {
        String result = "";
        int shift = 24;
        for( int i = 0; i < 4; i++ )
        {
            result += ( ip >> shift ) & 0xff;
            if( i != 3 )
                result += ".";
            shift -= 8;
        }
        return result;
    }

    /**
     * Each part is shifted by 24, 16, 8, 0 in int arithmetic, so 192 << 24 is -1073741824; adding
     * 168 << 16, 1 << 8 and 2 gives -1062731518, which is 0xC0A80102 once cast back to int. With
     * fewer than four parts the low bytes stay zero.
     */
    public static int getIp( String ipString )
    {
        String ips[] = ipString.split( "\\." );
        long ip = 0;
        int shift = 24;
        for( String str : ips )
        {
            ip += Integer.valueOf( str ) << shift;
            shift -= 8;
        }
        return (int)ip;
    }

    /**
     * Big-endian: two bytes give first * 256 + second.
     */
    public static int byteToInt( byte[] buf )
    {
        int r = 0;
        int shift = ( buf.length - 1 ) * 8;
        for( int i = 0; i < buf.length; i++ )
        {
            r += Utils.unsignedByteToInt( buf[i] ) << shift;
            shift -= 8;
        }
        return r;
    }

    /**
     * Uses no destination address, so the socket must already be connected.
     */
    public static void sendPacket( DatagramSocket socket, WiFiPacket packet ) throws IOException
    {
        byte[] data = packet.serialize();
        DatagramPacket dataPack = new DatagramPacket( data, data.length );
        socket.send( dataPack );
    }

    public static void sendPacket( DatagramSocket socket, WiFiPacket packet, String host, int port ) throws IOException
    {
        byte[] data = packet.serialize();
        // The host is resolved on every call, either as a name or as a literal address.
        DatagramPacket dataPack = new DatagramPacket( data, data.length, InetAddress.getByName( host ), port );
        socket.send( dataPack );
    }

    public static WiFiPacket recievePacket( DatagramSocket socket, String secret ) throws IOException
    {
        // Blocks until a datagram arrives; bytes past 4096 are discarded, and the whole buffer
        // goes to parse, which reads only as far as the counts say.
        byte buf[] = new byte[4096];
        DatagramPacket dataPacketIn = new DatagramPacket( buf, buf.length );

        socket.receive( dataPacketIn );
        WiFiPacket packetIn = new WiFiPacket();
        packetIn.setSecret( secret );
        boolean ok = packetIn.parse( dataPacketIn.getData() );

        // Null when parse returns false; exceptions thrown by parse pass through to the caller.
        if( !ok )
        {
            packetIn = null;
        }

        return packetIn;
    }

    public static String checkStatus( Document doc )
    {
        String result = null;
        // A null document gives a fixed error message; otherwise the result is null unless status
        // is error or message.
        if( doc == null )
            return "неизвестная ошибка";
        Element data = doc.getDocumentElement();
        if( "data".equals( data.getNodeName() ) )
        {
            data = XMLUtils.getNode( doc, "data" );
        }
        // A missing status attribute yields an empty string, so the result stays null.
        String status = data.getAttribute( "status" );
        if( status.equals( "error" ) || status.equals( "message" ) )
        {
            result = Utils.getMessage( doc );
        }
        return result;
    }

    public static Document getDocument( Request request, String host, String login, String password )
    {
        Document doc = null;
        try
        {
            // host is used as a plain prefix, so it must include the scheme.
            URL url = new URL( host + "/executer" );

            TransferData TD = new TransferData( url );
            TD.setUser( login, password );

            // The random 24-character challenge goes into the request, and the answer must pass
            // CommonTransferManager.checkAnswer with it or null is returned.
            String challenge = Utils.randomAlphanumeric( 24 );

            request.setAttribute( Utils.swapWords( "GBiBllniSgceert" ), challenge );

            TD.postData( request );
            doc = TD.getDocument();

            if( !CommonTransferManager.checkAnswer( doc, challenge ) )
            {
                doc = null;
            }
        }
        catch( Exception ex )
        {
            ex.printStackTrace();
        }
        // Also null when building, sending or reading the request throws.
        return doc;

    }

}
