/*
 * Runs the server side of a TLS handshake and record exchange over an SSLEngine for the EAP
 * methods, then derives EAP keying material. A shared Context built from the keystore setup
 * creates each tunnel. The caller calls handshake() once to begin, feeds the peer's records
 * through putPacketBuffer, sends application data through putAppBuffer, and drains the inherited
 * output and application buffers. Meanwhile the client and server hello randoms are copied from
 * records passing in and out; getKeyMaterial combines them with the master secret read from the
 * session by reflection.
 */
package seltevo.billing.server.radius.auth.eap.tls;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;

import org.apache.log4j.Logger;

import ru.seltevo.common.Preferences;

/**
 * TLS tunnel over the JDK {@link SSLEngine} (server side, TLS 1.0 - 1.2).
 * <p>Keying material (RFC 5705 / 5216) is the TLS PRF over the master secret and the client and
 * server randoms; the randoms are read from the hello messages passing through the tunnel, the
 * master secret from the JDK session, which needs the JVM option
 * <code>--add-opens java.base/sun.security.ssl=ALL-UNNAMED</code> (set by radius.sh).</p>
 */
public class TLSTunnel
	extends AbstractTLSTunnel
{
	private static final Logger logger = Logger.getLogger( TLSTunnel.class );

	/**
	 * Label of the default keying material; getKeyMaterial() puts it at the front of the PRF seed.
	 */
	private static final byte[] LABEL_EAP = "client EAP encryption".getBytes( StandardCharsets.US_ASCII );

	/**
	 * Server certificate and settings, shared by the tunnels. Setup keys: eap.tls.keystore (file,
	 * default .keystore), eap.tls.keystore.type (JKS), eap.tls.keystore.password (default
	 * keystore.password), eap.tls.key.password (default the keystore password).
	 */
	public static class Context
	{
		private final SSLContext sslContext;
		private final boolean needClientAuth;

		public Context( Preferences setup, TrustManager[] trustManagers, boolean needClientAuth )
		{
			this.needClientAuth = needClientAuth;
			// Stays null when the file is missing or loading fails, so createTunnel refuses every
			// tunnel instead of this constructor throwing.
			SSLContext context = null;
			String keystore = setup.get( "eap.tls.keystore", ".keystore" );
			File file = new File( keystore );
			if( file.isFile() )
			{
				try
				{
					// The password falls back from eap.tls.keystore.password to keystore.password
					// to an empty string; the key password below falls back to this one.
					String password = setup.get( "eap.tls.keystore.password", setup.get( "keystore.password", "" ) );
					KeyStore ks = KeyStore.getInstance( setup.get( "eap.tls.keystore.type", KeyStore.getDefaultType() ) );
					InputStream is = new FileInputStream( file );
					try
					{
						ks.load( is, password.toCharArray() );
					}
					finally
					{
						is.close();
					}
					KeyManagerFactory kmf = KeyManagerFactory.getInstance( KeyManagerFactory.getDefaultAlgorithm() );
					kmf.init( ks, setup.get( "eap.tls.key.password", password ).toCharArray() );
					context = SSLContext.getInstance( "TLSv1.2" );
					context.init( kmf.getKeyManagers(), trustManagers, null );
				}
				catch( Exception e )
				{
					logger.error( "EAP TLS keystore " + file.getAbsolutePath() + ": " + e.getMessage(), e );
					context = null;
				}
			}
			else
			{
				logger.info( "EAP TLS keystore " + file.getAbsolutePath() + " not found, EAP is disabled" );
			}
			this.sslContext = context;
		}

		/**
		 * @throws IllegalStateException when no server certificate is configured ("EAP is not enabled")
		 */
		public TLSTunnel createTunnel()
		{
			if( sslContext == null )
			{
				throw new IllegalStateException( "EAP is not enabled" );
			}
			// Each call gives a fresh server-mode engine, so each tunnel has its own handshake
			// state while sharing the certificate and trust managers.
			SSLEngine engine = sslContext.createSSLEngine();
			engine.setUseClientMode( false );
			engine.setNeedClientAuth( needClientAuth );
			engine.setEnabledProtocols( new String[] { "TLSv1.2", "TLSv1.1", "TLSv1" } );
			return new TLSTunnel( engine );
		}
	}

	private final SSLEngine engine;
	private ByteBuffer appBuffer;
	private ByteBuffer netBuffer;
	/**
	 * False until the first handshake() call starts the engine.
	 */
	private boolean started = false;
	/**
	 * Both randoms stay null until a matching hello record is seen; getKeyMaterial needs both.
	 */
	private byte[] clientRandom;
	private byte[] serverRandom;

	protected TLSTunnel( SSLEngine engine )
	{
		this.engine = engine;
		SSLSession session = engine.getSession();
		// Initial sizes come from the session; unwrap and wrap double them on BUFFER_OVERFLOW.
		this.appBuffer = ByteBuffer.allocate( session.getApplicationBufferSize() );
		this.netBuffer = ByteBuffer.allocate( session.getPacketBufferSize() );
	}

	@Override
	public Status handshake()
		throws IOException
	{
		if( !started )
		{
			// The first call only starts the handshake and reports none; later calls report
			// established once the engine says NOT_HANDSHAKING or FINISHED, otherwise handshaking.
			engine.beginHandshake();
			started = true;
			return Status.none;
		}
		switch( engine.getHandshakeStatus() )
		{
			case NOT_HANDSHAKING:
			case FINISHED:
				return Status.established;
			default:
				return Status.handshaking;
		}
	}

	@Override
	public void updatePacketBuffer( byte[] fragment )
	{
		if( clientRandom == null )
		{
			// Tried on every fragment until one begins with a ClientHello record.
			clientRandom = helloRandom( fragment, 1 );
		}
	}

	@Override
	public void putPacketBuffer( byte[] data )
		throws SSLException
	{
		if( clientRandom == null )
		{
			// Catches the ClientHello when updatePacketBuffer has not found it in a fragment.
			clientRandom = helloRandom( data, 1 );
		}
		ByteBuffer in = ByteBuffer.wrap( data );
		// Runs delegated tasks, writes records the engine wants to send, otherwise unwraps more
		// input; ends when the input is used up and the engine needs neither task nor wrap, or on
		// underflow or close.
		while( true )
		{
			SSLEngineResult.HandshakeStatus hs = engine.getHandshakeStatus();
			if( hs == SSLEngineResult.HandshakeStatus.NEED_TASK )
			{
				Runnable task;
				while( ( task = engine.getDelegatedTask() ) != null )
				{
					task.run();
				}
			}
			else if( hs == SSLEngineResult.HandshakeStatus.NEED_WRAP )
			{
				// An empty source makes the engine emit handshake records only, e.g. the server's
				// hello flight after the ClientHello is unwrapped.
				wrap( ByteBuffer.allocate( 0 ) );
			}
			else if( in.hasRemaining() )
			{
				appBuffer.clear();
				SSLEngineResult result = engine.unwrap( in, appBuffer );
				if( result.getStatus() == SSLEngineResult.Status.BUFFER_OVERFLOW )
				{
					// Nothing was consumed, so the same input is retried with twice the room.
					appBuffer = ByteBuffer.allocate( appBuffer.capacity() * 2 );
					continue;
				}
				if( result.getStatus() == SSLEngineResult.Status.BUFFER_UNDERFLOW
					|| result.getStatus() == SSLEngineResult.Status.CLOSED )
				{
					// Underflow means only part of a record is left; stopping here keeps the loop
					// from spinning.
					break;
				}
				appBuffer.flip();
				if( appBuffer.hasRemaining() )
				{
					// Handshake records yield no application bytes, so only decrypted data reaches
					// appInput.
					appInput.write( appBuffer.array(), appBuffer.arrayOffset() + appBuffer.position(), appBuffer.remaining() );
				}
			}
			else
			{
				break;
			}
		}
	}

	@Override
	public void putAppBuffer( byte[] data )
		throws SSLException
	{
		wrap( ByteBuffer.wrap( data ) );
	}

	private void wrap( ByteBuffer src )
		throws SSLException
	{
		// Each pass writes what fits in netBuffer; the loop goes on while source data remains or
		// the engine still wants to send.
		do
		{
			netBuffer.clear();
			SSLEngineResult result = engine.wrap( src, netBuffer );
			if( result.getStatus() == SSLEngineResult.Status.BUFFER_OVERFLOW )
			{
				netBuffer = ByteBuffer.allocate( netBuffer.capacity() * 2 );
				continue;
			}
			netBuffer.flip();
			byte[] out = new byte[netBuffer.remaining()];
			netBuffer.get( out );
			// Checked on each wrap until the output starts with a ServerHello record, which is
			// sent unencrypted in TLS 1.2 and earlier.
			if( serverRandom == null )
			{
				serverRandom = helloRandom( out, 2 );
			}
			packetOutput.write( out, 0, out.length );
			if( result.getStatus() == SSLEngineResult.Status.CLOSED )
			{
				break;
			}
			// Tasks raised by the wrap run here so the loop condition sees the engine's real
			// status.
			while( engine.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.NEED_TASK )
			{
				Runnable task;
				while( ( task = engine.getDelegatedTask() ) != null )
				{
					task.run();
				}
			}
		}
		while( src.hasRemaining() || engine.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.NEED_WRAP );
	}

	/**
	 * Random of a hello message at the start of a TLS handshake record: record header (5), handshake
	 * type (1) and length (3), version (2), then 32 bytes.
	 */
	private static byte[] helloRandom( byte[] record, int handshakeType )
	{
		// 22 is the TLS handshake content type, 1 or 2 the ClientHello or ServerHello type; a
		// shorter record or another type gives null so callers keep trying.
		if( record != null && record.length >= 43 && record[0] == 22 && record[5] == handshakeType )
		{
			return Arrays.copyOfRange( record, 11, 43 );
		}
		return null;
	}

	@Override
	public byte[] getKeyMaterial()
	{
		return getKeyMaterial( LABEL_EAP );
	}

	@Override
	public byte[] getKeyMaterial( byte[] label )
	{
		if( clientRandom == null || serverRandom == null )
		{
			throw new IllegalStateException( "TLS handshake randoms not seen" );
		}
		SSLSession session = engine.getSession();
		byte[] master = masterSecret( session );
		// Seed is label, client random, server random; with the 21-byte EAP label it is 85 bytes.
		byte[] seed = new byte[label.length + 64];
		System.arraycopy( label, 0, seed, 0, label.length );
		System.arraycopy( clientRandom, 0, seed, label.length, 32 );
		System.arraycopy( serverRandom, 0, seed, label.length + 32, 32 );
		try
		{
			if( "TLSv1.2".equals( session.getProtocol() ) )
			{
				// A suite name ending in SHA384 uses HMAC-SHA384, every other TLS 1.2 suite
				// HMAC-SHA256.
				String mac = session.getCipherSuite().endsWith( "SHA384" ) ? "HmacSHA384" : "HmacSHA256";
				return pHash( mac, master, seed, 64 );
			}
			// TLS 1.0, 1.1: P_MD5 over the first half of the secret xor P_SHA1 over the second
			int half = ( master.length + 1 ) / 2;
			// With a 48-byte master secret half is 24, so MD5 is keyed by bytes 0-23 and SHA-1 by
			// bytes 24-47; an odd length shares the middle byte.
			byte[] md5 = pHash( "HmacMD5", Arrays.copyOfRange( master, 0, half ), seed, 64 );
			byte[] sha = pHash( "HmacSHA1", Arrays.copyOfRange( master, master.length - half, master.length ), seed, 64 );
			for( int i = 0; i < 64; i++ )
			{
				md5[i] ^= sha[i];
			}
			return md5;
		}
		catch( Exception e )
		{
			// JCE failures come out unchecked, like the missing-randoms case.
			throw new IllegalStateException( e );
		}
	}

	/**
	 * P_hash of RFC 5246 section 5.
	 */
	static byte[] pHash( String algorithm, byte[] secret, byte[] seed, int length )
		throws Exception
	{
		Mac mac = Mac.getInstance( algorithm );
		// SecretKeySpec rejects an empty key, so an empty secret is replaced by a one-byte array.
		mac.init( new SecretKeySpec( secret.length > 0 ? secret : new byte[1], algorithm ) );
		byte[] result = new byte[length];
		byte[] a = seed;
		int pos = 0;
		// A(0) is the seed and A(i) = HMAC(A(i-1)); each block is HMAC(A(i) + seed), as doFinal
		// resets the Mac. For 64 bytes SHA-256 needs two blocks, SHA-1 four with the last cut to 4
		// bytes.
		while( pos < length )
		{
			a = mac.doFinal( a );
			mac.update( a );
			byte[] block = mac.doFinal( seed );
			int n = Math.min( block.length, length - pos );
			System.arraycopy( block, 0, result, pos, n );
			pos += n;
		}
		return result;
	}

	private static byte[] masterSecret( SSLSession session )
	{
		try
		{
			// The JDK session keeps the master secret behind a non-public method, reached by
			// reflection.
			Method method = session.getClass().getDeclaredMethod( "getMasterSecret" );
			method.setAccessible( true );
			SecretKey key = (SecretKey)method.invoke( session );
			byte[] encoded = key.getEncoded();
			if( encoded == null )
			{
				throw new IllegalStateException( "master secret not exportable" );
			}
			return encoded;
		}
		catch( IllegalStateException e )
		{
			// Rethrown as is so the not-exportable message is not wrapped in the generic one
			// below.
			throw e;
		}
		catch( Exception e )
		{
			// Lookup, access and invocation failures end here with a hint at the JVM option.
			throw new IllegalStateException( "TLS master secret not reachable (JVM option --add-opens java.base/sun.security.ssl=ALL-UNNAMED needed): " + e, e );
		}
	}
}
