/*
 * Feeds NetFlow datagrams to the collector in two ways and checks the hourly log per host. The
 * first way sends v5 over UDP to a running collector. The second calls flush directly with v9
 * packets, while the log tracker runs concurrently with the creation of the log file.
 */
package ru.seltevo.bgbilling.kernel.network.flow;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import ru.seltevo.bgbilling.kernel.network.datalog.FlowLogReport;
import ru.seltevo.bgbilling.kernel.network.datalog.hourly.IPHourlyDataLogEntry;
import ru.seltevo.bgbilling.kernel.network.datalog.hourly.IPHourlyDataLogger;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.Preferences;
import ru.seltevo.common.model.Idable;
import seltevo.billing.server.load.bean.Source;

/**
 * NetFlow v5 datagrams of two hosts sent to the collector on 127.0.0.1 are summed per host in the hourly log.
 */
public class FlowCollectorTest
{
	/**
	 * One-record v5 datagram; the whole backing array is returned because the buffer is filled
	 * exactly.
	 */
	static byte[] netflow5( int src, int dst, int packets, int octets )
	{
		ByteBuffer b = ByteBuffer.allocate( 24 + 48 );
		b.putShort( (short)5 ).putShort( (short)1 ).putInt( 1000 ).putInt( (int)(System.currentTimeMillis() / 1000) ).putInt( 0 ).putInt( 1 ).putInt( 0 );
		b.putInt( src ).putInt( dst ).putInt( 0 ).putShort( (short)1 ).putShort( (short)2 ).putInt( packets ).putInt( octets ).putInt( 0 ).putInt( 0 );
		b.putShort( (short)1000 ).putShort( (short)80 ).put( (byte)0 ).put( (byte)0 ).put( (byte)6 ).put( (byte)0 ).putInt( 0 ).putInt( 0 );
		return b.array();
	}

	@Test
	public void twoHostsSummed()
		throws Exception
	{
		File dir = Files.createTempDirectory( "collector" ).toFile();
		Preferences setup = new Preferences();
		setup.set( "log.dir", dir.getPath() );
		// The datagrams below are sent to this port on 127.0.0.1.
		setup.set( "flow.port", "22155" );
		setup.set( "flow.source.id", "3" );
		// A short interval lets the idle log close within the sleep below.
		setup.set( "datalog.check.interval", "1" );
		FlowCollector.start( setup );

		try( DatagramSocket exporter = new DatagramSocket() )
		{
			InetSocketAddress to = new InetSocketAddress( "127.0.0.1", 22155 );
			for( byte[] p : new byte[][] { netflow5( 0x0A000001, 0x0A000002, 3, 300 ), netflow5( 0x0A000003, 0x0A000004, 2, 400 ), netflow5( 0x0A000001, 0x0A000002, 1, 50 ) } )
			{
				exporter.send( new DatagramPacket( p, p.length, to ) );
			}
		}
		// the idle log is closed by the tracker after two checks
		Thread.sleep( 5000 );

		Calendar hour = new GregorianCalendar();
		hour.set( Calendar.MINUTE, 0 );
		FlowLogReport report = FlowLogReport.read( setup, 3, hour, hour );
		assertEquals( 350, report.sent.get( "10.0.0.1" ).octets );
		assertEquals( 400, report.sent.get( "10.0.0.3" ).octets );
		assertEquals( 3, report.flowCount );
	}

	/**
	 * A NetFlow v9 template and two data records, the first datagrams of a run, are counted even when the
	 * tracker checks the logs while the collector creates their file.
	 */
	@Test
	public void netflow9FirstDatagramsCounted()
		throws Exception
	{
		Preferences setup = new Preferences();
		setup.set( "log.dir", Files.createTempDirectory( "collector9" ).toString() );
		// One-element array so the anonymous executor can hand the scheduled command to newEntry.
		final Runnable[] checker = new Runnable[1];
		IPHourlyDataLogger dataLogger = new IPHourlyDataLogger( setup, new ScheduledThreadPoolExecutor( 1 )
		{
			@Override
			public ScheduledFuture<?> scheduleWithFixedDelay( Runnable command, long initialDelay, long delay, TimeUnit unit )
			{
				checker[0] = command;
				return null;
			}
		} )
		{
			@Override
			protected IPHourlyDataLogEntry newEntry( ParameterMap s, Idable source, Calendar hour )
				throws IOException
			{
				// Runs the check on another thread while the entry is being created;
				// completeOnTimeout ends the wait after one second, so join never hangs.
				CompletableFuture.runAsync( checker[0] ).completeOnTimeout( null, 1, TimeUnit.SECONDS ).join();
				return super.newEntry( s, source, hour );
			}
		};
		Source source = new Source();
		source.setId( 4 );
		source.setType( 4 );
		source.setConfig( "" );

		// Template flowset id 0 with length 24, template 256 with four 4-byte fields: source
		// address (8), destination address (12), bytes (1) and packets (2).
		ByteBuffer t = ByteBuffer.allocate( 20 + 24 );
		t.putShort( (short)9 ).putShort( (short)1 ).putInt( 1000 ).putInt( (int)(System.currentTimeMillis() / 1000) ).putInt( 1 ).putInt( 0 );
		t.putShort( (short)0 ).putShort( (short)24 ).putShort( (short)256 ).putShort( (short)4 ).putInt( 0x00080004 ).putInt( 0x000C0004 ).putInt( 0x00010004 ).putInt( 0x00020004 );
		ByteBuffer d = ByteBuffer.allocate( 20 + 36 );
		d.putShort( (short)9 ).putShort( (short)2 ).putInt( 1000 ).putInt( (int)(System.currentTimeMillis() / 1000) ).putInt( 2 ).putInt( 0 );
		d.putShort( (short)256 ).putShort( (short)36 ).putInt( 0x0A000001 ).putInt( 0x0A000002 ).putInt( 300 ).putInt( 3 ).putInt( 0x0A000003 ).putInt( 0x0A000004 ).putInt( 400 ).putInt( 2 );
		// Port 0 and the direct flush call bypass the UDP socket, so the packets go straight to
		// the logger.
		new FlowCollector( "127.0.0.1", 0, dataLogger, source ).flush( System.currentTimeMillis(), Arrays.asList( new FlowPacket( null, t.flip() ), new FlowPacket( null, d.flip() ) ) );
		// get() waits until the logger has flushed before the log is read back.
		dataLogger.flush( null ).get();

		Calendar hour = new GregorianCalendar();
		hour.set( Calendar.MINUTE, 0 );
		FlowLogReport report = FlowLogReport.read( setup, 4, hour, hour );
		assertEquals( 300, report.sent.get( "10.0.0.1" ).octets );
		assertEquals( 400, report.sent.get( "10.0.0.3" ).octets );
		assertEquals( 2, report.flowCount );
	}
}
