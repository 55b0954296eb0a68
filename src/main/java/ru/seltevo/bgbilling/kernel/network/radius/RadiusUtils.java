/*
 * RADIUS helper routines: a JAXB adapter that carries packets as raw bytes, the
 * Message-Authenticator HMAC check, random byte generation, CHAP and PAP password encoding,
 * decryption of a received User-Password, and password checks that try several authentication
 * schemes in turn. The CHAP identifier and next() share one SecureRandom. Request and response
 * text is written to a per-module monthly log table. insertToLog creates the row and returns its
 * id, and addToLog appends the reply to that row, so both calls need the same mid and
 * logMonthDate. Both log methods do nothing while logEnable is false.
 */
package ru.seltevo.bgbilling.kernel.network.radius;

import seltevo.billing.common.TimeUtils;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.bind.annotation.adapters.XmlAdapter;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.kernel.network.radius.nas.Nas;
import ru.seltevo.bgbilling.server.util.DefaultServerSetup;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;

/**
 * All members are static; the only shared mutable state is the random source and the logEnable
 * switch.
 */
public class RadiusUtils {

	/**
	 * Converts a RadiusPacket to and from its binary form for JAXB, using RadiusPacket's own write
	 * and parse.
	 */
	public static class RadiusPacketAdapter extends XmlAdapter<byte[], RadiusPacket> {

		@Override
		public byte[] marshal(RadiusPacket value) throws Exception {
			byte[] packet = new byte[4096];
			ByteBuffer bb = ByteBuffer.wrap(packet);
			value.write(bb, new byte[16]);
			// After write, the position equals the number of bytes written, so the copy trims the
			// unused tail of the 4096-byte scratch array; for example, a 38-byte packet yields a
			// 38-byte array.
			return Arrays.copyOf(packet, bb.position());
		}

		@Override
		public RadiusPacket unmarshal(byte[] data) throws Exception {
			// wrap gives a buffer positioned at 0 over the whole array, so the entire array is
			// parsed as one packet.
			return RadiusPacket.parse(ByteBuffer.wrap(data));
		}
	}

	private static final Logger log = Logger.getLogger(RadiusUtils.class);
	/**
	 * Shared by next(...) and the CHAP identifier in encodeChapPassword.
	 */
	private static SecureRandom random = new SecureRandom();

	/**
	 * Проверка наличия и корректности MessageAuthenticator. Если атрибута нет, то он не проверяется.
	 *
	 * @param packet
	 * @param bb - исходный буфер, из которого был разобран бинарный пакет.
	 * @param secret
	 * @return 1 - корректен, 0 - некорректен, -1 - атрибута нет
	 * @throws InvalidKeyException
	 * @throws NoSuchAlgorithmException
	 */
	public static int checkMessageAuthenticator(RadiusPacket packet, ByteBuffer bb, byte[] secret)
			throws InvalidKeyException, NoSuchAlgorithmException {
		// 80 - Message-Authenticator
		RadiusAttribute<?> messageAuthenticatorAttribute = packet.getAttribute(-1, RadiusDictionary.Message_Authenticator);
		// The HMAC is taken over bb with the attribute's data replaced by RadiusPacket.empty16. It
		// is then compared with packet.messageAuthenticator, the value kept separately on the
		// packet.
		if (messageAuthenticatorAttribute != null) {
			ByteBuffer data = messageAuthenticatorAttribute.getDataInternal();
			// Подставляем 16 нулевых байт вместо значения MessageAuthenticator для расчёта HMAC
			data.put(RadiusPacket.empty16);
			data.rewind();

			// Mac.update(ByteBuffer) consumes bb from its current position to its limit, so bb
			// must sit at the start of the packet when this is called.
			byte[] hmac = getHmacMD5(secret, bb);
			if (!Arrays.equals(hmac, packet.messageAuthenticator)) {

				log.error("Invalid message authenticator!");
				// A mismatch returns before the restore steps below run.
				return 0;
			}

			// Возвращаем оригинальное значение MessageAuthenticator обратно в пакет.
			data.put(packet.messageAuthenticator);
			data.rewind();
			// Moves bb back to its mark so callers can read it again; bb must have been marked
			// before this call, or reset throws InvalidMarkException.
			bb.reset();
			return 1;
		}

		// -1 lets callers tell an absent attribute apart from an invalid one (0).
		return -1;
	}

	/**
	 * Builds a new HmacMD5 Mac on every call and returns its 16-byte result; data's position is
	 * advanced to its limit.
	 */
	public static byte[] getHmacMD5(byte[] key, ByteBuffer data)
			throws NoSuchAlgorithmException, InvalidKeyException {
		SecretKeySpec secretKey = new SecretKeySpec(key, "HmacMD5");
		Mac mac = Mac.getInstance("HmacMD5");
		mac.init(secretKey);
		mac.update(data);
		return mac.doFinal();
	}

	public static byte[] next() {
		// 16 bytes is the length used for the CHAP challenge in setChapPassword.
		return next(16);
	}

	public static byte[] next(int num) {
		// A negative num throws NegativeArraySizeException.
		byte[] result = new byte[num];
		random.nextBytes(result);
		return result;
	}

	/**
	 * Return encoded CHAP password.
	 *
	 * @param userPassword
	 * @param chapChallenge
	 * @return encoded password
	 * @throws NoSuchAlgorithmException
	 * @throws UnsupportedEncodingException
	 */
	public static byte[] encodeChapPassword(String userPassword, byte[] chapChallenge)
			throws NoSuchAlgorithmException, UnsupportedEncodingException {
		//generating chap identifier from 0 to 255
		byte chapIdentifier = (byte) RadiusUtils.random.nextInt(256);
		// Layout of the result: byte 0 is the identifier, bytes 1 to 16 are MD5(identifier,
		// password in UTF-8, challenge).
		byte[] chapPassword = new byte[17];
		chapPassword[0] = chapIdentifier;

		// MD5 hash algorithm
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		md5.reset();
		md5.update(chapIdentifier);
		md5.update(userPassword.getBytes("UTF-8"));
		// digest(input) feeds the challenge last and then completes the hash.
		byte[] chapHash = md5.digest(chapChallenge);
		System.arraycopy(chapHash, 0, chapPassword, 1, 16);
		return chapPassword;
	}

	/**
	 * PAP password encoding
	 *
	 * @param userPassword
	 * @param secret
	 * @param authenticator
	 * @return encoding password
	 * @throws NoSuchAlgorithmException
	 */
	public static byte[] encodePapPassword(byte[] userPassword, byte[] secret, byte[] authenticator) throws NoSuchAlgorithmException {

		byte[] userPassBytes = (byte[]) null;

		// cut the password if it is > 128 bytes
		if (userPassword.length > 128) {
			userPassBytes = new byte[128];
			System.arraycopy(userPassword, 0, userPassBytes, 0, 128);
		} else {
			userPassBytes = userPassword;
		}

		byte[] encryptedPass = (byte[]) null;

		// adjust the size of userPassword to be even by multiples of 16 bytes as per RFC 2138
		if (userPassBytes.length < 128) {
			if ((userPassBytes.length % 16) == 0) {
				encryptedPass = new byte[userPassBytes.length];
			} else {
				encryptedPass = new byte[((userPassBytes.length / 16) * 16) + 16];
			}
		} else {
			encryptedPass = new byte[128];
		}
		System.arraycopy(userPassBytes, 0, encryptedPass, 0, userPassBytes.length);

		// pad array if necessary
		for (int i = userPassBytes.length; i < encryptedPass.length; i++) {
			encryptedPass[i] = 0;
		}

		// encrypt the password according to RFC 2138
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		// With a null secret, only the authenticator is hashed.
		if (secret != null) {
			md5.update(secret);
		}

		md5.update(authenticator);
		byte[] digest = md5.digest();

		// the very first 16 bytes use the Request Authenticator
		for (int i = 0; i < 16; i++) {
			encryptedPass[i] = (byte) (digest[i] ^ encryptedPass[i]);
		}

		if (encryptedPass.length > 16) {
			// Each later block is XORed with MD5(secret, previous block). That previous block has
			// already been encrypted, so the blocks must be handled in ascending order. For
			// example, with 32 bytes, block 2 uses MD5(secret, encrypted bytes 0 to 15).
			for (int i = 16; i < encryptedPass.length; i += 16) {
				md5.reset();

				// use the previous 16 bytes
				if (secret != null) {
					md5.update(secret);
				}

				md5.update(encryptedPass, i - 16, 16);
				digest = md5.digest();

				// xor 16 bytes using another digest
				for (int j = 0; j < 16; j++) {
					encryptedPass[i + j] = (byte) (digest[j] ^ encryptedPass[i + j]);
				}
			}

			return encryptedPass;
		} else {
			return encryptedPass;
		}
	}

	/**
	 * Установка пароля CHAP с автоматической подстановкой CHAP-Challenge.
	 *
	 * @param packet
	 * @param userPassword
	 * @throws NoSuchAlgorithmException
	 * @throws UnsupportedEncodingException
	 */
	public static void setChapPassword(RadiusPacket packet, String userPassword)
			throws NoSuchAlgorithmException, UnsupportedEncodingException {
		// A fresh 16-byte challenge is sent as CHAP-Challenge. checkChapPassword prefers that
		// attribute over the packet authenticator.
		byte[] chapChallenge = RadiusUtils.next(16);
		byte[] chapPassword = encodeChapPassword(userPassword, chapChallenge);

		// 60 - CHAP-Challenge
		packet.setAttribute(
				new RadiusAttribute<>(-1, RadiusDictionary.CHAP_Challenge,
						ByteBuffer.wrap(chapChallenge)));
		// 3 - CHAP-Password
		packet.setAttribute(
				new RadiusAttribute<>(-1, RadiusDictionary.CHAP_Password,
						ByteBuffer.wrap(chapPassword)));
	}

	public static void setPapPassword(RadiusPacket packet, byte[] secret, String userPassword)
			throws NoSuchAlgorithmException, UnsupportedEncodingException {
		// Encrypts against packet.authenticator as it stands at call time. A later change of the
		// authenticator needs a new call.
		byte[] papPassword = encodePapPassword(userPassword.getBytes("UTF-8"), secret, packet.authenticator);

		// 2 - User-Password
		packet.setAttribute(
				new RadiusAttribute.RadiusAttributeString(-1, RadiusDictionary.User_Password,
						ByteBuffer.wrap(papPassword)));
	}

	/**
	 * Decrypt password.
	 *
	 * @param request
	 * @param secret
	 */
	public static void decryptPassword(RadiusPacket request, byte[] secret) {
		RadiusAttribute<?> userPassword = request.getAttribute(-1, RadiusDictionary.User_Password);

		// With no secret, no User-Password or no authenticator, the attribute is left unchanged.
		if ((secret == null) || (userPassword == null)) {
			return;
		}

		byte[] requestAuth = request.authenticator;

		if (requestAuth == null) {
			return;
		}

		// decrypting new user password
		// get encrypted password from request
		byte[] encryptedPassw = userPassword.getDataAsByteArray();
		// Rounds the buffer up to a multiple of 16 with a minimum of 16, filling with zeros: 20
		// encrypted bytes give 32 and 0 bytes give 16.
		byte[] userPassw = new byte[Math.max(16, ((encryptedPassw.length + 15) / 16) * 16)];
		System.arraycopy(encryptedPassw, 0, userPassw, 0, Math.min(encryptedPassw.length, userPassw.length));
		// userPassw is decrypted in place, while each later block's key needs the previous
		// ciphertext block, so an untouched copy is kept.
		byte[] cipherPassw = userPassw.clone();

		// decrypt password according to RFC 2138
		byte[] concattedAuthSec = new byte[secret.length + requestAuth.length];
		System.arraycopy(secret, 0, concattedAuthSec, 0, secret.length);
		System.arraycopy(requestAuth, 0, concattedAuthSec, secret.length, requestAuth.length);
		// The key for the first block is the digest of secret followed by the request
		// authenticator.
		byte[] hash = Utils.getDigestBytes(concattedAuthSec);

		for (int i = 0; i < userPassw.length; i++) {
			// At i = 16, 32, and so on, the key is recomputed from the secret and ciphertext bytes
			// i-16 to i-1.
			if (i > 0 && i % 16 == 0) {
				// each further block uses MD5(secret + previous encrypted block)
				concattedAuthSec = new byte[secret.length + 16];
				System.arraycopy(secret, 0, concattedAuthSec, 0, secret.length);
				System.arraycopy(cipherPassw, i - 16, concattedAuthSec, secret.length, 16);
				hash = Utils.getDigestBytes(concattedAuthSec);
			}
			// i % 16 selects the key byte within the current block.
			userPassw[i] ^= hash[i % 16];
		}

		// The plaintext ends at the first zero byte of padding; with no zero all decrypted bytes
		// are kept.
		int pos = -1;
		for (int i = 0; i < userPassw.length; i++) {
			if (userPassw[i] == 0) {
				pos = i;
				break;
			}
		}
		if (pos == -1) {
			pos = userPassw.length;
		}

		// сформировать новый атрибут параметрически
		byte[] newUserPassword = new byte[pos];
		// Copies the first pos bytes. For example, decrypted bytes 'a','b','c',0,... give pos 3
		// and a 3-byte value. That value replaces the encrypted User-Password, and checkPassword
		// later compares it as text.
		for (int i = 0; i < pos; i++) {
			newUserPassword[i] = userPassw[i];
		}
		// формируем набор байт вместо набора строк.
		request.setAttribute(new RadiusAttribute.RadiusAttributeString(-1, RadiusDictionary.User_Password,
				ByteBuffer.wrap(newUserPassword)));
	}

	/**
	 * Проверить пароль CHAP.
	 *
	 * @param packet
	 * @param authenticator
	 *            AUTH - если не будет передан атрибут CHAP_CHALLENGE
	 * @param openPassword
	 * @return true, если пароль верный
	 */
	public static boolean checkChapPassword(RadiusAttributeSet packet, byte[] authenticator, String openPassword) {
		boolean result = false;

		// 3 - CHAP-Password, 60 - CHAP-Challenge
		RadiusAttribute<?> chapPassword = packet.getAttribute(-1, RadiusDictionary.CHAP_Password);
		// The authenticator argument is used only when the packet has no CHAP-Challenge attribute.
		byte[] challengeBytes = authenticator;
		RadiusAttribute<?> challenge = packet.getAttribute(-1, RadiusDictionary.CHAP_Challenge);
		if (challenge != null) {
			challengeBytes = challenge.getDataAsByteArray();
		}

		// A missing CHAP-Password, challenge or clear password gives false without hashing.
		if ((chapPassword == null) || (challengeBytes == null) || (openPassword == null)) {
			return false;
		}

		try {
			byte[] chap = chapPassword.getDataAsByteArray();
			// Byte 0 of CHAP-Password is the identifier and bytes 1 to 16 are the hash to match.
			byte indent = chap[0];
			byte[] passwBytes = openPassword.getBytes("ISO-8859-1");
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			md5.update(indent);
			md5.update(passwBytes);
			md5.update(challengeBytes);
			byte[] hash = md5.digest();
			result = true;
			// An attribute shorter than 17 bytes makes chap[i + 1] throw, and the catch below
			// turns that into false.
			for (int i = 0; i < hash.length; i++) {
				if (hash[i] != chap[i + 1]) {
					result = false;
					break;
				}
			}
		} catch (Exception ex) {
			log.error(ex.getMessage(), ex);
			result = false;
		}

		return result;
	}

	/**
	 * Reads the digest fields (user, realm, nonce, method, uri) in two layouts. The first is one
	 * sub-field per Digest-Attributes attribute; the second is all sub-fields packed into a single
	 * attribute. The expected response is rebuilt from the clear password and compared with
	 * Digest-Response. Any exception ends as false.
	 */
	public static boolean checkDigestMD5Password(RadiusAttributeSet packet, String openPassw) {
		log.trace("try checkDigestMD5Password ");
		boolean result = false;
		try {
			String user = null;
			String realm = null;
			String nonce = null;
			String method = null;
			String uri = null;
			String digestResponse = null;

			// 207 - Digest-Attributes, 206 - Digest-Response
			List<RadiusAttribute<?>> digestAttributes = packet.getAttributes(-1, RadiusDictionary.Draft_Digest_Attributes);

			RadiusAttribute.RadiusAttributeString digestResponseAttribute = (RadiusAttribute.RadiusAttributeString) packet.getAttribute(-1, RadiusDictionary.Draft_Digest_Response);
			if (digestResponseAttribute != null) {
				digestResponse = digestResponseAttribute.getValue();
			}

			log.trace("digestAttributes=" + digestAttributes);
			log.trace("digestResponse=" + digestResponse);

			// каждый атрибут: код, длина, значение
			if (digestAttributes != null && Utils.notBlankString(digestResponse)) {
				try {
					for (RadiusAttribute<?> attr : digestAttributes) {
						byte[] value = attr.getDataAsByteArray();
						byte code = value[0];
						// Each attribute is laid out as code byte, length byte, value. The value
						// runs from offset 2 to the end, and the length byte is not read.
						String subValue = new String(value, 2, value.length - 2, "ISO-8859-1");
						switch (code) {
							case 0x01:  // realm
								realm = subValue;
								break;

							case 0x02:  // nonce
								nonce = subValue;
								break;

							case 0x03: // method
								method = subValue;
								break;

							case 0x04: // uri
								uri = subValue;
								break;

							case 0x0A: // user
								user = subValue;
								break;

							default:
								break;
						}
					}
				} catch (Exception e) {
					log.error(e.getMessage(), e);
				}
			}

			if (log.isTraceEnabled()) {
				log.trace("user =" + user + " realm =" + realm + " nonce = " + nonce
						+ " method = " + method + " uri = " + uri);
			}

			// If any field is missing, all are cleared before the packed layout is tried, so
			// values from the two layouts are never mixed.
			if (user == null || realm == null || nonce == null || method == null || uri == null) {
				log.trace("try all in one string");
				user = null;
				realm = null;
				nonce = null;
				method = null;
				uri = null;
				RadiusAttribute.RadiusAttributeString digestAttribute = (RadiusAttribute.RadiusAttributeString) packet.getAttribute(-1, RadiusDictionary.Draft_Digest_Attributes);
				log.trace("digestAttribute=" + digestAttribute);

				if (digestAttribute != null && Utils.notBlankString(digestResponse)) {
					try {
						byte[] value = digestAttribute.getDataAsByteArray();
						log.debug("value[]=" + Utils.bytesToHexString(value));
						// Walks sub-fields as code, length, value, where length counts all three
						// parts. For example, code 0x01 and length 5 at i=0: the value is bytes 2
						// to 4, i becomes 1+3=4, and the loop's i++ moves to the code at 5.
						for (int i = 0; i < value.length; i++) {
							byte code = value[i];
							log.debug("code=" + code);
							i++;
							byte length = value[i];
							log.debug("length=" + length);
							// длина включает код, длину и значение
							String subValue = new String(value, i + 1, length - 2, "ISO-8859-1");
							log.debug("subValue=" + subValue);
							i += length - 2;
							switch (code) {
								case 0x01:  // realm
									realm = subValue;
									break;

								case 0x02:  // nonce
									nonce = subValue;
									break;

								case 0x03: // method
									method = subValue;
									break;

								case 0x04: // uri
									uri = subValue;
									break;

								case 0x0A: // user
									user = subValue;
									break;

								default:
									break;
							}
						}
						if (log.isDebugEnabled()) {
							log.debug("user =" + user + " realm =" + realm + " nonce = " + nonce
									+ " method = " + method + " uri = " + uri);
						}
					} catch (Exception e) {
						log.error(e.getMessage(), e);
					}
				}
			}

			// Expected response = digest(digest(user:realm:password) : nonce :
			// digest(method:uri)), each step in lowercase hex over cp1251 text. It is compared
			// with Digest-Response case-sensitively.
			if (user != null && realm != null && nonce != null && method != null && uri != null) {
				String a1 = Utils.getDigest(user + ":" + realm + ":" + openPassw, "cp1251").toLowerCase();
				String a2 = Utils.getDigest(method + ":" + uri, "cp1251").toLowerCase();
				String validResult = Utils.getDigest(a1 + ":" + nonce + ":" + a2, "cp1251").toLowerCase();
				result = validResult.equals(digestResponse);
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}

		return result;
	}

	/**
	 * TODO: протестировать более глубоко, и возможно переименовать вендорные атрибуты для соответствия документации
	 *
	 * @param packet
	 * @param response
	 * @param openPassw Предполагается, что пароль в открытом виде
	 * @return true, если пароль верный
	 */
	public static boolean checkDigestPassword(RadiusAttributeSet packet, RadiusAttributeSet response, String openPassw) {

		// 103 - Digest-Response
		RadiusAttribute<String> digestResponse = packet.getAttribute(-1, RadiusDictionary.Digest_Response);
		// Without a Digest-Response the scheme does not apply and false is returned before any
		// hashing.
		if (digestResponse == null) {
			return false;
		}

		try {
			RadiusAttribute<?> userName = packet.getAttribute(-1, RadiusDictionary.Digest_Username);
			RadiusAttribute<?> method = packet.getAttribute(-1, RadiusDictionary.Digest_Method);
			RadiusAttribute<?> uri = packet.getAttribute(-1, RadiusDictionary.Digest_URI);
			RadiusAttribute<?> realm = packet.getAttribute(-1, RadiusDictionary.Digest_Realm);
			RadiusAttribute<String> nonce = packet.getAttribute(-1, RadiusDictionary.Digest_Nonce);
			RadiusAttribute<String> algoritm = packet.getAttribute(-1, RadiusDictionary.Digest_Algorithm);

			// TODO: добавить поддержку SHA1
			if (algoritm != null && !"md5".equalsIgnoreCase(algoritm.getValue())) {
				log.warn("Unsupported Digest-Algorithm=" + algoritm.getValue());
				return false;
			}

			// All five attributes are required; a missing one gives false with a warning.
			if ((userName == null) || (method == null) || (uri == null) || (realm == null) || (nonce == null)) {
				log.warn("Incorrect Digest-Authentication attributes.");
				return false;
			}

			// quality of protection (auth|auth-int)
			RadiusAttribute<?> qop = packet.getAttribute(-1, RadiusDictionary.Digest_Qop);
			RadiusAttribute<?> nonceCount = packet.getAttribute(-1, RadiusDictionary.Digest_Nonce_Count);
			RadiusAttribute<?> cnonce = packet.getAttribute(-1, RadiusDictionary.Digest_CNonce);

			byte[] colon = ":".getBytes("UTF-8");

			MessageDigest md5 = MessageDigest.getInstance("MD5");
			// HA1 = MD5(username:realm:password), turned into lowercase hex. The hex text's bytes,
			// not the raw digest, feed the next step.
			md5.update(userName.getDataAsByteArray());
			md5.update(colon);
			md5.update(realm.getDataAsByteArray());
			md5.update(colon);
			md5.update(openPassw.getBytes("UTF-8"));
			byte[] a1 = md5.digest();
			a1 = Utils.bytesToHexString(a1).toLowerCase().getBytes("UTF-8");

			md5.reset();
			// HA2 = MD5(method:uri), also kept as lowercase hex bytes.
			md5.update(method.getDataAsByteArray());
			md5.update(colon);
			md5.update(uri.getDataAsByteArray());
			byte[] a2 = md5.digest();
			a2 = Utils.bytesToHexString(a2).toLowerCase().getBytes("UTF-8");

			byte[] nonceBytes = nonce.getValue().getBytes("UTF-8");

			md5.reset();
			md5.update(a1);
			md5.update(colon);
			md5.update(nonceBytes);
			md5.update(colon);
			// When qop has data, the response is MD5(HA1:nonce:nc:cnonce:qop:HA2); otherwise it is
			// MD5(HA1:nonce:HA2).
			boolean qosExist = (qop != null && qop.getDataAsByteArray() != null & qop.getDataAsByteArray().length > 0);

			byte[] qopData = (qosExist) ? qop.getDataAsByteArray() : null;
			if (qosExist) {
				md5.update(nonceCount.getDataAsByteArray());
				md5.update(colon);
				md5.update(cnonce.getDataAsByteArray());
				md5.update(colon);
				md5.update(qopData);
				md5.update(colon);
			}
			md5.update(a2);
			byte[] resp = md5.digest();

			// The hex comparison ignores case.
			if (!Utils.bytesToHexString(resp).toLowerCase().equals(digestResponse.getValue().toLowerCase())) {
				return false;
			}

			// ответный дайджест считается с пустым методом
			md5.reset();
			// a1, nonceBytes and qopData are reused, so only HA2 changes for the reply digest.
			md5.update(colon);
			md5.update(uri.getDataAsByteArray());
			a2 = md5.digest();
			a2 = Utils.bytesToHexString(a2).toLowerCase().getBytes("UTF-8");

			md5.reset();
			md5.update(a1);
			md5.update(colon);
			md5.update(nonceBytes);
			md5.update(colon);
			if (qosExist) {
				md5.update(nonceCount.getDataAsByteArray());
				md5.update(colon);
				md5.update(cnonce.getDataAsByteArray());
				md5.update(colon);
				md5.update(qopData);
				md5.update(colon);
			}
			md5.update(a2);
			resp = md5.digest();

			// Digest_Response_Auth is added to the response only after the request digest has
			// matched.
			response.setAttribute(new RadiusAttribute.RadiusAttributeString(-1,
					RadiusDictionary.Digest_Response_Auth, Utils.bytesToHexString(resp).toLowerCase()));

		} catch (Exception e) {
			log.error(e.getMessage(), e);
			// Any exception during hashing or attribute access gives false.
			return false;
		}

		return true;
	}

	/**
	 * Tries schemes in order and returns true at the first match: User-Password, draft Digest,
	 * CHAP, MS-CHAPv2, then Digest. MS-CHAPv2 and Digest may add attributes to response. nas is
	 * read only for the MPPE flag passed to MS-CHAPv2.
	 */
	public static boolean checkPassword(Nas<?, ?, ?> nas, String openPassw,
			RadiusAttributeSet packet, RadiusAttributeSet response,
			byte[] secret, byte[] authenticator) {

		RadiusAttribute.RadiusAttributeString pswd = (RadiusAttribute.RadiusAttributeString) packet.getAttribute(-1, RadiusDictionary.User_Password);
		if (pswd != null) {
			String userPassw = pswd.getValue();
			if (userPassw != null && openPassw != null) {
				// User-Password matches if its text equals openPassw, or if its cp1251 digest
				// equals openPassw. The attribute is compared as stored, so it is plaintext only
				// after decryptPassword has run.
				if (	userPassw.equals(openPassw)
						|| Utils.getDigest(userPassw, "cp1251").equals(openPassw)) {

					return true;
				}
			}
		}

		if (checkDigestMD5Password(packet, openPassw)) {
			return true;
		}
		if (checkChapPassword(packet, authenticator, openPassw)) {
			return true;
		}

		if (MSUtils.checkMSChapV2Password(packet, response, openPassw, secret, authenticator, nas.isMppeAddTypesAndPolicy())) {
			return true;
		}
		if (checkDigestPassword(packet, response, openPassw)) {
			return true;
		}

		return false;
	}

	/**
	 * volatile so that a change from another thread is seen by both log methods, which skip all
	 * database work while this is false.
	 */
	public static volatile boolean logEnable = true;

	/**
	 * Добавить в лог запрос.
	 *
	 * @param setup
	 * @param mid
	 * @param packet
	 * @param logMonthDate
	 * @return id записи лога
	 */
	public static int insertToLog(DefaultServerSetup setup, int mid, RadiusPacket packet, java.util.Date logMonthDate) {
		// Returns the generated row id, or 0 when logging is off or any step throws.
		int result = 0;

		if (!logEnable) {
			return 0;
		}

		String query = null;
		// Table name depends on mid and the month of logMonthDate. The table is created if needed
		// before the insert.
		String tableName = getLogTableName(mid, logMonthDate);
		Connection con = setup.getDBTrashOrMasterConnectionFromPool(tableName);

		try {
			checkAndCreateLogTable(setup, tableName, con);

			query = "INSERT INTO " + tableName + " ( requests ) VALUES ( ? )";
			PreparedStatement ps = con.prepareStatement(query, Statement.RETURN_GENERATED_KEYS);
			// Row text is a newline, the current time as "dd HH:mm:ss", a newline, then
			// packet.toString().
			ps.setString(1, "\n" + TimeUtils.format(new java.util.Date(), "dd HH:mm:ss") + "\n" + packet.toString());
			ps.executeUpdate();
			result = ServerUtils.lastInsertId(ps);
			ps.close();
		} catch (Exception ex) {
			log.error(ex.getMessage(), ex);
		} finally {
			// The connection is returned in finally whether or not the insert succeeded.
			ServerUtils.closeConnection(con);
		}

		return result;
	}

	/**
	 * Добавить в лог ответ.
	 *
	 * @param setup
	 * @param mid
	 * @param packet
	 * @param logMonthDate
	 * @param recordId
	 */
	public static void addToLog(DefaultServerSetup setup, int mid, RadiusPacket packet, java.util.Date logMonthDate, int recordId) {
		// Appends the reply to the row that insertToLog created. mid and logMonthDate must match
		// that call so the same table is chosen, and recordId is its returned id.
		if (!logEnable) {
			return;
		}

		Connection con = null;
		String query = null;
		try {
			String tableName = getLogTableName(mid, logMonthDate);
			con = setup.getDBTrashOrMasterConnectionFromPool(tableName);

			if (con != null) {
				String logString = packet.toString();
				// UPDATE LOW_PRIORITY and CONCAT are MySQL syntax. The reply is joined to the
				// existing text with a space.
				query = "UPDATE LOW_PRIORITY " + tableName
						+ " SET requests=CONCAT( requests, ' ', ? ) WHERE id=?";
				PreparedStatement ps = con.prepareStatement(query);
				ps.setString(1, "\n" + TimeUtils.format(new java.util.Date(), "dd HH:mm:ss") + "\n" + logString);
				ps.setInt(2, recordId);
				// Zero updated rows, such as an unknown id, is logged with the full reply text
				// rather than thrown.
				if (ps.executeUpdate() == 0) {
					// Не смогли записать ответ к запросу.
					log.error("RadiusUtils.addToLog - can't append: date="
							+ logMonthDate.getTime() + " tableName=" + tableName + " record_id=" + recordId
							+ " log:\n" + logString);
				}
				ps.close();
			}
		} catch (Exception ex) {
			log.error(ex.getMessage(), ex);
		} finally {
			ServerUtils.closeConnection(con);
		}
	}

	/**
	 * Проверяет, создана ли таблица месяца для логирования работы сервера.
	 * Если нет, то создает ее.
	 *
	 * @param setup
	 * @param tableName
	 * @param con
	 */
	private static void checkAndCreateLogTable(DefaultServerSetup setup, String tableName, Connection con) {
		// The table holds an auto-increment id and the accumulated LONGTEXT log. The DDL is handed
		// to checkAndCreatePeriodicTableName together with the name.
		String query = "CREATE TABLE " + tableName + "("
				+ " id int auto_increment primary key NOT NULL, "
				+ " requests LONGTEXT NOT NULL )";
		setup.checkAndCreatePeriodicTableName(con, tableName, query);
	}

	private static String getLogTableName(int mid, java.util.Date date) {
		// Both log methods derive the table name here, so an insert and its later update resolve
		// to the same table.
		return ServerUtils.getModuleMonthTableName("log_server", date, mid);
	}
}
