/*
 * Forwards copies of a NAS's RADIUS packets over UDP to a configured host on a background thread.
 * fanout() clones each packet onto a bounded queue. run() drains the queue, optionally wraps the
 * User-Name with a prefix and suffix, re-encodes each packet with the forwarding secret and sends
 * it. Without a configured host the thread is never started and fanout() ignores packets;
 * shutdown() stops the loop after a final drain.
 */
package ru.seltevo.bgbilling.kernel.network.radius.nas;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.kernel.network.radius.RadiusAttribute;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusDictionary;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusPacket;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.Utils;

public class RadiusFanout
	extends Thread
{
	private final static Logger logger = Logger.getLogger( RadiusFanout.class );

	private final DatagramChannel channel;
	/**
	 * Holds at most 300 pending packets; when full, new packets are dropped and logged rather than
	 * blocking the caller.
	 */
	private final BlockingQueue<RadiusPacket> queue = new ArrayBlockingQueue<>( 300 );

	private final Nas<?, ?, ?> nas;

	private final String host;
	private final int port;
	private final byte[] secret;
	private final String userNamePrefix;
	private final String userNameSuffix;

	private final InetSocketAddress socketAddress;

	private volatile boolean working;

	public RadiusFanout( Nas<?, ?, ?> nas, ParameterMap config )
	{
		super( "RadiusFanout-" + nas.getId() );

		this.nas = nas;

		// Each setting is read under radius.forward.* first, then packet.forward.*; the port
		// defaults to 1813 and the secret to the NAS's own secret.
		host = config.get( "radius.forward.host", config.get( "packet.forward.host", null ) );
		port = config.getInt( "radius.forward.port", config.getInt( "packet.forward.port", 1813 ) );
		secret = config.get( "radius.forward.secret", config.get( "packet.forward.secret", new String( nas.getSecret() ) ) ).getBytes();
		userNamePrefix = config.get( "radius.forward.user.name.prefix", config.get( "packet.forward.user.name.prefix", null ) );
		userNameSuffix = config.get( "radius.forward.user.name.suffix", config.get( "packet.forward.user.name.suffix", null ) );

		{
			DatagramChannel channel = null;
			InetSocketAddress socketAddress = null;
			if( Utils.notBlankString( host ) )
			{
				try
				{
					channel = DatagramChannel.open();
					channel.socket().setSendBufferSize( 0x40000 );
					channel.socket().setBroadcast( true );
					// In non-blocking mode send() returns without writing when the socket buffer
					// has no room, instead of waiting.
					channel.configureBlocking( false );

					socketAddress = new InetSocketAddress( InetAddress.getByName( host ), port );

					// working is set just before start() so the thread's loop runs at once; if
					// opening the channel or resolving the host throws first, the forwarder stays
					// not working.
					working = true;

					start();
				}
				catch( IOException e )
				{
					logger.error( e.getMessage(), e );
				}

				this.channel = channel;
				this.socketAddress = socketAddress;
			}
			else
			{
				working = false;

				this.channel = null;
				this.socketAddress = null;
			}
		}
	}

	public boolean isWorking()
	{
		return working;
	}

	public void fanout( RadiusPacket packet )
	{
		if( working )
		{
			// The packet is cloned here so later changes by the caller do not affect the queued
			// copy.
			if( !queue.offer( packet.clone() ) )
				logger.error( "Packet fanout queue is too large, skipping adding packet. Nas: " + nas );
		}
	}

	@Override
	public void run()
	{
		try
		{
			logger.info( "Starting Radius Packet Forwarder" );
			logger.info( new StringBuilder( "Host=" )
				.append( host )
				.append( "; port=" )
				.append( port )
				.append( "; userNamePrefix=" )
				.append( userNamePrefix )
				.append( "; userNameSuffix=" )
				.append( userNameSuffix )
				.toString() );

			// After shutdown() the loop exits and one more pass sends whatever is still queued
			// before the channel is closed.
			while( working )
			{
				runImpl();
			}

			// Shutdown
			runImpl();
			channel.close();
		}
		catch( Exception e )
		{
			logger.error( e.getMessage(), e );
			working = false;
		}
	}

	private void runImpl()
	{
		try
		{
			// Waits up to 500 ms for the first packet so the loop can notice shutdown, then drains
			// the rest without waiting.
			RadiusPacket packet = queue.poll( 500L, TimeUnit.MILLISECONDS );
			while( packet != null )
			{
				packet = packet.clone();

				if( Utils.notBlankString( userNamePrefix ) || Utils.notBlankString( userNameSuffix ) )
				{
					// attribute 1 is User-Name
					final RadiusAttribute.RadiusAttributeString attr = (RadiusAttribute.RadiusAttributeString)packet.getAttribute( -1, RadiusDictionary.User_Name );
					if( attr != null )
					{
						String name = attr.getValue();
						if( Utils.notBlankString( userNamePrefix ) )
						{
							// E.g. prefix "a:" and suffix "@x" turn bob into a:bob@x; either part
							// is applied only if it is not blank.
							name = userNamePrefix + name;
						}
						if( Utils.notBlankString( userNameSuffix ) )
						{
							name = name + userNameSuffix;
						}

						packet.setAttribute( new RadiusAttribute.RadiusAttributeString( -1, RadiusDictionary.User_Name, name ) );
					}
				}

				// Each packet is encoded into a new 4096-byte buffer using the forwarding secret,
				// which equals the NAS secret only when none was configured.
				ByteBuffer bb = ByteBuffer.allocate( 0x1000 );
				packet.write( bb, secret );
				bb.flip();

				channel.send( bb, socketAddress );

				if( logger.isDebugEnabled() )
					logger.debug( new StringBuilder( "Packet forwarded: " ).append( packet.toString() ).toString() );

				packet = queue.poll();
			}
		}
		catch( Exception e )
		{
			// An exception ends this pass and is logged; packets still queued are sent on the next
			// call.
			logger.error( e.getMessage(), e );
		}
	}

	public void shutdown()
	{
		working = false;
	}
}
