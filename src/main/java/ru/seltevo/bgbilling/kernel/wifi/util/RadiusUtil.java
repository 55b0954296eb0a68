/*
 * Sends RADIUS requests over UDP on behalf of portal users: PAP authentication to the auth server,
 * and accounting Start, Stop and Interim-Update to the accounting server. Hosts, ports, the shared
 * secret and the NAS identifier are copied from GlobalConfig when an instance is built. Every
 * request is built by makePacket, which adds the common attributes and a MAC looked up through
 * ARPUtil, and is then sent by sendPacket, which waits for one reply. Public methods catch every
 * exception, so failures show up as a null packet or false rather than as thrown errors.
 */
package ru.seltevo.bgbilling.kernel.wifi.util;

import seltevo.billing.server.radius.RadiusAttribute;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusDictionary;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusPacket;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusUtils;
import ru.seltevo.bgbilling.kernel.wifi.GlobalConfig;
import ru.seltevo.bgbilling.kernel.wifi.SetupData;
import ru.seltevo.bgbilling.kernel.wifi.common.WiFiUtil;
import ru.seltevo.common.Utils;

public class RadiusUtil
{
    private static Logger log = Logger.getLogger( RadiusUtil.class );

    private String accountHost = null;
    private String authHost = null;
    private int accountPort = 0;
    private int authPort = 0;
    /**
     * Shared secret used both to serialize packets in sendPacket and to hide the PAP password in
     * makeAuthPacket.
     */
    private byte[] secret = null;
    private String nasId = null;

    public RadiusUtil()
    {
        SetupData setup = GlobalConfig.getGlobalConfig().getSetup();
        initRadiusInfo( setup );
    }

    /**
     * Copies connection settings from GlobalConfig into the fields; the constructor calls it, so
     * the fields are set before any send.
     */
    private void initRadiusInfo( SetupData setup )
    {
        GlobalConfig cfg = GlobalConfig.getGlobalConfig();
        authHost = cfg.getAuthHost();
        accountHost = cfg.getAccountHost();
        authPort = cfg.getAuthPort();
        accountPort = cfg.getAccountPort();
        secret = cfg.getSecret();
        nasId = cfg.getNasId();

        log.debug( "portal init.." );
        log.debug( "authHost = " + authHost );
        log.debug( "accountHost = " + accountHost );
        log.debug( "authPort = " + authPort );
        log.debug( "accountPort = " + accountPort );
        log.debug( "secret = " + secret );
        log.debug( "nasId = " + nasId );
    }

    /**
     * Appends the realm to the login when one is given, adds the PAP password and returns the
     * server's reply, whose code tells accept from reject. Any failure, including a receive
     * timeout, returns null.
     */
    public RadiusPacket authUser( String login, String passwd, String ip, String realm, String acctSessionId )
    {
        RadiusPacket result = null;

        try
        {
            RadiusPacket packet = makeAuthPacket( login, passwd, ip, realm, secret, nasId, acctSessionId );

            result = sendPacket( packet, authHost, authPort );
        }
        catch( Exception e )
        {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * These three getters pass null as the default and also turn any exception into null, so null
     * means the attribute is missing or unreadable. This class passes -1 as the vendor code for
     * standard attributes.
     */
    public Integer getIntAtrrubuteValue( RadiusPacket authPacket, int vendorcode, int attrCode )
    {
        Integer result = null;
        try
        {
            result = authPacket.getIntAttribute( vendorcode, attrCode, null );
        }
        catch( Exception e )
        {

        }
        return result;
    }

    public byte[] getByteAtrrubuteValue( RadiusPacket authPacket, int vendorcode, int attrCode )
    {
        byte[] result = null;
        try
        {
            result = authPacket.getByteAttribute( vendorcode, attrCode, null );
        }
        catch( Exception e )
        {

        }
        return result;
    }

    public String getStringAtrrubuteValue( RadiusPacket authPacket, int vendorcode, int attrCode )
    {
        String result = null;
        try
        {
            result = authPacket.getStringAttribute( vendorcode, attrCode, null );
        }
        catch( Exception e )
        {

        }
        return result;
    }

    public boolean sendStartPacket( String login, String ip, String acctSessionId )
    {
        boolean result = false;
        try
        {
            RadiusPacket packet = makePacket( login, RadiusPacket.ACCOUNTING_REQUEST, ip, secret, nasId, acctSessionId );
            // In RADIUS accounting, Acct-Status-Type 1 means Start.
            packet.setIntAttribute( -1, RadiusDictionary.Acct_Status_Type, 1 );

            RadiusPacket response = sendPacket( packet, accountHost, accountPort );
            // Only an Accounting-Response counts as success; a timeout or any other error is
            // caught below and leaves the result false.
            result = response.getCode() == RadiusPacket.ACCOUNTING_RESPONSE;
        }
        catch( Exception e )
        {
            e.printStackTrace();
        }

        return result;
    }

    public boolean sendStopPacket( String login, String ip, long startTime, String acctSessionId )
    {
        boolean result = false;
        try
        {
            RadiusPacket packet = makePacket( login, RadiusPacket.ACCOUNTING_REQUEST, ip, secret, nasId, acctSessionId );
            // startTime is in milliseconds, and dividing by 1000 gives whole seconds: for example,
            // 90500 ms elapsed gives 90.
            long delta = System.currentTimeMillis() - startTime;
            // Acct-Status-Type 2 means Stop.
            packet.setIntAttribute( -1, RadiusDictionary.Acct_Status_Type, 2 );
            packet.setIntAttribute( -1, RadiusDictionary.Acct_Session_Time, (int)(delta / 1000) );

            RadiusPacket response = sendPacket( packet, accountHost, accountPort );
            result = response.getCode() == RadiusPacket.ACCOUNTING_RESPONSE;

        }
        catch( Exception e )
        {
            e.printStackTrace();
        }

        return result;
    }

    public boolean sendUpdatePacket( String login, String ip, long inputOctets, long outputOctetets, String acctSessionId, long startTime )
    {
        boolean result = false;
        try
        {
            RadiusPacket packet = makePacket( login, RadiusPacket.ACCOUNTING_REQUEST, ip, secret, nasId, acctSessionId );

            // Acct-Status-Type 3 means Interim-Update.
            packet.setIntAttribute( -1, RadiusDictionary.Acct_Status_Type, 3 );

            // high 32 bits of the byte counters
            int inputGigaWords = (int)(inputOctets >>> 32),
                outputGigaWords = (int)(outputOctetets >>> 32);

            // Example: 5,000,000,000 input bytes give 1 gigaword and a low part of 705,032,704,
            // since counters wider than 32 bits need both attributes.
            packet.setIntAttribute( -1, RadiusDictionary.Acct_Input_Gigawords, inputGigaWords );
            packet.setIntAttribute( -1, RadiusDictionary.Acct_Output_Gigawords, outputGigaWords );

            // low 32 bits of the byte counters
            int input = (int)(inputOctets & 0xFFFFFFFFL),
                output = (int)(outputOctetets & 0xFFFFFFFFL);

            // The int cast keeps all 32 low bits, so counts of 2^31 and above appear as negative
            // ints with the same bit pattern.
            packet.setIntAttribute( -1, RadiusDictionary.Acct_Input_Octets, input );
            packet.setIntAttribute( -1, RadiusDictionary.Acct_Output_Octets, output );

            long delta = System.currentTimeMillis() - startTime;
            packet.setIntAttribute( -1, RadiusDictionary.Acct_Session_Time, (int)(delta / 1000) );

            RadiusPacket response = sendPacket( packet, accountHost, accountPort );
            result = response.getCode() == RadiusPacket.ACCOUNTING_RESPONSE;
        }
        catch( Exception e )
        {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Serializes the packet with the secret into a 4096-byte buffer, sends one datagram from a new
     * socket and blocks up to 9 seconds for one reply. A timeout throws SocketTimeoutException to
     * the caller, and there is no retry.
     */
    private RadiusPacket sendPacket( RadiusPacket packet, String hostName, int port )
        throws SocketException, UnknownHostException, IOException, NoSuchAlgorithmException, InvalidKeyException, BGException
    {
        ByteBuffer bb = ByteBuffer.allocate( 4096 );
        packet.write( bb, secret );
        byte[] outBytes = bb.array();

        DatagramSocket socket = new DatagramSocket();
        socket.setSoTimeout( 9000 );

        InetAddress address = InetAddress.getByName( hostName );
        socket.connect( address, port );
        DatagramPacket outPacket = new DatagramPacket( outBytes, bb.limit(), address, port );
        DatagramPacket packetIn = new DatagramPacket( new byte[4096], 4096 );

        socket.send( outPacket );
        socket.receive( packetIn );
        socket.close();

        return RadiusPacket.parse( ByteBuffer.wrap( packetIn.getData() ) );
    }

    /**
     * An empty realm leaves the login unchanged; otherwise login "user" with realm "corp" becomes
     * "user@corp".
     */
    private RadiusPacket makeAuthPacket( String login, String passwd, String ip, String realm, byte[] secret, String nasId, String acctSessionId )
        throws NoSuchAlgorithmException, UnsupportedEncodingException
    {
        if( !Utils.isEmptyString( realm ) )
        {
            login = login + "@" + realm;
        }

        RadiusPacket packet = makePacket( login, RadiusPacket.ACCESS_REQUEST, ip, secret, nasId, acctSessionId );

        RadiusUtils.setPapPassword( packet, secret, passwd );

        return packet;
    }

    /**
     * Static counter shared by all instances. Each packet takes the next value mod 256, so
     * identifiers run 1 to 255, then 0, then repeat.
     */
    private static int identifier = 0;

    private static RadiusPacket makePacket( String login, byte code, String ip, byte[] secret, String nasId, String acctSessionId )
    {
        RadiusPacket packet = new RadiusPacket( code, (byte)((++identifier%256) & 0xFF) );
        RadiusAttribute attribute = new RadiusAttribute( RadiusDictionary.NAS_Identifier );
        attribute.setStringValue( nasId );

        packet.setStringAttribute( -1, RadiusDictionary.NAS_Identifier, nasId );

        // NAS-Port and Framed-IP-Address both carry the integer that WiFiUtil.getIp returns for
        // the client IP.
        packet.setIntAttribute( -1, RadiusDictionary.NAS_Port, WiFiUtil.getIp( ip ));

        packet.setStringAttribute( -1,  RadiusDictionary.Acct_Session_Id, acctSessionId );

        packet.setStringAttribute( -1,  RadiusDictionary.User_Name, login );

        packet.setIntAttribute( -1, RadiusDictionary.Framed_IP_Address, WiFiUtil.getIp( ip ) );

        // Runs a full arp listing for every packet built. Calling-Station-Id is added only when
        // the IP is in the ARP table.
        String mac = ARPUtil.getMACForIp( ip );

        if( mac != null )
            packet.setStringAttribute( -1, RadiusDictionary.Calling_Station_Id, mac );

        return packet;
    }

}
