/*
 * Runs the inner phase of PEAP version 0 inside the TLS tunnel that EAPTLSAuthenticator sets up.
 * Each call of tunneledAuthentificating reads the decrypted application bytes from tunnel,
 * rebuilds an EAP message from them, advances the private State machine and writes the next inner
 * message back with tunnel.putAppBuffer. The machine first asks for identity, then starts an
 * EAP-MS-CHAPv2 authenticator and relays messages to it. After that method succeeds, it sends a
 * Result TLV and waits for the client's echo before copying the inner accept attributes into the
 * RADIUS response. The shared session supplies the identifier and the rejection flag.
 */
package ru.seltevo.bgbilling.kernel.network.radius.eap;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.kernel.network.radius.MSUtils;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusAttributeSet;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusDictionary;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusListenerWorker;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusPacket;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusProcessor;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusSession;
import ru.seltevo.bgbilling.kernel.network.radius.nas.Nas;
import ru.seltevo.common.Utils;
import ru.seltevo.common.sql.ConnectionSet;

public final class EAPPEAPAuthenticator0<N extends Nas<?, ?, ?>, P>
    extends EAPTLSAuthenticator<N, P>
{
    private static final Logger logger = Logger.getLogger(EAPPEAPAuthenticator0.class);

    /**
     * PEAP на основе версии 0.
     */
    public static final byte[] PEAPv0_START_A = new byte[]{0x20};

    /**
     * Inner-phase steps: none sends the identity request, auth relays to the inner method,
     * accepting checks the client's reply to the success TLV, and rejectingNAK ends the exchange
     * after a NAK. Transitions happen only inside tunneledAuthentificating.
     */
    enum State
    {
        none,
        auth,
        accepting,
        rejectingNAK;
    }

    /**
     * Kept for the whole PEAP exchange, so each call resumes where the previous one stopped; it
     * starts at none, which the default branch handles.
     */
    private State state = State.none;

    /**
     * Inner method, created on the first call in state auth; checkPassword delegates to it, so it
     * must exist before checkPassword is called.
     */
    private EAPAuthenticator<N, P> authenticator = null;

    public EAPPEAPAuthenticator0(EAPSession<N, P> session)
    {
        super(session);
    }

    @Override
    public EAPMessage start()
    {
        // The shared session identifier is pre-incremented, so this request carries a fresh value
        // that the client's reply must echo; the body is only the single PEAPv0_START_A byte.
        return new EAPMessage(EAPMessage.CODE_REQUEST, ++session.identifier, EAPMessage.TYPE_PEAP, ByteBuffer.wrap(PEAPv0_START_A));
    }

    @Override
    protected byte tunneledAuthentificating(
	    EAPMessage _eap, RadiusSession<N, P> radiusSession, RadiusProcessor<?, N, P> processor, RadiusListenerWorker<N> req, N nas, RadiusPacket request, RadiusPacket response, ConnectionSet cs, int log_record_id)
        throws Exception
    {
        byte[] in = tunnel.getAppBuffer();
	if (logger.isDebugEnabled())
	    logger.debug("tunnel in:" + Utils.bytesToString(in));
        // split EAP message: control byte EAPv0 and data
        EAPMessage eap;
        // Inner PEAPv0 payloads carry no EAP header, so the first byte is taken as the type and
        // the rest as data, while code and identifier are copied from the outer message; an empty
        // buffer gives type 0 and no data.
        if(in.length > 0)
            eap = new EAPMessage(_eap.code, _eap.identifier, in[0], ByteBuffer.wrap(Arrays.copyOfRange(in, 1, in.length)));
        else
            eap = new EAPMessage(_eap.code, _eap.identifier, (byte)0, null);
        EAPMessage out;
        byte result;
        switch(state)
        {
            case auth:
                // do authentificatorion
                if(authenticator == null) // select auth method
                {
                    // The first message seen in state auth is not inspected: whatever the client
                    // sent, MS-CHAPv2 is started and its start request is tunneled.
                    authenticator = new EAPMSChapV2Authentificator<N, P>(session);
                    out = authenticator.start();
                    result = 11;
                    break;
                }
                // Notifications are passed to the inner method along with its own type; any other
                // type ends the exchange.
                if(eap.type != authenticator.getAuthentificatorType() && eap.type != EAPMessage.TYPE_NOTIFICATION)
                {
                    if(eap.type == EAPMessage.TYPE_NAK)
                    {
                        logger.debug("Recieve NAK");
                        // A NAK gets a failure Result TLV and moves to rejectingNAK, so the next
                        // call returns -1 without writing to the tunnel.
                        out = new EAPMessage(EAPMessage.CODE_REQUEST, session.identifier, EAPMessage.TYPE_EAP_TLV, ByteBuffer.wrap(TLV.tlvResultFailure));
                        state = State.rejectingNAK;
                        result = 11;
                        break;
                    }
                    out = reject();
                    result = 11;
                    break;
                }
		out = authenticator.authenticate(eap, radiusSession, processor, req, nas, request, response, cs, log_record_id);
                // Only the code of the inner reply is used. A request is tunneled through the
                // common exit below. Success and any other code return at once, writing with
                // toByteArray, which keeps the EAP header, and they skip the debug log.
                switch(out.code)
                {
                    case EAPMessage.CODE_REQUEST:
                        result = 11;
                        break;
                    case EAPMessage.CODE_SUCCESS:
                	tunnel.putAppBuffer(EAPMessage.toByteArray(EAPMessage.CODE_REQUEST, session.identifier, EAPMessage.TYPE_EAP_TLV, ByteBuffer.wrap(TLV.tlvResultSuccess)));
                    // From here the next call checks the client's answer to the success TLV.
                    state = State.accepting;
                    return 11;
                    default:
                	tunnel.putAppBuffer(reject().toByteArray());
                    return 11;
                }
                break;
            case accepting:
                // check Accept
                boolean success = true;
                // Compares the last six bytes of the tunnel data with tlvResultSuccess, which is
                // six bytes long, so the client's echoed Result TLV must end the buffer.
                for(int i = in.length - 6, j = 0; i < in.length; i++, j++)
                {
                    if(TLV.tlvResultSuccess[j] != in[i])
                    {
                        success = false;
                        break;
                    }
                }
                // On a match, the inner method's accept packet is copied into response after its
                // EAP-Message, Message-Authenticator, MS-CHAP2-Success and MPPE key attributes are
                // removed; a null session or acceptPacket just skips the copy.
                if(success)
                {
                    // add info to session.aceptPacket
                    if(session != null && session.acceptPacket != null)
                    {
                        // clear useless radius attributes
                        session.acceptPacket.removeAttributes(-1, RadiusDictionary.EAP_Message);
                        session.acceptPacket.removeAttributes(-1, RadiusDictionary.Message_Authenticator);
                        session.acceptPacket.removeAttributes(MSUtils.VENDOR_MICROSOFT, MSUtils.MS_CHAP2_SUCCESS);
                        session.acceptPacket.removeAttributes(MSUtils.VENDOR_MICROSOFT, MSUtils.MS_MPPE_SEND_KEY);
                        session.acceptPacket.removeAttributes(MSUtils.VENDOR_MICROSOFT, MSUtils.MS_MPPE_RECV_KEY);
                        response.addAttributes(session.acceptPacket);
                    }
                    return 2;
                }
                // A mismatch returns 3 without writing anything to the tunnel.
                return 3;
            case rejectingNAK:
                return -1;
            default:
                // send identity request
        	logger.debug("Identity request");
                out = new EAPMessage(EAPMessage.CODE_REQUEST, session.identifier, EAPMessage.TYPE_IDENTITY, null);
                state = State.auth;
                result = 11;
                break;
        }
	if (logger.isDebugEnabled())
	    logger.debug("tunnel out: " + Utils.bytesToString(out.toPEAPv0ByteArray()));
	// Common exit for the branches that break: out is written without its EAP header via
	// toPEAPv0ByteArray, matching the header-less parsing at the top.
	tunnel.putAppBuffer(out.toPEAPv0ByteArray());
        return result;
    }

    private EAPMessage reject()
    {
        // Setting rejectingWithErrorCode makes the session's checkPacket answer later packets with
        // a failure message.
        session.rejecting();
	return new EAPMessage(EAPMessage.CODE_REQUEST, session.identifier, EAPMessage.TYPE_EAP_TLV, ByteBuffer.wrap(TLV.tlvResultFailure));
    }

    @Override
    public byte getAuthentificatorType()
    {
        // EAPSession.handshake compares this value with the type of each incoming outer message.
        return 25;
    }

    @Override
    public boolean checkPassword(RadiusAttributeSet request, RadiusAttributeSet response, String openPassw, byte[] secret, byte[] authenticator)
    {
        return this.authenticator.checkPassword(request, response, openPassw, secret, authenticator);
    }

    /**
     * Encodes the Result TLVs exchanged in the tunnel; the instance method and the static method
     * produce the same bytes.
     */
    protected static final class TLV
    {
        public final boolean mandatory;
        public final int type;
        public final byte[] value;

        protected TLV(boolean mandatory, int type, byte[] value)
        {
            this.mandatory = mandatory;
            this.type = type;
            this.value = value;
        }
        
        public byte[] getBytesData()
        {
            byte[] result = new byte[value.length + 4];
            // Same encoding as the static getBytesData below, applied to this instance's fields.
            result[0] = (byte)(type >> 8);
            result[1] = (byte)(type & 0xff);
            result[0] = (byte)(result[0] & 0xbf);
            if(mandatory)
                result[0] = (byte)(result[0] | 0x80);
            else
                result[0] = (byte)(result[0] & 0x7f);
            result[2] = (byte)(value.length >> 8);
            result[3] = (byte)(value.length & 0xff);
            System.arraycopy(value, 0, result, 4, value.length);
            return result;
        }

        /**
         * Example: type 3 with value {0, 1} encodes as 0x80 0x03 0x00 0x02 0x00 0x01, which is six
         * bytes; this is why the accepting check reads six bytes. The failure TLV differs only in
         * the last byte.
         */
        public static final byte[]
            tlvResultSuccess = getBytesData(true, 3, new byte[]{0, 1}),
            tlvResultFailure = getBytesData(true, 3, new byte[]{0, 2});
        
        /**
         * Layout: two type bytes with bit 0x40 of the high byte cleared and its top bit set only
         * when mandatory, then a two-byte big-endian value length, then the value. Type bits in
         * those two positions are overwritten.
         */
        public static byte[] getBytesData(boolean mandatory, int type, byte[] value) 
        {
            byte[] result = new byte[value.length + 4];
            result[0] = (byte)(type >> 8);
            result[1] = (byte)(type & 0xff);
            result[0] = (byte)(result[0] & 0xbf);
            if(mandatory)
                result[0] = (byte)(result[0] | 0x80);
            else
                result[0] = (byte)(result[0] & 0x7f);
            result[2] = (byte)(value.length >> 8);
            result[3] = (byte)(value.length & 0xff);
            System.arraycopy(value, 0, result, 4, value.length);
            return result;
        }
    }
}
