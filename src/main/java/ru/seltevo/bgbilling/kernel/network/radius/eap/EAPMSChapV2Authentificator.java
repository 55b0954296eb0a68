/*
 * Runs the server side of EAP-MSCHAPv2 within an EAPSession. start sends a random 16-byte
 * challenge. authenticate takes the peer's reply, runs the RADIUS session's authentication and
 * answers with a Success or a Failure packet, and checkPassword checks the NT response against the
 * plain password. The challenge, the last peer response, the authenticator message and the
 * MS-CHAPv2 id are kept in fields, so start must run before authenticate. The state field moves
 * from challenge to accepting or rejecting and decides what the next peer message may be.
 */
package ru.seltevo.bgbilling.kernel.network.radius.eap;

import java.nio.ByteBuffer;
import java.security.SecureRandom;

import javax.net.ssl.SSLException;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.kernel.network.radius.MSUtils;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusAttributeSet;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusListenerWorker;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusPacket;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusProcessor;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusSession;
import ru.seltevo.bgbilling.kernel.network.radius.nas.Nas;
import ru.seltevo.common.Utils;
import ru.seltevo.common.sql.ConnectionSet;

public final class EAPMSChapV2Authentificator<N extends Nas<?, ?, ?>, P>
    implements EAPAuthenticator<N, P>
{
    public static byte OPCODE_CHALLENGE = 1;

    public static byte OPCODE_RESPONSE = 2;

    public static byte OPCODE_SUCCESS = 3;

    public static byte OPCODE_FAILURE = 4;

    private static final Logger log = Logger.getLogger( EAPMSChapV2Authentificator.class );

    private static final SecureRandom secureRandom = new SecureRandom();

    private EAPSession<N, P> session;

    private State state = State.challenge;

    private byte[] challenge;

    private byte[] authMessage;

    private byte msChapV2Id;

    /**
     * Post-incremented on each retry; with the >= 3 test the first three wrong passwords each get
     * a Failure with a new challenge, and the fourth is rejected.
     */
    private byte checkPasswordCount = 0;

    /**
     * Set by isAuthOk and read by checkPassword: 49 bytes, with the peer challenge at offsets 0 to
     * 15 and the NT response at 24 to 47.
     */
    private byte[] challengeResponse;

    public EAPMSChapV2Authentificator( EAPSession<N, P> session )
    {
        this.session = session;
    }

    @Override
    public EAPMessage authenticate( EAPMessage eap, RadiusSession<N, P> radiusSession,
                                    RadiusProcessor<?, N, P> processor, RadiusListenerWorker<N> req, N nas,
                                    RadiusPacket request, RadiusPacket response, ConnectionSet connectionSet, int logRecordId )
        throws SSLException
    {

        EAPMessage out = null;

        switch( state )
        {
            case challenge:
                // In challenge state, the reply to start's challenge goes straight to the password
                // check.
                break; // проверка пароля

            case rejecting:
                // проверка пароля в случае специальной ошибки
                if( eap.getData().capacity() < 2 )
                    return session.reject();
                break;

            case accepting:
                // After a Success the peer must send back exactly the one-byte Success opcode;
                // anything else rejects.
                if( eap.getData().capacity() == 1 && ( eap.getData().get( 0 ) == OPCODE_SUCCESS ) )
                    return session.accept();
                return session.reject();

            default:
                return session.reject();
        }

        log.debug( "Checking password" );

        byte[] responseBytes = new byte[49];

        final ByteBuffer eapData = eap.getData();
        // Needs the 5 header bytes plus the 49-byte response value, 54 bytes in all.
        if( eapData.capacity() < 5 + 49 )
            return session.reject();

        eapData.position( 5 ); // пропускаем OpCode, MS-CHAPv2ID, MS-Length, Value-size
        eapData.get( responseBytes, 0, 49 ); // Длина challenge + response

        if( isAuthOk( responseBytes, eap, radiusSession, processor, req, nas, request, response, connectionSet, logRecordId ) )
        {
            log.debug( "Password OK" );
            // формируем Success
            final int length = authMessage.length + 4;
            final ByteBuffer bb = ByteBuffer.wrap( new byte[length] );
            bb.put( OPCODE_SUCCESS );
            // Post-incrementing gives each Success or Failure a new id, counting up from the EAP
            // identifier that start stored.
            bb.put( msChapV2Id++ );
            bb.put( (byte) ( length >> 8 ) );
            bb.put( (byte) ( length & 0xff ) );
            bb.put( authMessage );

            out = new EAPMessage( EAPMessage.CODE_REQUEST, session.identifier, EAPMessage.TYPE_EAP_MSCHAP_V2, bb );

            state = State.accepting;
        }
        else
        {
            log.debug( "Password error" );
            // формируем Failure только если не подошёл пароль и число попыток не исчерпано
            if( session.errorCode != 2 || checkPasswordCount++ >= 3 )
                return session.reject();

            // новый challenge
            secureRandom.nextBytes( challenge );
            // сообщение M=      
            final StringBuilder sb = new StringBuilder( 80 );
            // Example: with the 16-byte challenge as 32 hex digits the text is 5+4+3+32+4+13 = 61
            // bytes, so the envelope length below is 65, written as 0x00 0x41.
            sb.append( "E=" );
            // можно E=648
            sb.append( "691" );
            sb.append( " R=" );
            sb.append( '1' );
            sb.append( " C=" );
            sb.append( bytesToString( challenge ) );
            sb.append( " V=3" );
            sb.append( " M=" );
            sb.append( "some error" );

            final byte[] data = sb.toString().getBytes();

            // формируем конверт сообщения
            final int length = data.length + 4;
            final ByteBuffer bb = ByteBuffer.wrap( new byte[length] );
            bb.put( OPCODE_FAILURE );
            bb.put( msChapV2Id++ );
            bb.put( (byte) ( length >> 8 ) );
            bb.put( (byte) ( length & 0xff ) );
            bb.put( data );

            out = new EAPMessage( EAPMessage.CODE_REQUEST, session.identifier, EAPMessage.TYPE_EAP_MSCHAP_V2, bb );

            state = State.rejecting;
        }

        return out;
    }

    protected final boolean isAuthOk( byte[] challengeResponse, EAPMessage eap, RadiusSession<N, P> radiusSession,
                                      RadiusProcessor<?, N, P> processor, RadiusListenerWorker<N> req, N nas,
                                      RadiusPacket request, RadiusPacket response, ConnectionSet connectionSet, int logRecordId )
    {
        this.challengeResponse = challengeResponse;

        if( ( session.errorCode != 0 ) && ( session.errorCode != 2 ) )
            return false;

        // A fresh empty packet on each try replaces the one from any earlier attempt.
        session.acceptPacket = new RadiusPacket( (byte)0, (byte)0 );
        int errorCode = radiusSession.authentication( processor, req, nas, request, session.acceptPacket, connectionSet,
                                                      logRecordId );

        session.errorCode = errorCode;

        if( errorCode == 0 )
            return true;

        return false;
    }

    @Override
    public boolean checkPassword( RadiusAttributeSet request, RadiusAttributeSet response, String openPassw,
                                  byte[] secret, byte[] authenticator )
    {
        try
        {
            byte[] peerChallenge = new byte[16];
            byte[] ntResponse = new byte[24];

            System.arraycopy( challengeResponse, 0, peerChallenge, 0, 16 );
            System.arraycopy( challengeResponse, 24, ntResponse, 0, 24 );

            authMessage = MSUtils.checkMSChapV2Password( challenge, peerChallenge, ntResponse,
                                                         session.userNameAttribute.getValue(), openPassw, null );
        }
        catch( Exception e )
        {
            log.error( e.getMessage(), e );
            return false;
        }

        // A null authMessage counts as a wrong password; errorCode 2 marks that case so
        // authenticate can offer a retry.
        if( authMessage != null )
            return true;
        else
            session.errorCode = 2;

        return false;
    }

    @Override
    public byte getAuthentificatorType()
    {
        return EAPMessage.TYPE_EAP_MSCHAP_V2;
    }

    /**
     * Writes two hex digits per byte, high nibble first, taken from Utils.HEX; null gives an empty
     * string. Example: byte 0x3A gives HEX[3] then HEX[10].
     */
    private static final String bytesToString( byte[] value )
    {

        final StringBuilder sb = new StringBuilder();

        if( value != null )
        {
            for( int i = 0; i < value.length; i++ )
            {
                sb.append( Utils.HEX[( value[i] & 0xF0 ) >> 4 ] );
                sb.append( Utils.HEX[value[i] & 0x0F] );
            }
        }

        return sb.toString();
    }

    @Override
    public byte[][] getMppeKeys()
    {
        return null;
    }

    @Override
    public EAPMessage start()
    {
        msChapV2Id = session.identifier;

        // генерируем challenge
        challenge = new byte[16];
        secureRandom.nextBytes( challenge );

        // 30 bytes: opcode 1, id 1, length 2, value size 1, challenge 16 and a 9-byte name, which
        // matches the length written below.
        final ByteBuffer data = ByteBuffer.wrap( new byte[30] );

        // The message wraps data before it is filled; getData clears the buffer before use, so the
        // position these puts leave does not matter.
        final EAPMessage out = new EAPMessage( EAPMessage.CODE_REQUEST, session.identifier,
                                               EAPMessage.TYPE_EAP_MSCHAP_V2, data );

        data.put( OPCODE_CHALLENGE ); // OP_Code
        data.put( msChapV2Id );
        data.put( (byte) 0 ); // Length
        data.put( (byte) 30 ); // 5 + challenge (16) + имя (9)
        data.put( (byte) 16 );
        data.put( challenge );
        data.put( (byte)'B' );
        data.put( (byte)'G' );
        data.put( (byte)'B' );
        data.put( (byte)'i' );
        data.put( (byte)'l' );
        data.put( (byte)'l' );
        data.put( (byte)'i' );
        data.put( (byte)'n' );
        data.put( (byte)'g' );

        return out;
    }

    enum State
    {
        challenge, rejecting, accepting
    }
}
