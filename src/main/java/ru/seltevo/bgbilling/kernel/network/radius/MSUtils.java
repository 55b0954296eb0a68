/*
 * Implements the server side of MS-CHAPv2 for RADIUS. The attribute-level check takes the
 * challenge and the 50-byte response out of the request. The byte-level check recomputes the NT
 * response from the password with md4, SHA-1 and DES; on a match it builds the authenticator
 * response and the MPPE send and receive keys. addMppeKeys passes those keys to encryptKey, which
 * salts them and masks them with MD5 of the shared secret and the request authenticator before
 * they become vendor attributes of the response. The only shared state is the logger and one
 * random source for salts.
 */
package ru.seltevo.bgbilling.kernel.network.radius;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.log4j.Logger;

/**
 * Microsoft RADIUS extensions: MS-CHAPv2 (RFC 2759) password check, MPPE keys (RFC 3079)
 * and their encoding in MS-MPPE-Send-Key/Recv-Key (RFC 2548).
 */
public class MSUtils
{
	private static final Logger logger = Logger.getLogger( MSUtils.class );

	/** Vendor-Id of Microsoft. */
	public static final int VENDOR_MICROSOFT = 311;

	/**
	 * Microsoft vendor attribute types (RFC 2548) that are read from the request or written to the
	 * response.
	 */
	public static final int MS_MPPE_ENCRYPTION_POLICY = 7;
	public static final int MS_MPPE_ENCRYPTION_TYPES = 8;
	public static final int MS_CHAP_CHALLENGE = 11;
	public static final int MS_MPPE_SEND_KEY = 16;
	public static final int MS_MPPE_RECV_KEY = 17;
	public static final int MS_CHAP2_RESPONSE = 25;
	public static final int MS_CHAP2_SUCCESS = 26;

	/**
	 * Fixed strings of RFC 2759 GenerateAuthenticatorResponse, hashed as ASCII in the first and
	 * second SHA-1 passes.
	 */
	private static final byte[] AUTH_MAGIC_1 = "Magic server to client signing constant".getBytes( StandardCharsets.US_ASCII );
	private static final byte[] AUTH_MAGIC_2 = "Pad to make it do more than one iteration".getBytes( StandardCharsets.US_ASCII );

	/**
	 * RFC 3079 strings: the master key magic, and the two strings that tell the receive start key
	 * from the send start key.
	 */
	private static final byte[] MPPE_MASTER_MAGIC = "This is the MPPE Master Key".getBytes( StandardCharsets.US_ASCII );
	private static final byte[] MPPE_MAGIC_2 = "On the client side, this is the send key; on the server side, it is the receive key.".getBytes( StandardCharsets.US_ASCII );
	private static final byte[] MPPE_MAGIC_3 = "On the client side, this is the receive key; on the server side, it is the send key.".getBytes( StandardCharsets.US_ASCII );

	/**
	 * Supplies the two random salt bytes of each encrypted key.
	 */
	private static final SecureRandom random = new SecureRandom();

	/**
	 * Checks MS-CHAP2-Response of the request against the password; on success puts MS-CHAP2-Success
	 * and the MPPE keys into the response.
	 *
	 * @param addTypesAndPolicy also add MS-MPPE-Encryption-Policy and -Types
	 */
	public static boolean checkMSChapV2Password( RadiusAttributeSet request, RadiusAttributeSet response, String openPassw,
												 byte[] secret, byte[] authenticator, boolean addTypesAndPolicy )
	{
		// A missing challenge, response or password makes the check fail quietly, without a log
		// line.
		byte[] challenge = request.getByteAttribute( VENDOR_MICROSOFT, MS_CHAP_CHALLENGE, null );
		byte[] chapResponse = request.getByteAttribute( VENDOR_MICROSOFT, MS_CHAP2_RESPONSE, null );
		if( challenge == null || chapResponse == null || openPassw == null )
		{
			return false;
		}
		// The value is Ident (1), Flags (1), Peer-Challenge (16), Reserved (8) and NT-Response
		// (24), so any other length cannot be split below.
		if( chapResponse.length != 50 )
		{
			logger.warn( "MS-CHAP2-Response length " + chapResponse.length + ", must be 50" );
			return false;
		}

		// A missing User-Name is hashed as an empty name.
		String userName = request.getStringAttribute( -1, RadiusDictionary.User_Name, "" );
		// The ident is echoed as the first byte of MS-CHAP2-Success.
		byte ident = chapResponse[0];
		// Bytes 2..17 are the peer challenge and bytes 26..49 are the NT response. The flags byte
		// and the reserved bytes are not read.
		byte[] peerChallenge = Arrays.copyOfRange( chapResponse, 2, 18 );
		byte[] ntResponse = Arrays.copyOfRange( chapResponse, 26, 50 );

		// The byte-level check fills this with {recvKey, sendKey}, and only when the password
		// matches.
		byte[][] keys = new byte[2][];
		byte[] authMessage;
		try
		{
			authMessage = checkMSChapV2Password( challenge, peerChallenge, ntResponse, userName, openPassw, keys );
		}
		catch( Exception e )
		{
			// Any failure, including the IllegalStateException that challengeResponse throws for
			// DES errors, is logged and counts as a wrong password.
			logger.error( e.getMessage(), e );
			return false;
		}
		if( authMessage == null )
		{
			return false;
		}

		// With a null response the method only checks the password.
		if( response != null )
		{
			// The success value is the ident followed by the 42-byte "S=..." string, 43 bytes in
			// all.
			byte[] success = new byte[authMessage.length + 1];
			success[0] = ident;
			System.arraycopy( authMessage, 0, success, 1, authMessage.length );
			response.setByteAttribute( VENDOR_MICROSOFT, MS_CHAP2_SUCCESS, success );
			try
			{
				// keys[1] is the server send key and keys[0] the receive key, hence this order. If
				// MD5 is unavailable the error is only logged, so the response carries
				// MS-CHAP2-Success without keys and true is still returned.
				addMppeKeys( request, response, keys[1], keys[0], secret, authenticator, addTypesAndPolicy );
			}
			catch( NoSuchAlgorithmException e )
			{
				logger.error( e.getMessage(), e );
			}
		}

		return true;
	}

	/**
	 * Checks an MS-CHAPv2 response (RFC 2759).
	 *
	 * @param challenge authenticator challenge (16 bytes)
	 * @param peerChallenge peer challenge (16 bytes)
	 * @param ntResponse NT response of the peer (24 bytes)
	 * @param mppeKeys if not null, gets {recvKey, sendKey} of the server (RFC 3079, 128 bit)
	 * @return the authenticator response "S=&lt;40 hex&gt;" as bytes, or null if the password does not match
	 */
	public static byte[] checkMSChapV2Password( byte[] challenge, byte[] peerChallenge, byte[] ntResponse,
												String userName, String password, byte[][] mppeKeys )
		throws NoSuchAlgorithmException
	{
		// The NT hash is MD4 over the password in UTF-16LE: a 3-character password gives 6 input
		// bytes and a 16-byte hash.
		byte[] passwordHash = ntPasswordHash( password );
		byte[] expected = generateNTResponse( challenge, peerChallenge, userName, passwordHash );
		// isEqual also returns false when the lengths differ, so an ntResponse that is not 24
		// bytes long never matches.
		if( !MessageDigest.isEqual( expected, ntResponse ) )
		{
			return null;
		}

		// PasswordHashHash feeds both the authenticator response and the MPPE master key.
		byte[] passwordHashHash = md4( passwordHash );

		// digest() resets the MessageDigest, so the same instance starts the second pass clean.
		// digest1 = SHA-1(hashHash, ntResponse, magic1), and the result = SHA-1(digest1,
		// challengeHash, magic2).
		MessageDigest sha = MessageDigest.getInstance( "SHA-1" );
		sha.update( passwordHashHash );
		sha.update( ntResponse );
		sha.update( AUTH_MAGIC_1 );
		byte[] digest = sha.digest();

		sha.update( digest );
		sha.update( challengeHash( peerChallenge, challenge, userName ) );
		sha.update( AUTH_MAGIC_2 );
		digest = sha.digest();

		// Keys are made only when the caller passes an array of at least two slots. Index 0 gets
		// the receive key (magic 2) and index 1 the send key (magic 3).
		if( mppeKeys != null && mppeKeys.length >= 2 )
		{
			byte[] masterKey = masterKey( passwordHashHash, ntResponse );
			mppeKeys[0] = asymmetricStartKey( masterKey, false );
			mppeKeys[1] = asymmetricStartKey( masterKey, true );
		}

		// The 20-byte digest becomes 40 uppercase hex digits after "S=", 42 ASCII bytes in all.
		StringBuilder sb = new StringBuilder( 42 ).append( "S=" );
		for( byte b : digest )
		{
			sb.append( String.format( "%02X", b & 0xFF ) );
		}
		return sb.toString().getBytes( StandardCharsets.US_ASCII );
	}

	/**
	 * Puts MS-MPPE-Send-Key and MS-MPPE-Recv-Key (RFC 2548, salted and encrypted with the shared secret
	 * and the request authenticator) into the response.
	 */
	public static void addMppeKeys( RadiusAttributeSet request, RadiusAttributeSet response, byte[] sendKey, byte[] recvKey,
									byte[] secret, byte[] authenticator, boolean addTypesAndPolicy )
		throws NoSuchAlgorithmException
	{
		// Without both keys nothing is added, not even the policy and types.
		if( sendKey == null || recvKey == null )
		{
			return;
		}
		if( addTypesAndPolicy )
		{
			// 1 - encryption allowed, 6 - 40 and 128 bit keys
			response.setIntAttribute( VENDOR_MICROSOFT, MS_MPPE_ENCRYPTION_POLICY, 1 );
			response.setIntAttribute( VENDOR_MICROSOFT, MS_MPPE_ENCRYPTION_TYPES, 6 );
		}
		// Each call draws its own salt, so the two keys are masked independently; a 16-byte key
		// encrypts to 2 + 32 = 34 bytes.
		response.setByteAttribute( VENDOR_MICROSOFT, MS_MPPE_SEND_KEY, encryptKey( sendKey, secret, authenticator ) );
		response.setByteAttribute( VENDOR_MICROSOFT, MS_MPPE_RECV_KEY, encryptKey( recvKey, secret, authenticator ) );
	}

	/**
	 * RFC 2548 2.4.2: salt (2 bytes, high bit set) + key length, key and padding to 16 bytes, each block
	 * xor MD5(secret + previous block), the first with the request authenticator and the salt.
	 */
	static byte[] encryptKey( byte[] key, byte[] secret, byte[] authenticator )
		throws NoSuchAlgorithmException
	{
		// The length byte plus the key are rounded up to whole 16-byte blocks: a 16-byte key gives
		// (16+1+15)/16*16 = 32, a 15-byte key gives 16. The tail stays zero as padding, and the
		// key length must fit in one byte.
		int plainLength = ( ( key.length + 1 + 15 ) / 16 ) * 16;
		byte[] plain = new byte[plainLength];
		plain[0] = (byte)key.length;
		System.arraycopy( key, 0, plain, 1, key.length );

		byte[] result = new byte[2 + plainLength];
		byte[] salt = new byte[2];
		random.nextBytes( salt );
		// RFC 2548 requires the top bit of the salt to be set.
		salt[0] |= (byte)0x80;
		result[0] = salt[0];
		result[1] = salt[1];

		MessageDigest md5 = MessageDigest.getInstance( "MD5" );
		byte[] previous = null;
		// digest() resets md5 each time, so every block hash starts fresh with the secret.
		// previous holds the ciphertext block, not the plain block, which chains the mask from one
		// block to the next.
		for( int i = 0; i < plainLength; i += 16 )
		{
			md5.update( secret );
			if( previous == null )
			{
				md5.update( authenticator );
				md5.update( salt );
			}
			else
			{
				md5.update( previous );
			}
			byte[] b = md5.digest();
			previous = new byte[16];
			for( int j = 0; j < 16; j++ )
			{
				previous[j] = (byte)( plain[i + j] ^ b[j] );
			}
			System.arraycopy( previous, 0, result, 2 + i, 16 );
		}
		return result;
	}

	static byte[] challengeHash( byte[] peerChallenge, byte[] challenge, String userName )
		throws NoSuchAlgorithmException
	{
		// the user name without a domain part, RFC 2759 8.2
		String name = userName == null ? "" : userName;
		int pos = name.indexOf( '\\' );
		if( pos >= 0 )
		{
			name = name.substring( pos + 1 );
		}
		MessageDigest sha = MessageDigest.getInstance( "SHA-1" );
		sha.update( peerChallenge );
		sha.update( challenge );
		sha.update( name.getBytes( StandardCharsets.UTF_8 ) );
		// RFC 2759 keeps the first 8 of the 20 SHA-1 bytes, the block size that challengeResponse
		// encrypts.
		return Arrays.copyOf( sha.digest(), 8 );
	}

	static byte[] generateNTResponse( byte[] challenge, byte[] peerChallenge, String userName, byte[] passwordHash )
		throws NoSuchAlgorithmException
	{
		return challengeResponse( challengeHash( peerChallenge, challenge, userName ), passwordHash );
	}

	static byte[] ntPasswordHash( String password )
	{
		// A null password throws NullPointerException here, so callers check for null first.
		return md4( password.getBytes( StandardCharsets.UTF_16LE ) );
	}

	/**
	 * DES of the 8-byte challenge under the three 7-byte parts of the 21-byte padded hash.
	 */
	static byte[] challengeResponse( byte[] challenge, byte[] passwordHash )
	{
		// The 16-byte hash is zero-padded to 21 bytes, exactly three 7-byte DES keys: bytes 0-6,
		// 7-13 and 14-20, the last holding 2 hash bytes and 5 zeros.
		byte[] zHash = Arrays.copyOf( passwordHash, 21 );
		byte[] result = new byte[24];
		try
		{
			for( int i = 0; i < 3; i++ )
			{
				// Each 8-byte block is encrypted on its own, so ECB without padding yields 8
				// bytes; the three outputs fill result[0..7], [8..15] and [16..23].
				Cipher des = Cipher.getInstance( "DES/ECB/NoPadding" );
				des.init( Cipher.ENCRYPT_MODE, new SecretKeySpec( desKey( zHash, i * 7 ), "DES" ) );
				System.arraycopy( des.doFinal( challenge, 0, 8 ), 0, result, i * 8, 8 );
			}
		}
		catch( Exception e )
		{
			// Cipher errors become unchecked, and the attribute-level check catches them and
			// reports a failed password.
			throw new IllegalStateException( e );
		}
		return result;
	}

	/**
	 * Spreads 56 key bits over 8 bytes (parity bits left 0, DES ignores them).
	 */
	private static byte[] desKey( byte[] src, int offset )
	{
		byte[] key = new byte[8];
		key[0] = (byte)( src[offset] & 0xFE );
		// Each output byte takes the next 7 input bits in its high bits: bits 7..1 of key[1] are
		// the last bit of src[offset] and the top six bits of src[offset+1]. Its bit 0 sits in the
		// position DES ignores.
		key[1] = (byte)( ( src[offset] << 7 ) | ( ( src[offset + 1] & 0xFF ) >>> 1 ) );
		key[2] = (byte)( ( src[offset + 1] << 6 ) | ( ( src[offset + 2] & 0xFF ) >>> 2 ) );
		key[3] = (byte)( ( src[offset + 2] << 5 ) | ( ( src[offset + 3] & 0xFF ) >>> 3 ) );
		key[4] = (byte)( ( src[offset + 3] << 4 ) | ( ( src[offset + 4] & 0xFF ) >>> 4 ) );
		key[5] = (byte)( ( src[offset + 4] << 3 ) | ( ( src[offset + 5] & 0xFF ) >>> 5 ) );
		key[6] = (byte)( ( src[offset + 5] << 2 ) | ( ( src[offset + 6] & 0xFF ) >>> 6 ) );
		key[7] = (byte)( src[offset + 6] << 1 );
		return key;
	}

	static byte[] masterKey( byte[] passwordHashHash, byte[] ntResponse )
		throws NoSuchAlgorithmException
	{
		// RFC 3079 GetMasterKey: SHA-1 of hashHash, the NT response and the master magic, cut to
		// 16 bytes.
		MessageDigest sha = MessageDigest.getInstance( "SHA-1" );
		sha.update( passwordHashHash );
		sha.update( ntResponse );
		sha.update( MPPE_MASTER_MAGIC );
		return Arrays.copyOf( sha.digest(), 16 );
	}

	/**
	 * RFC 3079 GetAsymmetricStartKey on the server side, 128 bit.
	 */
	static byte[] asymmetricStartKey( byte[] masterKey, boolean isSend )
		throws NoSuchAlgorithmException
	{
		// RFC 3079 uses 40 zero bytes for the first pad and 40 bytes of 0xF2 for the second.
		byte[] pad1 = new byte[40];
		byte[] pad2 = new byte[40];
		Arrays.fill( pad2, (byte)0xF2 );
		MessageDigest sha = MessageDigest.getInstance( "SHA-1" );
		sha.update( masterKey );
		sha.update( pad1 );
		// On the server, the send key uses magic 3 and the receive key magic 2. The digest is cut
		// to 16 bytes for 128-bit keys.
		sha.update( isSend ? MPPE_MAGIC_3 : MPPE_MAGIC_2 );
		sha.update( pad2 );
		return Arrays.copyOf( sha.digest(), 16 );
	}

	/**
	 * MD4 (RFC 1320); the JDK does not offer it as a public algorithm.
	 */
	static byte[] md4( byte[] data )
	{
		// This leaves room for the 0x80 marker and the 8-byte bit length, rounded up to 64-byte
		// blocks: 32 input bytes give 64, 55 give 64, and 56 give 128.
		int n = ( ( data.length + 8 ) / 64 + 1 ) * 64;
		byte[] msg = Arrays.copyOf( data, n );
		msg[data.length] = (byte)0x80;
		// The bit count goes little-endian into the last 8 bytes; 32 input bytes give 256.
		long bits = (long)data.length * 8;
		for( int i = 0; i < 8; i++ )
		{
			msg[n - 8 + i] = (byte)( bits >>> ( 8 * i ) );
		}

		int a = 0x67452301, b = 0xefcdab89, c = 0x98badcfe, d = 0x10325476;
		int[] x = new int[16];
		for( int off = 0; off < n; off += 64 )
		{
			for( int i = 0; i < 16; i++ )
			{
				int p = off + i * 4;
				// Each 64-byte block is read as 16 little-endian words.
				x[i] = ( msg[p] & 0xFF ) | ( msg[p + 1] & 0xFF ) << 8 | ( msg[p + 2] & 0xFF ) << 16 | ( msg[p + 3] & 0xFF ) << 24;
			}
			int aa = a, bb = b, cc = c, dd = d;

			int[] s1 = { 3, 7, 11, 19 };
			for( int i = 0; i < 16; i++ )
			{
				int f = ( b & c ) | ( ~b & d );
				int t = Integer.rotateLeft( a + f + x[i], s1[i % 4] );
				// Rotating the registers takes the place of MD4's changing operand order. After 16
				// steps, a multiple of 4, they are back in place.
				a = d; d = c; c = b; b = t;
			}
			int[] s2 = { 3, 5, 9, 13 };
			for( int i = 0; i < 16; i++ )
			{
				// Round 2 visits the words by column: 0, 4, 8, 12, 1, 5 and so on.
				int k = ( i % 4 ) * 4 + i / 4;
				int g = ( b & c ) | ( b & d ) | ( c & d );
				int t = Integer.rotateLeft( a + g + x[k] + 0x5A827999, s2[i % 4] );
				a = d; d = c; c = b; b = t;
			}
			int[] s3 = { 3, 9, 11, 15 };
			int[] order = { 0, 8, 4, 12, 2, 10, 6, 14, 1, 9, 5, 13, 3, 11, 7, 15 };
			for( int i = 0; i < 16; i++ )
			{
				int h = b ^ c ^ d;
				int t = Integer.rotateLeft( a + h + x[order[i]] + 0x6ED9EBA1, s3[i % 4] );
				a = d; d = c; c = b; b = t;
			}

			// Each block result is added to the chaining values held before that block.
			a += aa; b += bb; c += cc; d += dd;
		}

		byte[] result = new byte[16];
		int[] words = { a, b, c, d };
		for( int i = 0; i < 4; i++ )
		{
			for( int j = 0; j < 4; j++ )
			{
				// The digest is a, b, c and d, each written little-endian.
				result[i * 4 + j] = (byte)( words[i] >>> ( 8 * j ) );
			}
		}
		return result;
	}
}
