/*
 * Builds NetFlow v1, NetFlow v5 and SNMP records by hand and writes them into a fresh hourly log
 * under a temporary directory. It reads them back with FlowLogReport for the current hour and
 * checks the per-host sums and the interface deltas.
 */
package ru.seltevo.bgbilling.kernel.network.datalog;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Map;

import org.junit.Test;

import ru.seltevo.bgbilling.kernel.network.datalog.hourly.IPHourlyDataLogEntry;
import ru.seltevo.common.Preferences;

/**
 * Packets written by the collectors' path into an hourly data log are read back per host (NetFlow v5)
 * and as interface counter deltas (SNMP).
 */
public class FlowLogTest
{
	/** NetFlow v5 datagram with one flow per {src, dst, packets, octets}. */
	static ByteBuffer netflow5( long[][] flows )
	{
		// A 24-byte header and 48 bytes per flow record.
		ByteBuffer b = ByteBuffer.allocate( 24 + 48 * flows.length );
		// Header fields: version 5, record count, uptime 1000, current seconds, nanoseconds 0,
		// sequence 1, then one zero int for engine and sampling.
		b.putShort( (short)5 ).putShort( (short)flows.length ).putInt( 1000 ).putInt( (int)(System.currentTimeMillis() / 1000) ).putInt( 0 ).putInt( 1 ).putInt( 0 );
		for( long[] f : flows )
		{
			// Source, destination, next hop 0, input interface 1 and output interface 2.
			b.putInt( (int)f[0] ).putInt( (int)f[1] ).putInt( 0 ).putShort( (short)1 ).putShort( (short)2 );
			// Packets, octets, first and last uptime 0, source port 1000 and destination port 80.
			b.putInt( (int)f[2] ).putInt( (int)f[3] ).putInt( 0 ).putInt( 0 ).putShort( (short)1000 ).putShort( (short)80 );
			// Padding, TCP flags, protocol 6 (TCP), ToS, AS numbers, masks and padding, which
			// complete the 48 bytes.
			b.put( (byte)0 ).put( (byte)0 ).put( (byte)6 ).put( (byte)0 ).putShort( (short)0 ).putShort( (short)0 ).put( (byte)0 ).put( (byte)0 ).putShort( (short)0 );
		}
		b.flip();
		return b;
	}

	/**
	 * Truncated to the start of the current hour, the key under which the log is written and read.
	 */
	static Calendar hour()
	{
		Calendar hour = new GregorianCalendar();
		hour.set( Calendar.MINUTE, 0 );
		hour.set( Calendar.SECOND, 0 );
		hour.set( Calendar.MILLISECOND, 0 );
		return hour;
	}

	@Test
	public void twoHostsSummedInHourlyLog()
		throws Exception
	{
		File dir = Files.createTempDirectory( "flowlog" ).toFile();
		Preferences setup = new Preferences();
		setup.set( "log.dir", dir.getPath() );

		// Source id 7 keeps this log apart from the other tests' sources.
		IPHourlyDataLogEntry entry = new IPHourlyDataLogEntry( setup, "log.dir", 7, "", "netflow", hour(), null );
		IPDataLogWriter writer = entry.log.newWriter( null );
		long now = System.currentTimeMillis();
		// 10.0.0.1 -> 10.0.0.2 in two datagrams, 10.0.0.3 -> 10.0.0.4 once
		writer.writeRecord( netflow5( new long[][] { { 0x0A000001, 0x0A000002, 3, 300 }, { 0x0A000003, 0x0A000004, 2, 400 } } ), now );
		writer.writeRecord( netflow5( new long[][] { { 0x0A000001, 0x0A000002, 1, 50 } } ), now );
		entry.close();

		FlowLogReport report = FlowLogReport.read( setup, 7, hour(), hour() );
		// Two flows from the first datagram plus one from the second make three.
		assertEquals( 3, report.flowCount );
		assertEquals( 350, report.sent.get( "10.0.0.1" ).octets );
		assertEquals( 4, report.sent.get( "10.0.0.1" ).packets );
		assertEquals( 400, report.received.get( "10.0.0.4" ).octets );
		// another source has no log
		assertEquals( 0, FlowLogReport.read( setup, 8, hour(), hour() ).flowCount );
	}

	/** NetFlow v1 datagrams (16-byte header, the v5 records' first 48 bytes) are read back per host. */
	@Test
	public void netflow1HostsSummed()
		throws Exception
	{
		File dir = Files.createTempDirectory( "flowlog1" ).toFile();
		Preferences setup = new Preferences();
		setup.set( "log.dir", dir.getPath() );

		IPHourlyDataLogEntry entry = new IPHourlyDataLogEntry( setup, "log.dir", 10, "", "netflow", hour(), null );
		IPDataLogWriter writer = entry.log.newWriter( null );
		for( long[] f : new long[][] { { 0x0A000001, 0x0A000002, 3, 300 }, { 0x0A000003, 0x0A000004, 2, 400 } } )
		{
			// A 16-byte v1 header plus one 48-byte record.
			ByteBuffer v1 = ByteBuffer.allocate( 16 + 48 );
			v1.putShort( (short)1 ).putShort( (short)1 ).putInt( 1000 ).putInt( (int)(System.currentTimeMillis() / 1000) ).putInt( 0 );
			// Bytes 24 to 71 of a one-flow v5 datagram are exactly its single record.
			v1.put( netflow5( new long[][] { f } ).array(), 24, 48 ).flip();
			writer.writeRecord( v1, System.currentTimeMillis() );
		}
		entry.close();

		FlowLogReport report = FlowLogReport.read( setup, 10, hour(), hour() );
		assertEquals( 2, report.flowCount );
		assertEquals( 300, report.sent.get( "10.0.0.1" ).octets );
		assertEquals( 400, report.received.get( "10.0.0.4" ).octets );
	}

	/** SNMP record of one interface as SnmpWorker writes it: uptime, ifIndex, ..., in octets (word 8), ..., out octets (word 13). */
	static ByteBuffer snmp( int ifIndex, long in, long out )
	{
		// 68 bytes are 17 ints.
		ByteBuffer b = ByteBuffer.allocate( 68 );
		// Counting from word 0: uptime, ifIndex, six zeros, then the in octets in word 8.
		b.putInt( 100 ).putInt( ifIndex ).putInt( 0 ).putInt( 0 ).putInt( 0 ).putInt( 0 ).putInt( 0 ).putInt( 0 ).putInt( (int)in );
		// Words 9 to 12 are zero, the out octets are word 13, and words 14 to 16 fill the record.
		b.putInt( 0 ).putInt( 0 ).putInt( 0 ).putInt( 0 ).putInt( (int)out ).putInt( 0 ).putInt( 0 ).putInt( 0 );
		b.flip();
		return b;
	}

	@Test
	public void interfaceCountersReadTwice()
		throws Exception
	{
		File dir = Files.createTempDirectory( "snmplog" ).toFile();
		Preferences setup = new Preferences();
		setup.set( "log.dir", dir.getPath() );

		IPHourlyDataLogEntry entry = new IPHourlyDataLogEntry( setup, "log.dir", 9, "", "snmp", hour(), null );
		IPDataLogWriter writer = entry.log.newWriter( null );
		long now = System.currentTimeMillis();
		// Written a minute before the second reading of the same interface 2.
		writer.writeRecord( snmp( 2, 1000, 5000 ), now - 60000 );
		writer.writeRecord( snmp( 2, 1700, 5250 ), now );
		entry.close();

		FlowLogReport report = FlowLogReport.read( setup, 9, hour(), hour() );
		// first reading is the baseline, the second gives the deltas: 700 in, 250 out
		long in = 0, out = 0;
		for( Map.Entry<String, FlowLogReport.Counter> e : report.pairs.entrySet() )
		{
			// Inbound is 1700 - 1000 = 700, outbound is 5250 - 5000 = 250, summed over all
			// matching pairs.
			if( e.getKey().contains( "iface 2 -> -1" ) ) in += e.getValue().octets;
			if( e.getKey().contains( "iface -1 -> 2" ) ) out += e.getValue().octets;
		}
		assertEquals( 700, in );
		assertEquals( 250, out );
	}
}
