package ru.seltevo.bgbilling.kernel.network.radius.eap;

import javax.net.ssl.SSLException;

import ru.seltevo.bgbilling.kernel.network.radius.RadiusAttributeSet;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusListenerWorker;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusPacket;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusProcessor;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusSession;
import ru.seltevo.bgbilling.kernel.network.radius.nas.Nas;
import ru.seltevo.common.sql.ConnectionSet;

/**
 * One EAP method (TLS, PEAP, TTLS, MS-CHAPv2) driven by an {@link EAPSession}.
 */
public interface EAPAuthenticator<N extends Nas<?, ?, ?>, P>
{
	/**
	 * @return EAP type of the method (13 TLS, 21 TTLS, 25 PEAP, 26 MS-CHAPv2)
	 */
	public byte getAuthentificatorType();

	/**
	 * @return the first request of the method sent to the peer
	 */
	public EAPMessage start();

	/**
	 * Handles one EAP response of the peer and returns the next EAP message (request, success or failure).
	 */
	public EAPMessage authenticate( EAPMessage eap, RadiusSession<N, P> radiusSession, RadiusProcessor<?, N, P> processor,
									RadiusListenerWorker<N> req, N nas, RadiusPacket request, RadiusPacket response,
									ConnectionSet connectionSet, int logRecordId )
		throws SSLException;

	/**
	 * Checks the password of the tunnelled (inner) request.
	 */
	public boolean checkPassword( RadiusAttributeSet request, RadiusAttributeSet response, String openPassw, byte[] secret, byte[] authenticator );

	/**
	 * @return {recvKey, sendKey} (MS-MPPE) derived by the method, or null
	 */
	public byte[][] getMppeKeys();
}
