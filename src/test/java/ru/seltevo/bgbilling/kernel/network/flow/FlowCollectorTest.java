package ru.seltevo.bgbilling.kernel.network.flow;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;

import ru.seltevo.bgbilling.kernel.network.datalog.FlowLogReport;
import ru.seltevo.common.Preferences;

/**
 * N27: NetFlow v5 datagrams of two hosts sent to the collector on 127.0.0.1 are summed per host in the hourly log.
 */
public class FlowCollectorTest
{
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
		setup.set( "flow.port", "22155" );
		setup.set( "flow.source.id", "3" );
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
}
