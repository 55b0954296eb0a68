/*
 * Runs the server side of EAP-TLS over RADIUS by relaying TLS records between EAP messages and a
 * TLSTunnel. authenticate strips the flags byte and optional length from each peer message,
 * collects fragments in the input buffer, and acknowledges them until the last one arrives. It
 * then feeds the whole record to the tunnel and advances the handshake, moving session.action from
 * handshaking to messaging once the tunnel is established. Replies over 1024 bytes are kept in
 * eapFragmentedReply and sent one piece per peer acknowledgement through nextFragment. The static
 * init must run before any instance is built, because the constructor takes its tunnel from the
 * shared tlsContext.
 */
package ru.seltevo.bgbilling.kernel.network.radius.eap;

import seltevo.billing.server.radius.auth.eap.tls.AbstractTLSTunnel;
import seltevo.billing.server.radius.auth.eap.tls.TLSTunnel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.swing.JComboBox;
import javax.swing.plaf.ComboBoxUI;

import ru.seltevo.bgbilling.kernel.network.radius.RadiusAttributeSet;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusDictionary;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusListenerWorker;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusPacket;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusProcessor;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusSession;
import ru.seltevo.bgbilling.kernel.network.radius.nas.Nas;
import ru.seltevo.common.Preferences;
import ru.seltevo.common.sql.ConnectionSet;

public class EAPTLSAuthenticator<N extends Nas<?, ?, ?>, P>
    implements EAPAuthenticator<N, P>
{
	protected static final byte TLS_START = 0x20;
	protected static final byte TLS_MORE_FRAGMENTS = (byte) 0x40;
	protected static final byte TLS_HAS_LENGTH = (byte) 0x80;

	public static final byte[] TLS_START_A = { TLS_START };

	/**
	 * Shared by every instance and set only by init; while it is null, the constructor fails with
	 * a NullPointerException.
	 */
	protected static TLSTunnel.Context tlsContext = null;

	protected final EAPSession<N, P> session;
	protected final TLSTunnel tunnel;

	/**
	 * Outbound TLS data still being sent in pieces, with the count of bytes already sent; both are
	 * reset once the last piece goes out.
	 */
	private byte[] eapFragmentedReply = null;
	private int eapFragmentedOffset = 0;

	/**
	 * Collects the TLS payload of each inbound fragment until a message without the more-fragments
	 * flag completes the record.
	 */
	private ByteArrayOutputStream input = new ByteArrayOutputStream(512);

	public static void init(Preferences setup)
	{
		// The trust manager's check methods return without throwing, and it reports no accepted
		// issuers.
		TrustManager[] trustManagers = new TrustManager[] { new X509TrustManager()
		{

			@Override
			public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException
			{}

			@Override
			public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
			{}

			@Override
			public X509Certificate[] getAcceptedIssuers()
			{
				return new X509Certificate[0];
			}
		} };

		tlsContext = new TLSTunnel.Context(setup, trustManagers, false);
	}

	@Override
	public byte getAuthentificatorType()
	{
		// EAP-TLS
		return 13;
	}

	protected EAPTLSAuthenticator(EAPSession<N, P> session)
	{
		this.session = session;
		this.tunnel = tlsContext.createTunnel();
	}

	@Override
	public EAPMessage start()
	{
		// Pre-increments the shared identifier so later replies, which reuse session.identifier,
		// match this request; the payload is just the Start flag byte.
		return new EAPMessage(EAPMessage.CODE_REQUEST, ++session.identifier, EAPMessage.TYPE_EAP_TLS, ByteBuffer.wrap(TLS_START_A));
	}

	@Override
	public EAPMessage authenticate(EAPMessage eap, RadiusSession<N, P> radiusSession, RadiusProcessor<?, N, P> processor, RadiusListenerWorker<N> req, N nas, RadiusPacket request, RadiusPacket response, ConnectionSet connectionSet,
			int logRecordId)
		throws SSLException
	{
		// A non-null result from checkPacket ends processing here, before any payload is read.
		EAPMessage result = session.checkPacket(eap, response);

		if (result != null) return result;

		ByteBuffer bb = eap.getData();

		byte dflags;

		// Notification messages are taken to carry no flags byte, so nothing is consumed from the
		// buffer.
		if (eap.type == EAPMessage.TYPE_NOTIFICATION)
		{
			dflags = 0;
		}
		else
		{
			dflags = bb.get();
		}

		byte flags = 0;

		try
		{
			// A message holding one data byte while the server waits for the peer's next fragment
			// ends the session with a reject.
			if (eap.getData().limit() == 1)
			{
				if (session.action == EAPSession.Action.handshaking_waitnext)
				{
					return session.reject();
				}
			}

			if ((dflags & TLS_HAS_LENGTH) != 0)
			{
				// Skips the 4-byte total length; the buffer grows as fragments arrive, so the
				// declared size is not needed.
				bb.getInt();
			}

			if (bb.hasRemaining())
			{
				byte[] b = new byte[bb.remaining()];
				bb.get(b, 0, b.length);
				input.write(b, 0, b.length);
				tunnel.updatePacketBuffer(b);
			}
			else
			{
				// An empty message is the peer's acknowledgement of a reply piece, so the next
				// piece is sent and the tunnel is not touched.
				if (this.eapFragmentedReply != null)
				{
					return nextFragment();
				}
			}

			if ((dflags & TLS_MORE_FRAGMENTS) != 0)
			{
				session.action = EAPSession.Action.handshaking_waitnext;
				// Acknowledges the fragment with an empty payload and zero flags; the buffered
				// bytes wait for the final fragment.
				return putToResponse((byte) 1, session.identifier, flags, null, 0, false);
			}
			else
			{
				if (session.action == EAPSession.Action.handshaking_waitnext)
				{
					session.action = EAPSession.Action.handshaking;
				}
			}

			// The complete record goes to the tunnel, and a fresh buffer is started for the next
			// record.
			tunnel.putInputPacket(input.toByteArray());
			input = new ByteArrayOutputStream();

			try
			{
				switch (tunnel.handshake())
				{
					case none:
					case handshaking:
					{
						byte[] data = tunnel.getPacketInputBuffer();

						if (data != null && data.length > 0)
						{
							try
							{
								tunnel.putPacketBuffer(data);
							}
							catch (javax.net.ssl.SSLException e)
							{
								e.printStackTrace();
								return session.reject();
							}
						}

						break;
					}

					case established:
					{
						// An established tunnel is accepted only in the handshaking or messaging
						// state; the first time it moves the session to messaging.
						switch (session.action)
						{
							case handshaking:
								session.action = EAPSession.Action.messaging;
								break;

							case messaging:
								break;

							default:
								return session.reject();
						}

						byte[] data = tunnel.getPacketInputBuffer();

						if (data != null && data.length > 0)
						{
							try
							{
								tunnel.putPacketBuffer(data);
							}
							catch (javax.net.ssl.SSLException e)
							{
								if (e.getMessage().endsWith("access_denied"))
								{
									return session.rejectWithNotify(response, "Клиент отклонил сертификат сервера!");
								}

								e.printStackTrace();
								return session.reject();
							}
						}

						// Outcome codes are -1 for an unsupported inner method (reject with
						// notice), 2 for accept and 3 for reject; any other value falls through
						// and sends the tunnel's pending output.
						switch (tunneledAuthentificating(eap, radiusSession, processor, req, nas, request, response, connectionSet, logRecordId))
						{
							case -1:
								return session.rejectWithNotify(response, "Данный метод проверки подлинности пользователя не поддерживается сервером!");

							case 2:
								return session.accept();

							case 3:
								return session.reject();
						}

						break;
					}

					default:
						return session.reject();
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
				return session.reject();
			}

			byte[] data = tunnel.getPacketOutputBuffer();

			// For example, 2500 bytes of output are sent as pieces of 1024, 1024 and 452 bytes,
			// and the peer acknowledges each piece in between.
			if (data != null && data.length > 1024)
			{
				eapFragmentedReply = data;
				return nextFragment();
			}

			// Output that fits in one message goes out without the length field.
			return putToResponse((byte) 1, session.identifier, flags, data, data.length, false);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return session.reject();
		}

	}

	/**
	 * Builds the piece that starts at eapFragmentedOffset, at most 1024 bytes, setting the
	 * more-fragments flag when bytes remain. Only the first piece carries the total length. With
	 * 2500 bytes, the pieces are 1024 at offset 0 with length and more flag, 1024 at offset 1024
	 * with more flag, then 452 with no flags, after which the state clears.
	 */
	private EAPMessage nextFragment()
	{
		int left = eapFragmentedReply.length - eapFragmentedOffset;
		byte flags = 0;

		if (left > 1024)
		{
			left = 1024;
			flags |= TLS_MORE_FRAGMENTS;
		}

		byte[] data = new byte[left];

		System.arraycopy(eapFragmentedReply, eapFragmentedOffset, data, 0, data.length);

		EAPMessage result = putToResponse((byte) 1, session.identifier, flags, data, eapFragmentedReply.length, eapFragmentedOffset == 0);

		eapFragmentedOffset += data.length;

		if (eapFragmentedReply.length == eapFragmentedOffset)
		{
			eapFragmentedReply = null;
			eapFragmentedOffset = 0;
		}

		return result;
	}

	/**
	 * Same encoding as the overload below, but the message is stored as EAP_Message attributes on
	 * the given response instead of being returned.
	 */
	protected void putToResponse(RadiusPacket response, byte code, byte id, byte flags, byte[] data, int len, boolean lengthIncluded)
	{
		int length = 1;

		if (lengthIncluded)
		{
			if (data != null && data.length > 0)
			{
				length += data.length + 4;
				flags |= TLS_HAS_LENGTH;
			}

			byte[] result = new byte[length];
			result[0] = flags;

			if (data != null && data.length > 0)
			{
				result[1] = (byte) (len >> 24 & 0xFF);
				result[2] = (byte) (len >> 16 & 0xFF);
				result[3] = (byte) (len >> 8 & 0xFF);
				result[4] = (byte) (len & 0xFF);

				System.arraycopy(data, 0, result, 5, data.length);
			}

			// 79 - EAP-Message
			response.setAttributes(-1, RadiusDictionary.EAP_Message, new EAPMessage(code, id, getAuthentificatorType(), ByteBuffer.wrap(result)).toRadiusAttributes());
		}
		else
		{
			if (data != null && data.length > 0)
			{
				length += data.length;
			}

			byte[] result = new byte[length];
			result[0] = flags;

			if (data != null && data.length > 0)
			{
				System.arraycopy(data, 0, result, 1, data.length);
			}

			response.setAttributes(-1, RadiusDictionary.EAP_Message, new EAPMessage(code, id, getAuthentificatorType(), ByteBuffer.wrap(result)).toRadiusAttributes());
		}
	}

	/**
	 * The payload is the flags byte and then the data. When lengthIncluded is true and data is not
	 * empty, the length flag is set and len is written as a 4-byte big-endian total between them;
	 * a first piece of 1024 bytes gives a 1029-byte payload. Empty or null data yields just the
	 * flags byte.
	 */
	protected EAPMessage putToResponse(byte code, byte identifier, byte flags, byte[] data, int len, boolean lengthIncluded)
	{
		int length = 1;

		if (lengthIncluded)
		{
			if (data != null && data.length > 0)
			{
				length += data.length + 4;
				flags |= TLS_HAS_LENGTH;
			}

			byte[] result = new byte[length];
			result[0] = flags;

			if (data != null && data.length > 0)
			{
				result[1] = (byte) (len >> 24 & 0xFF);
				result[2] = (byte) (len >> 16 & 0xFF);
				result[3] = (byte) (len >> 8 & 0xFF);
				result[4] = (byte) (len & 0xFF);

				System.arraycopy(data, 0, result, 5, data.length);
			}

			return new EAPMessage(code, identifier, getAuthentificatorType(), ByteBuffer.wrap(result));
		}
		else
		{
			if (data != null && data.length > 0)
			{
				length += data.length;
			}

			byte[] result = new byte[length];
			result[0] = flags;

			if (data != null && data.length > 0)
			{
				System.arraycopy(data, 0, result, 1, data.length);
			}

			return new EAPMessage(code, identifier, getAuthentificatorType(), ByteBuffer.wrap(result));
		}
	}

	/**
	 * Protected so subclasses can run an inner method over the established tunnel. Here a message
	 * holding one data byte gives 2 (accept) and anything else gives 3 (reject).
	 */
	protected byte tunneledAuthentificating(EAPMessage eap, RadiusSession<N, P> radiusSession, RadiusProcessor<?, N, P> processor, RadiusListenerWorker<N> req, N nas, RadiusPacket request, RadiusPacket response, ConnectionSet connectionSet,
			int logRecordId)
		throws Exception
	{
		if (eap.getData().limit() == 1)
		{
			return 2;
		}

		return 3;
	}

	@Override
	public byte[][] getMppeKeys()
	{
		// The first 32 bytes of the tunnel's key material become the receive key and the next 32
		// the send key, so at least 64 bytes are required.
		byte[] key = tunnel.getKeyMaterial();

		byte[] recv = new byte[32];
		byte[] send = new byte[32];

		System.arraycopy(key, 0, recv, 0, 32);
		System.arraycopy(key, 32, send, 0, 32);

		return new byte[][] { recv, send };
	}

	class NoPopupComboBoxUI extends ComboBoxUI
	{
		@Override
		public void setPopupVisible(JComboBox c, boolean v)
		{}

		@Override
		public boolean isPopupVisible(JComboBox c)
		{
			return false;
		}

		@Override
		public boolean isFocusTraversable(JComboBox c)
		{
			return false;
		}
	}

	@Override
	public boolean checkPassword(RadiusAttributeSet request, RadiusAttributeSet response, String openPassw, byte[] secret, byte[] authenticator)
	{
		// This authenticator has no password check; any call throws.
		throw new UnsupportedOperationException();
	}
}
