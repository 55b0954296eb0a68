package seltevo.billing.server.radius.auth.eap.tls;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.net.ssl.SSLException;

/**
 * TLS tunnel of EAP-TLS, PEAP and TTLS: the TLS records of the peer come in packets (EAP fragments
 * joined), the records to send and the decrypted application data are collected in buffers.
 */
public abstract class AbstractTLSTunnel
{
	/**
	 * State of the tunnel: not started, handshake going on, handshake done (application data flows);
	 * messaging is not reported by {@link TLSTunnel}, the EAP methods track that stage themselves.
	 */
	public enum Status
	{
		none, handshaking, established, messaging
	}

	/** TLS data of the peer not yet given to the engine. */
	private byte[] packetInput;

	/** TLS records to send to the peer. */
	protected final ByteArrayOutputStream packetOutput = new ByteArrayOutputStream( 2048 );

	/** Application data decrypted from the peer's records. */
	protected final ByteArrayOutputStream appInput = new ByteArrayOutputStream( 512 );

	/**
	 * Notes a fragment of the peer's TLS data as it arrives (e.g. the hello's random in the first
	 * one); the joined message comes with {@link #putInputPacket(byte[])}.
	 */
	public abstract void updatePacketBuffer( byte[] fragment );

	/**
	 * The whole TLS message of the peer (all EAP fragments joined).
	 */
	public void putInputPacket( byte[] data )
	{
		// Replaces any data not yet read; nothing is appended.
		packetInput = data;
	}

	/**
	 * @return TLS data of the peer not yet processed (given back once), or null
	 */
	public byte[] getPacketInputBuffer()
	{
		// The data is handed over once; a second call returns null until the next putInputPacket.
		byte[] result = packetInput;
		packetInput = null;
		return result;
	}

	/**
	 * @return TLS records to send to the peer, collected since the previous call
	 */
	public byte[] getPacketOutputBuffer()
	{
		byte[] result = packetOutput.toByteArray();
		// The buffer is reset after copying, so each record is returned to the caller only once.
		packetOutput.reset();
		return result;
	}

	/**
	 * @return application data received from the peer since the previous call
	 */
	public byte[] getAppBuffer()
	{
		byte[] result = appInput.toByteArray();
		// The buffer is reset after copying, so each piece of application data is returned only
		// once.
		appInput.reset();
		return result;
	}

	/**
	 * Processes TLS records of the peer: handshake messages (the replies go to the output buffer) or
	 * application data (decrypted into the application buffer).
	 */
	public abstract void putPacketBuffer( byte[] data )
		throws SSLException;

	/**
	 * Encrypts application data for the peer into the output buffer.
	 */
	public abstract void putAppBuffer( byte[] data )
		throws SSLException;

	/**
	 * @return state of the tunnel before the pending input is processed
	 */
	public abstract Status handshake()
		throws IOException;

	/**
	 * @return 64 bytes of keying material with the label "client EAP encryption" (RFC 5216)
	 */
	public abstract byte[] getKeyMaterial();

	/**
	 * @return 64 bytes of keying material with the label (e.g. "ttls keying material", RFC 5281)
	 */
	public abstract byte[] getKeyMaterial( byte[] label );
}
