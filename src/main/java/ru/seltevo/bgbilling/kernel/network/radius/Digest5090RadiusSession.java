/*
 * Runs a two-step digest exchange. A request without Digest-Response gets an Access-Challenge
 * carrying the NAS realm and qop, the MD5 algorithm and, when needed, a new nonce. A request
 * carrying Digest-Response goes through authentication and is accepted when the result is 0.
 */
package ru.seltevo.bgbilling.kernel.network.radius;

import java.security.SecureRandom;
import java.util.Random;

import ru.seltevo.bgbilling.kernel.network.radius.nas.Nas;
import ru.seltevo.common.Utils;
import ru.seltevo.common.sql.ConnectionSet;

public class Digest5090RadiusSession<N extends Nas<?, ?, ?>, P>
	extends RadiusSession<N, P>
{
	private static final Random RANDOM = new SecureRandom();

	/**
	 * Kept on the session between the challenge and the answer. It is set only when a request has
	 * Digest-URI but no nonce.
	 */
	private String nonce;

	public Digest5090RadiusSession( byte[] state, String userName, RadiusAttribute.RadiusAttributeString userNameAttribute, P sessionParams )
	{
		super( state, userName, userNameAttribute, sessionParams );
	}

	@Override
	public void accessRequest( RadiusProcessor<?, N, P> processor, RadiusListenerWorker<N> req, N nas, RadiusPacket request, RadiusPacket response, ConnectionSet connectionSet, int log_record_id )
	{
		// 103 - Digest-Response
		if( request.getAttribute( -1, RadiusDictionary.Digest_Response ) != null )
		{
			// если есть ответ - это уже второй пакет
			int error_code = authentication( processor, req, nas, request, response, connectionSet, log_record_id );
			// A non-zero code leaves the response code as authentication set it.
			if( error_code == 0 )
			{
				// Access-Accept
				response.setCode( (byte)2 );
			}
		}
		else
		{
			// 105 - Digest-Nonce
			if( request.getAttribute( -1, RadiusDictionary.Digest_URI ) != null
				&& request.getAttribute( -1, RadiusDictionary.Digest_Nonce ) == null )
			{
				// в запросе нет nonce - сгенерируем его
				byte[] nonceBytes = new byte[8];
				// Eight random bytes give a nonce of 16 lowercase hex characters.
				RANDOM.nextBytes( nonceBytes );
				nonce = Utils.bytesToHexString( nonceBytes ).toLowerCase();

				response.setStringAttribute( -1, RadiusDictionary.Digest_Nonce, nonce );
			}

			// 104 - Digest-Realm, 110 - Digest-Qop, 111 - Digest-Algorithm
			response.setStringAttribute( -1, RadiusDictionary.Digest_Realm, nas.getDigestRealm() );
			response.setStringAttribute( -1, RadiusDictionary.Digest_Qop, nas.getDigestQop() );
			response.setStringAttribute( -1, RadiusDictionary.Digest_Algorithm, "MD5" );

			// Access-Challenge
			response.setCode( (byte)11 );
		}
	}
}
