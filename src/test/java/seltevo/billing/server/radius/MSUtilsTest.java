package seltevo.billing.server.radius;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

import ru.seltevo.bgbilling.kernel.network.radius.MSUtils;

/** MS-CHAPv2 of the RADIUS server against the example of RFC 2759 section 9.2 and RFC 3079 (user "User", password "clientPass"). */
public class MSUtilsTest
{
	/**
	 * Each pair of hex digits gives one byte. An odd trailing digit is dropped because the length
	 * is halved with rounding down.
	 */
	static byte[] hex( String s )
	{
		byte[] b = new byte[s.length() / 2];
		for( int i = 0; i < b.length; i++ )
		{
			b[i] = (byte)Integer.parseInt( s.substring( 2 * i, 2 * i + 2 ), 16 );
		}
		return b;
	}

	static final byte[] AUTH_CHALLENGE = hex( "5B5D7C7D7B3F2F3E3C2C602132262628" );
	static final byte[] PEER_CHALLENGE = hex( "21402324255E262A28295F2B3A337C7E" );
	static final byte[] NT_RESPONSE = hex( "82309ECD8D708B5EA08FAA3981CD83544233114A3D85D6DF" );

	@Test
	public void authenticatorResponseAndKeys()
		throws Exception
	{
		byte[][] keys = new byte[2][];
		// keys is filled by the call. The answer is the authenticator response, "S=" followed by
		// 40 hex digits.
		byte[] answer = MSUtils.checkMSChapV2Password( AUTH_CHALLENGE, PEER_CHALLENGE, NT_RESPONSE, "User", "clientPass", keys );
		assertEquals( "S=407A5589115FD0D6209F510FE9C04566932CDA56", new String( answer, StandardCharsets.US_ASCII ) );
		// RFC 3079 3.5.3: 128-bit send key of the server
		assertArrayEquals( hex( "8B7CDC149B993A1BA118CB153F56DCCB" ), keys[1] );
		// keys[0] is only checked for its 16-byte length.
		assertEquals( 16, keys[0].length );
	}

	@Test
	public void wrongPassword()
		throws Exception
	{
		// A wrong password gives null. A null keys array is accepted when no keys are wanted.
		assertNull( MSUtils.checkMSChapV2Password( AUTH_CHALLENGE, PEER_CHALLENGE, NT_RESPONSE, "User", "clientPasS", null ) );
		// a domain before the user name is not part of the challenge hash
		assertArrayEquals( MSUtils.checkMSChapV2Password( AUTH_CHALLENGE, PEER_CHALLENGE, NT_RESPONSE, "User", "clientPass", null ),
						   MSUtils.checkMSChapV2Password( AUTH_CHALLENGE, PEER_CHALLENGE, NT_RESPONSE, "DOMAIN\\User", "clientPass", null ) );
	}
}
