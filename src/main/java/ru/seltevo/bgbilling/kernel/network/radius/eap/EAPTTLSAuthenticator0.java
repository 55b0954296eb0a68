/*
 * Runs the inner phase of EAP-TTLS version 0 on top of the TLS tunnel from EAPTLSAuthenticator.
 * start() opens the exchange. Each later round, tunneledAuthentificating reads decrypted tunnel
 * data as Diameter-style AVPs (RFC 5281) into a RADIUS packet, internalRequest, and authenticates
 * it through the RADIUS session. It then either writes an MS-CHAP2 success or error AVP back into
 * the tunnel or copies accept attributes into the outer response. The state field carries the
 * exchange across rounds. checkPassword and getMppeKeys read internalRequest, session.acceptPacket
 * and the tunnel that those rounds fill.
 */
package ru.seltevo.bgbilling.kernel.network.radius.eap;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.Random;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.kernel.network.radius.MSUtils;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusAttribute;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusAttributeInfo;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusAttributeSet;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusDictionary;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusListenerWorker;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusPacket;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusProcessor;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusSession;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusUtils;
import ru.seltevo.bgbilling.kernel.network.radius.info.BinaryInfo;
import ru.seltevo.bgbilling.kernel.network.radius.nas.Nas;
import ru.seltevo.common.Utils;
import ru.seltevo.common.sql.ConnectionSet;

/**
 * Аутентификатор EAP-TTLSv0.
 */
public class EAPTTLSAuthenticator0<N extends Nas<?, ?, ?>, P> extends EAPTLSAuthenticator<N, P> {
	private static final Logger logger = Logger.getLogger(EAPTTLSAuthenticator0.class);

	/**
	 * EAP-TTLS flags octet with only the Start bit set and the version bits zero, so version 0 is
	 * offered.
	 */
	public static final byte[] TTLSv0_START_A = { 0x20 };

	enum State {
		none, auth, accepting, rejectingNAK
	};

	/**
	 * Kept per authenticator across EAP rounds and starts at auth, so the first tunnel data is
	 * treated as credentials. It moves to accepting or rejectingNAK only on the MS-CHAP2 paths.
	 */
	private State state = State.auth;
	/**
	 * Inner request parsed from tunnel data. checkPassword reads it, so it must be set by an auth
	 * round first or that method fails on null.
	 */
	private RadiusPacket internalRequest;

	public EAPTTLSAuthenticator0(EAPSession<N, P> session) {
		super(session);
	}

	/**
	 * The pre-increment advances the shared session identifier before it is used in the Request.
	 */
	@Override
	public EAPMessage start() {
		logger.debug("Start eap-ttls");
		// EAP Request, тип 21 (TTLS)
		return new EAPMessage(EAPMessage.CODE_REQUEST, ++session.identifier, EAPMessage.TYPE_EAP_TTLS, ByteBuffer.wrap(TTLSv0_START_A));
	}

	@Override
	protected byte tunneledAuthentificating(EAPMessage eap, RadiusSession<N, P> radiusSession,
			RadiusProcessor<?, N, P> processor, RadiusListenerWorker<N> req, N nas, RadiusPacket request, RadiusPacket response,
			ConnectionSet connectionSet, int logRecordId) throws Exception {
		// Application data already decrypted by the tunnel. It may be empty, which matters in the
		// accepting state.
		byte[] in = tunnel.getAppBuffer();

		if (logger.isDebugEnabled()) {
			logger.debug("Tunnel in:" + Utils.bytesToString(in));
		}

		switch (state) {
			case auth:
				internalRequest = parsePacket(ByteBuffer.wrap(in));

				// New reply packet for this inner authentication. It is stored on the session so
				// later rounds, checkPassword and writePacket all see the same instance.
				session.acceptPacket = new RadiusPacket((byte) 0, (byte) 0);
				// User-Name
				RadiusAttribute<?> username = internalRequest.getAttribute(-1, RadiusDictionary.User_Name);
				if (username != null) {
					session.acceptPacket.setAttribute(username.clone());
				}

				// errorCode 0 means accepted. The inner request, not the outer RADIUS request, is
				// what gets authenticated.
				int errorCode = radiusSession.authentication(processor, req, nas, internalRequest, session.acceptPacket,
						connectionSet, logRecordId);
				// MS-CHAP2-Response
				byte[] msChap2Response = internalRequest.getByteAttribute(MSUtils.VENDOR_MICROSOFT, MSUtils.MS_CHAP2_RESPONSE, null);
				if (msChap2Response != null) {
					// The first byte of MS-CHAP2-Response is the CHAP identifier. It is echoed in
					// the reply so the peer can match it.
					byte chapIdent = msChap2Response[0];
					if (errorCode == 0) {
						// Success with MS-CHAP2: the reply goes back inside the tunnel and the
						// peer must confirm in the next round, handled by the accepting case.
						ByteBuffer bb = writePacket(session.acceptPacket, true, chapIdent);
						tunnel.putAppBuffer(Utils.byteBufferAsArray(bb, bb.limit()));

						logger.debug("Accepting");
						logger.debug("Tunnel out: " + Utils.bytesToString(Utils.byteBufferAsArray(bb, bb.limit())));
						state = State.accepting;
						return 11;
					}

					// Failure text has the form "E=691 R=0 C=<hex of 32 random bytes> V=3",
					// encoded as cp1251.
					StringBuilder sb = new StringBuilder();
					sb.append("E=691 R=0 C=");

					byte[] challenge = new byte[32];
					random.nextBytes(challenge);

					sb.append(Utils.bytesToHexString(challenge));
					sb.append(" V=3");

					byte[] authMessage = sb.toString().getBytes("cp1251");

					// The error value is one leading byte followed by the text, so a 50-byte
					// message gives a 51-byte array.
					byte[] error = new byte[authMessage.length + 1];
					error[0] = 63;
					System.arraycopy(authMessage, 0, error, 1, authMessage.length);

					// MS-CHAP-Error
					session.acceptPacket.setAttribute(new RadiusAttribute<ByteBuffer>(MSUtils.VENDOR_MICROSOFT, 2,
							ByteBuffer.wrap(error)));
					ByteBuffer bb = writePacket(session.acceptPacket, false, chapIdent);
					tunnel.putAppBuffer(Utils.byteBufferAsArray(bb, bb.limit()));

					logger.debug("Rejecting");
					logger.debug("Tunnel out: " + Utils.bytesToString(Utils.byteBufferAsArray(bb, bb.limit())));

					// Every later round then returns -1 from the rejectingNAK case.
					state = State.rejectingNAK;
					session.rejecting();
					return 11;
				}

				// No MS-CHAP2-Response means PAP or CHAP. The result is final in this round,
				// without a tunnel round trip.
				if (errorCode == 0) {
					logger.debug("CHAP/PAP Accepted");
					// EAP-Message, Message-Authenticator
					session.acceptPacket.removeAttributes(-1, RadiusDictionary.EAP_Message);
					// These attributes are removed so they are not copied from the inner reply
					// into the outer response.
					session.acceptPacket.removeAttributes(-1, RadiusDictionary.Message_Authenticator);

					// MS-MPPE ключи
					session.acceptPacket.removeAttributes(MSUtils.VENDOR_MICROSOFT, MSUtils.MS_CHAP2_SUCCESS);
					session.acceptPacket.removeAttributes(MSUtils.VENDOR_MICROSOFT, MSUtils.MS_MPPE_SEND_KEY);
					session.acceptPacket.removeAttributes(MSUtils.VENDOR_MICROSOFT, MSUtils.MS_MPPE_RECV_KEY);

					response.addAttributes(session.acceptPacket);
					return 2;
				}

				return 3;

			// Reached after the MS-CHAP2-Success round. An empty tunnel payload from the client is
			// its acknowledgement.
			case accepting:
				logger.debug("Accepting ok");

				boolean success = true;
				// Any payload here is taken as a client error. It is parsed only for logging, and
				// the round ends with 3.
				if (in.length > 0) {
					success = false;

					logger.warn("Radius client return error");
					internalRequest = parsePacket(ByteBuffer.wrap(in));
					logger.warn("Radius client packet: " + internalRequest);
				}
				logger.info(success);
				if (success) {
					// EAP-Message, Message-Authenticator
					session.acceptPacket.removeAttributes(-1, RadiusDictionary.EAP_Message);
					session.acceptPacket.removeAttributes(-1, RadiusDictionary.Message_Authenticator);

					// MS-MPPE ключи
					session.acceptPacket.removeAttributes(MSUtils.VENDOR_MICROSOFT, MSUtils.MS_CHAP2_SUCCESS);
					session.acceptPacket.removeAttributes(MSUtils.VENDOR_MICROSOFT, MSUtils.MS_MPPE_SEND_KEY);
					session.acceptPacket.removeAttributes(MSUtils.VENDOR_MICROSOFT, MSUtils.MS_MPPE_RECV_KEY);

					response.addAttributes(session.acceptPacket);
					return 2;
				}

				return 3;

			// Any round after an MS-CHAP2 reject keeps returning -1. The none state, like any
			// other unhandled value, throws.
			case rejectingNAK:
				return -1;
			default:
				throw new IllegalStateException();
		}
	}

	@Override
	public byte getAuthentificatorType() {
		return 21;
	}

	/**
	 * Проверка пароля пользователя.
	 */
	@Override
	public boolean checkPassword(RadiusAttributeSet request, RadiusAttributeSet reply, String openPassw, byte[] secret, byte[] req) {
		// Tries three schemes in order, PAP, CHAP and then MS-CHAPv2, all against internalRequest.
		// The first match returns true.
		logger.debug("Checking password");

		// check plain password
		RadiusAttribute.RadiusAttributeString pswd = (RadiusAttribute.RadiusAttributeString) internalRequest.getAttribute(-1,
				RadiusDictionary.User_Password);
		if (pswd != null) {
			byte[] pswdBytes = pswd.getDataAsByteArray();

			// Strips trailing zero padding. For example, 16 bytes "abc" plus 13 zeros gives len 2
			// and the string "abc". An all-zero value gives len -1 and an empty string.
			int len = pswdBytes.length - 1;
			while ((len >= 0) && (pswdBytes[len] == 0)) {
				len--;
			}

			String userPassw;
			try {
				userPassw = new String(pswdBytes, 0, len + 1, "UTF-8");
				if (userPassw != null && openPassw != null) {
					// The stored password may be plain or a cp1251 digest of the plain text, so
					// both forms are compared.
					if (userPassw.equals(openPassw) || Utils.getDigest(userPassw, "cp1251").equals(openPassw)) {
						return true;
					}
				}
			} catch (UnsupportedEncodingException e) {
				logger.error(e.getMessage(), e);
			}
		}

		// check chap password
		if (RadiusUtils.checkChapPassword(internalRequest, req, openPassw)) {
			return true;
		}

		// session.acceptPacket is the same packet that writePacket later reads MS-CHAP2-Success
		// from.
		if (MSUtils.checkMSChapV2Password(internalRequest, session.acceptPacket, openPassw, secret, req, false)) {
			return true;
		}

		return false;
	}

	/**
	 * Парсинг набора атрибутов.
	 * 
	 * @param bb
	 *            буфер данных
	 * @return набор атрибутов
	 */
	protected RadiusAttributeSet parseAttributes(ByteBuffer bb) {
		// Reads AVPs back to back until the buffer limit. A truncated final AVP fails inside
		// parseAttribute instead of being skipped.
		RadiusAttributeSet result = new RadiusAttributeSet();

		int maxPosition = bb.limit();
		while (bb.position() < maxPosition) {
			RadiusAttribute<?> attr = parseAttribute(bb);
			logger.debug(attr);
			result.addAttribute(attr);
		}

		return result;
	}

	/**
	 * Парсинг пакета.
	 */
	protected RadiusPacket parsePacket(ByteBuffer bb) {
		// Same loop as parseAttributes, but collects the AVPs into a RadiusPacket so the usual
		// packet accessors work on the inner request.
		RadiusPacket result = new RadiusPacket((byte) 0, (byte) 0);

		int maxPosition = bb.limit();
		while (bb.position() < maxPosition) {
			RadiusAttribute<?> attr = parseAttribute(bb);
			logger.debug(attr);
			result.addAttribute(attr);
		}

		return result;
	}

	/**
	 * Encodes the single reply AVP, success or error, into a buffer flipped for reading. If the
	 * attribute is absent, the buffer is empty.
	 */
	protected ByteBuffer writePacket(RadiusPacket packet, boolean result, byte chapIdent) {
		ByteBuffer bb = ByteBuffer.allocate(500);

		if (result) {
			// MS-CHAP2-Success
			RadiusAttribute<?> attr = packet.getAttribute(MSUtils.VENDOR_MICROSOFT, MSUtils.MS_CHAP2_SUCCESS);
			if (attr != null) {
				int pos = bb.position();
				writeAttribute(attr, bb, true);
				// The vendor AVP header is 12 bytes, so pos+12 is the first data byte. That byte
				// is overwritten with the identifier from the client's MS-CHAP2-Response.
				bb.put(pos + 12, chapIdent);
			}
		} else {
			// MS-CHAP-Error
			RadiusAttribute<?> attr = packet.getAttribute(MSUtils.VENDOR_MICROSOFT, 2);
			if (attr != null) {
				writeAttribute(attr, bb, true);
			}
		}
		bb.flip();

		return bb;
	}

	/**
	 * Writes one AVP: 4-byte code, flags, 3-byte length, an optional 4-byte vendor, the data, then
	 * zero padding to a 4-byte boundary. The length counts the header and data but not the
	 * padding.
	 */
	private void writeAttribute(RadiusAttribute<?> attr, ByteBuffer packetBuffer, boolean mandatory) {
		ByteBuffer bb = ByteBuffer.allocate(1000);

		ByteBuffer data = attr.getData();
		int length = data.limit();

		bb.putInt(attr.info.type);

		// 0x40 is the M (mandatory) flag and 0x80 the V (vendor present) flag, which adds 4 header
		// bytes.
		byte flags = mandatory ? (byte) 0x40 : 0;
		if (attr.info.vendor != -1) {
			flags |= 0x80;
			length += 12;
		} else {
			length += 8;
		}

		bb.put(flags);
		// Only the low three bytes are written, which fits the 24-bit AVP length field.
		byte[] lengthBytes = Utils.convertIntToBytes(length);
		bb.put(lengthBytes[1]);
		bb.put(lengthBytes[2]);
		bb.put(lengthBytes[3]);

		if (attr.info.vendor != -1) {
			bb.putInt(attr.info.vendor);
		}

		bb.put(data);

		// For example, 5 data bytes and no vendor give length 13, remainder 1, and three zero
		// bytes, so 16 bytes are written.
		int padding = (length % 4);
		if (padding > 0) {
			for (int i = padding; i < 4; i++) {
				bb.put((byte) 0);
			}
		}

		bb.flip();
		packetBuffer.put(bb);

		// Rewound only so the same bytes can be logged after the copy into packetBuffer.
		bb.rewind();
		logger.debug("Write attribute " + Utils.bytesToString(Utils.byteBufferAsArray(bb.slice())));
	}

	/**
	 * Reverse of writeAttribute. It leaves bb positioned at the start of the next AVP, or at the
	 * limit.
	 */
	protected RadiusAttribute<?> parseAttribute(ByteBuffer bb) {
		int type = bb.getInt();
		byte flags = bb.get();
		// Rebuilds the 24-bit length from three unsigned bytes.
		int length = (0x000000FF & bb.get()) << 16;
		length |= (0x000000FF & bb.get()) << 8;

		length |= (0x000000FF & bb.get());
		// The remainder is taken on the full length. Because header sizes are multiples of 4, it
		// is the same as on the data length.
		int padding = (length % 4);

		int vendor;
		if ((flags & 0b1000_0000) > 0) {
			vendor = bb.getInt();
			length -= 12;
		} else {
			vendor = -1;
			length -= 8;
		}

		// Guards against lengths shorter than the header or longer than the remaining buffer
		// before any data is read.
		if (length < 0 || length > bb.remaining()) {
			throw new IllegalArgumentException("Invalid attribute length: " + length + ", remaining: " + bb.remaining());
		}

		RadiusAttributeInfo.RadiusAttributeHeader header = new RadiusAttributeInfo.RadiusAttributeHeader();
		header.vendor = vendor;
		header.type = type;
		header.length = length;

		logger.debug("vendor=" + vendor);
		logger.debug("type=" + type);
		logger.debug("length=" + length);

		// Codes missing from the dictionary still parse, as binary attributes with a synthetic
		// UNKNOWN name.
		RadiusAttributeInfo<?> info = RadiusDictionary.getAttributeInfo(vendor, type);
		if (info == null) {
			String name = "UNKNOWN[" + header.vendor + "-" + header.type + "]";
			info = new BinaryInfo(header.vendor, header.type, name, 0, 1, 1, false, false, null);
		}
		RadiusAttribute<?> result = info.read(bb, header);

		// For example, length 13 gives remainder 1, so 3 padding bytes are skipped.
		if (padding > 0) {
			bb.position(bb.position() + (4 - padding));
		}

		return result;
	}

	/**
	 * TLS keying-material label for TTLS, set in the static initializer below.
	 */
	private final static byte[] LABEL_KEYING_MATERIAL_TTLS; // "ttls keying material"

	private static final Random random = new Random();

	@Override
	public byte[][] getMppeKeys() {
		// Takes the first 32 bytes as the receive key and the next 32 as the send key, so the
		// material must be at least 64 bytes long.
		byte[] key = tunnel.getKeyMaterial(LABEL_KEYING_MATERIAL_TTLS);

		byte[] recv = new byte[32];
		byte[] send = new byte[32];

		System.arraycopy(key, 0, recv, 0, 32);
		System.arraycopy(key, 32, send, 0, 32);

		return new byte[][] { recv, send };
	}

	/**
	 * ISO-8859-1 maps each char below 256 to one byte. On an encoding exception, the method
	 * returns null.
	 */
	private static byte[] getBytes(String s) {
		try {
			return s.getBytes("ISO-8859-1");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return null;
	}

	static {
		LABEL_KEYING_MATERIAL_TTLS = getBytes("ttls keying material");
	}

	/**
	 * Класс контейнера значений.
	 */
	protected static final class TLV {
		/**
		 * Pre-encoded TLVs of type 3 with a 2-byte value, 1 or 2.
		 */
		public static final byte[] tlvResultSuccess, tlvResultFailure;

		static {
			tlvResultSuccess = getBytesData(true, 3, new byte[] { 0, 1 });
			tlvResultFailure = getBytesData(true, 3, new byte[] { 0, 2 });
		}

		/** Флаг обязательности TLV. */
		public final boolean mandatory;
		/** Тип TLV. */
		public final int type;
		/** Набор байт, содержащий данные TLV. */
		public final byte[] value;

		protected TLV(boolean mandatory, int type, byte[] value) {
			this.mandatory = mandatory;
			this.type = type;
			this.value = value;
		}

		/**
		 * Header layout: type in the first two bytes and value length in the next two. The top bit
		 * of the first byte is the mandatory flag and bit 0x40 is always cleared. For example,
		 * mandatory type 3 with value {0,1} gives {0x80,0x03,0x00,0x02,0x00,0x01}.
		 */
		public byte[] getBytesData() {
			byte[] result = new byte[value.length + 4];

			result[0] = (byte) (type >> 8);
			result[1] = (byte) (type & 0xFF);

			result[0] &= 0b10111111;
			if (mandatory) {
				result[0] |= 0b10000000;
			} else {
				result[0] &= 0b01111111;
			}

			result[2] = (byte) (value.length >> 8);
			result[3] = (byte) (value.length & 0xFF);

			System.arraycopy(value, 0, result, 4, value.length);

			return result;
		}

		/**
		 * Static form of the instance encoder, with the same byte layout, used to build constants
		 * without creating a TLV.
		 */
		public static byte[] getBytesData(boolean mandatory, int type, byte[] value) {
			byte[] result = new byte[value.length + 4];

			result[0] = (byte) (type >> 8);
			result[1] = (byte) (type & 0xFF);

			result[0] &= 0b10111111;
			if (mandatory) {
				result[0] |= 0b10000000;
			} else {
				result[0] &= 0b01111111;
			}

			result[2] = (byte) (value.length >> 8);
			result[3] = (byte) (value.length & 0xFF);

			System.arraycopy(value, 0, result, 4, value.length);

			return result;
		}
	}
}
