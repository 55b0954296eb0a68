/*
 * Keeps the state of one EAP conversation across RADIUS Access-Requests: the current EAP
 * identifier, an Action step, the outer authenticator chosen on first contact, and the last
 * response for answering retransmits. accessRequest parses the EAP message from the request.
 * handshake either chooses PEAP or TTLS from the NAS setting eap.type or hands the message to the
 * chosen authenticator. The resulting EAP code becomes an Access-Challenge, an Access-Accept with
 * MPPE keys, or an Access-Reject. Authenticators call back into reject, rejecting, accept,
 * rejectWithNotify and checkPacket, and they read and bump identifier directly.
 */
package ru.seltevo.bgbilling.kernel.network.radius.eap;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Random;

import javax.net.ssl.SSLException;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.kernel.network.radius.MSUtils;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusAttribute;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusAttributeSet;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusDictionary;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusListenerWorker;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusPacket;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusProcessor;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusSession;
import ru.seltevo.bgbilling.kernel.network.radius.nas.Nas;
import ru.seltevo.common.sql.ConnectionSet;

/**
 * EAP session.
 */
public class EAPSession<N extends Nas<?, ?, ?>, P>
    extends RadiusSession<N, P>
{
    private static final Logger logger = Logger.getLogger(EAPSession.class);
    
    private static final byte BYTE_0 = 0;
    private static final byte BYTE_4 = 4;
    
    /**
     * Code 0 means the response is already filled: checkPacket returns this after copying a stored
     * reply, and accessRequest0 then leaves the response untouched.
     */
    private static final EAPMessage nullEAPMessage = new EAPMessage((byte)0, (byte)0, (byte)0, null);

    /**
     * A signed byte that wraps from 127 to -128; checkPacket increments it on each accepted
     * packet, and EAPPEAPAuthenticator0.start pre-increments it for new requests.
     */
    public byte identifier;
    /**
     * Starts at identity; changed by checkPacket, rejecting and rejectWithNotify.
     */
    public Action action = Action.identity;

    protected EAPAuthenticator<N, P> authenticator;

    /**
     * Action to return to once the client answers a notification.
     */
    private Action previous;
    /**
     * Response object of the last accepted packet, copied into the reply when the client repeats
     * the previous identifier.
     */
    private RadiusPacket lastResponsePacket;

    /**
     * Read by EAPPEAPAuthenticator0 in its accepting step, which copies the remaining attributes
     * into the final response and skips a null value.
     */
    protected RadiusPacket acceptPacket;

    private static Random random = new SecureRandom();

    /**
     * Each session gets 16 random bytes from the shared SecureRandom, passed to RadiusSession's
     * constructor along with the user name.
     */
    private static byte[] newState()
    {
        byte[] result = new byte[16];
        random.nextBytes(result);

        return result;
    }

    public EAPSession(String userName, RadiusAttribute.RadiusAttributeString userNameAttribute, P sessionParams)
    {
        super(newState(), userName, userNameAttribute, sessionParams);
    }

    @Override
    public boolean checkPassword(Nas<?, ?, ?> nas, RadiusAttributeSet request, RadiusAttributeSet response, String openPassw, byte[] secret, byte[] authenticator)
    {
        // Delegates to the outer authenticator, so handshake must have created it first; the nas
        // argument is not passed on.
        return this.authenticator.checkPassword(request, response, openPassw, secret, authenticator);
    }

    @Override
    public void accessRequest(RadiusProcessor<?, N, P> processor, RadiusListenerWorker<N> req, N nas, RadiusPacket request, RadiusPacket response, ConnectionSet cs, int log_record_id)
    {
	// The trace is logged after processing, so it shows the action this request left behind.
	accessRequest0(processor, req, nas, request, response, cs, log_record_id);
	
	if (logger.isTraceEnabled())
	    logger.trace("EAP session state: " + action);
    }
    
    private void accessRequest0(RadiusProcessor<?, N, P> processor, RadiusListenerWorker<N> req, N nas, RadiusPacket request, RadiusPacket response, ConnectionSet cs, int log_record_id)
    {
        EAPMessage eap = EAPMessage.newEAPMessage(request), result = null;
        // Starts as failure, so an SSLException from handshake, which leaves result null, reaches
        // the default branch and produces an Access-Reject without reading result.
        int code = EAPMessage.CODE_FAILURE;
        try
        {
            result = handshake(eap, processor, req, nas, request, response, cs, log_record_id);
            code = result.code;
        }
        catch (SSLException e1)
        {
	    logger.error(e1.getMessage(), e1);
        }

        // Example: a request code from the authenticator gives an Access-Challenge carrying result
        // as EAP-Message attributes, while code 0 keeps the replayed response.
        switch(code)
        {
            case 0:
                break;
            case EAPMessage.CODE_REQUEST:
                response.setAttributes(-1, RadiusDictionary.EAP_Message, result.toRadiusAttributes());
                response.setCode(RadiusPacket.ACCESS_CHALLENGE);
                break;
            case EAPMessage.CODE_SUCCESS:
                response.setAttribute(userNameAttribute);
                // EAP Success is four bytes: the code, the identifier echoed from the request, and
                // a two-byte length of 4 whose high byte stays 0.
                byte[] value = new byte[4];
                value[0] = EAPMessage.CODE_SUCCESS; // code
                value[1] = eap.identifier; // identifier
                value[3] = BYTE_4; // length
                // add success message
                response.setByteAttribute(-1, RadiusDictionary.EAP_Message, value);
                response.removeAttributes(-1, RadiusDictionary.State);
                // keys[1] and keys[0] are passed to addMppeKeys in that order; if the digest
                // algorithm is missing, the error is logged and the accept is still sent without
                // keys.
                byte[][] keys = authenticator.getMppeKeys();
                if(keys != null)
                {
                    try 
                    {
                        MSUtils.addMppeKeys(request, response, keys[1], keys[0], nas.getSecret(), request.getAuthenticator(), false);
                    }
                    catch (NoSuchAlgorithmException e)
                    {
                        logger.error(e.getMessage(), e);
                    }
                }
                response.setCode(RadiusPacket.ACCESS_ACCEPT);
                break;
            default:
                response.setAttribute(userNameAttribute);
                // The reject reuses the same four-byte layout, with BYTE_4 in both the first byte
                // and the low length byte.
                value = new byte[4];
                value[0] = BYTE_4; // code
                value[1] = eap.identifier; // identifier
                value[3] = BYTE_4; // length
                response.setByteAttribute(-1, RadiusDictionary.EAP_Message, value);
                response.setCode(RadiusPacket.ACCESS_REJECT);
        }
    }

    private EAPMessage handshake(EAPMessage eap, RadiusProcessor<?, N, P> processor, RadiusListenerWorker<N> req, N nas, RadiusPacket request, RadiusPacket response, ConnectionSet cs, int log_record_id)
        throws SSLException
    {
        // With no authenticator yet, the first message of any type other than NAK starts one; a
        // NAK is rejected with type 0 because no authenticator exists to name.
        if(authenticator == null)
            switch(eap.type)
            {
                case EAPMessage.TYPE_NAK:
                    logger.debug("Recieve NAK");
                	return reject();
                default:
                    try
                    {
                        // eap.type from the NAS config picks the method: the TTLS type selects
                        // EAPTTLSAuthenticator0, and any other value, or the default when the key
                        // is absent, selects PEAP version 0.
                        switch(nas.getConf().getInt("eap.type", EAPMessage.TYPE_PEAP))
                        {
                            case EAPMessage.TYPE_EAP_TTLS:
                                authenticator = new EAPTTLSAuthenticator0<N, P>(this);
                                return authenticator.start();
                            case EAPMessage.TYPE_PEAP:
                            default:
                                authenticator = new EAPPEAPAuthenticator0<N, P>(this);
                                return authenticator.start();
                        }
                    }
                    catch(IllegalStateException ise)
                    {
                        // An IllegalStateException while reading the config is treated as EAP
                        // being disabled and ends in a reject.
                        logger.warn("EAP is not enabled");
                    }
                    return reject();
            }
        // Once an authenticator is chosen, only its own type and notifications are passed on; a
        // NAK gets a notification asking the user to choose PEAP, and any other type gets a plain
        // failure.
        if(eap.type != authenticator.getAuthentificatorType() && eap.type != EAPMessage.TYPE_NOTIFICATION)
        {
            if(eap.type == EAPMessage.TYPE_NAK)
            {
                logger.debug("Recieve NAK");
                return rejectWithNotify(response, "Установите проверка подлинности: тип EAP: Защищенные EAP (PEAP)");
            }
            return reject();
        }
        return authenticator.authenticate(eap, this, processor, req, nas, request, response, cs, log_record_id);
    }

    final public EAPMessage reject()
    {
        // The failure carries the current identifier and the authenticator's type, or 0 before one
        // exists; it does not change action.
        return new EAPMessage(EAPMessage.CODE_FAILURE, identifier, authenticator != null ? authenticator.getAuthentificatorType() : BYTE_0, null);
    }
    
    final public void rejecting()
    {
	// Only sets the action; the caller builds the reply itself.
	action = Action.rejectingWithErrorCode;
    }

    final public EAPMessage accept()
    {
        // Needs authenticator to be set, because its type is read.
        return new EAPMessage(EAPMessage.CODE_SUCCESS, identifier, authenticator.getAuthentificatorType(), null);
    }

    final public EAPMessage rejectWithNotify(RadiusPacket response, String message)
    {
        // With a message, a notification request is returned and previous is set to rejecting, so
        // that when the client answers, checkPacket restores rejecting and replies with a failure.
        // A null message, or a failed cp1251 encoding, returns a failure at once.
        if(message != null)
        {
            try
            {
                action = Action.notify;
                previous = Action.rejecting;
                return new EAPMessage(EAPMessage.CODE_REQUEST, identifier, EAPMessage.TYPE_NOTIFICATION, ByteBuffer.wrap(message.getBytes("cp1251"))); // request = notify
            }
            catch(UnsupportedEncodingException ex)
            {
                ex.printStackTrace();
            }
        }
        action = Action.rejecting;
        return new EAPMessage(EAPMessage.CODE_FAILURE, identifier, EAPMessage.TYPE_NOTIFICATION, null);
    }

    final public EAPMessage checkPacket(EAPMessage eap, RadiusPacket response)
    {
        // An identifier one below the expected value is taken as a retransmit and answered with
        // the stored response. The comparison is done as bytes, so an expected 0 pairs with -1.
        // Any other mismatch is rejected without advancing the identifier.
        if(eap.identifier != identifier)
        {
            if(eap.identifier == (byte)(identifier - 1) && lastResponsePacket != null)
            {
                response.fromPacket(lastResponsePacket);
                return nullEAPMessage;
            }
            logger.warn("EAP identifier fault");
            return reject();
        }
        // On a match the current response object is remembered before identifier moves on, so a
        // repeat of this packet can be answered later.
        lastResponsePacket = response;
        identifier++;
        // приходит сообщение типа EAP-Message, type=2, identifier=11 - это ответ клиента на отправку в handshake message notify, identifier инкрементируется, а состояние не изменяется - это в предыдущем пакете надо было отпарсить

        if(action == Action.notify)
            action = previous;
        // A null result tells the caller to keep processing. identity needs at least two data
        // bytes and then moves to handshaking, the rejecting states give a failure, accepting
        // gives a success, and other actions fall through to null.
        switch(action)
        {
            case identity:
                if(eap.getData().remaining() < 2) // if data no
                    return reject();
                action = Action.handshaking;
                break;
            case rejectingWithErrorCode:
            case rejecting:
                return reject();
            case accepting:
                return accept();
        }
        return null;
    }

    public static void main(String[] args)
    {
        System.out.println(new String(new byte[]{74, 65, 73, 74}));
    }

    /**
     * Текущее действие.
     */
    public enum Action
    {
        /** запрос идентификации клиента. */
        identity,
        /** установление защищенного соединения. */
        handshaking,
        /** ожидание следующего сообщения. */
        handshaking_waitnext,
        /** отправлено уведомление клиенту. */
        notify,
        /** send EAP message. */
        messaging,
        /** rejecting with error code. */
        rejectingWithErrorCode,
        /** send failed.*/
        rejecting,
        /** send success. */
        accepting
    }
}
