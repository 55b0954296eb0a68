package ru.seltevo.bgbilling.kernel.network.datalog.netflow.nat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.network.datalog.hourly.IPHourlyDataLogEntry;
import ru.seltevo.common.Preferences;

/**
 * The NAT log export runs without a billing setup when the log folder is given (-dir): a NAT event of a NetFlow v9
 * log is written out for its external address; the file name is required.
 */
public class NatLogExportTest
{
	/** NetFlow v9 datagram: a NAT template (assign, unassign, internal and external address, port range) and one event. */
	static ByteBuffer natEvent( int assignSec, int unassignSec )
	{
		// A 20-byte v9 header, a 32-byte template flowset and a 24-byte data flowset.
		ByteBuffer b = ByteBuffer.allocate( 20 + 32 + 24 );
		// Count 2 covers the template and the one event. The datagram's seconds equal the assign
		// time.
		b.putShort( (short)9 ).putShort( (short)2 ).putInt( 1000 ).putInt( assignSec ).putInt( 1 ).putInt( 0 );
		// Flowset id 0 marks a template flowset: 4 + 4 + 6 fields * 4 = 32 bytes, for template
		// 256.
		b.putShort( (short)0 ).putShort( (short)32 ).putShort( (short)256 ).putShort( (short)6 );
		int[][] fields = { { 24630, 4 }, { 24631, 4 }, { 24632, 4 }, { 24633, 4 }, { 24634, 2 }, { 24635, 2 } };
		for( int[] f : fields )
		{
			b.putShort( (short)f[0] ).putShort( (short)f[1] );
		}
		// Data flowset of template 256: 4 header bytes + 4 + 4 + 4 + 4 + 2 + 2 = 24, matching the
		// field lengths above.
		b.putShort( (short)256 ).putShort( (short)24 ).putInt( assignSec ).putInt( unassignSec );
		b.put( new byte[] { 10, 0, 0, 5 } ).put( new byte[] { (byte)192, 0, 2, 1 } ).putShort( (short)1024 ).putShort( (short)2047 );
		b.flip();
		return b;
	}

	/** Writes the record into this hour's netflow9 log of source 8 and exports that hour with NatLogProcessor and the extra arguments. */
	private static List<String> export( ByteBuffer record, String... args )
		throws Exception
	{
		// A fresh folder per call, so that each export sees only this one record.
		File dir = Files.createTempDirectory( "natlog" ).toFile();
		Preferences setup = new Preferences();
		setup.set( "log.dir", dir.getPath() );
		Calendar hour = new GregorianCalendar();
		hour.set( Calendar.MINUTE, 0 );
		hour.set( Calendar.SECOND, 0 );
		hour.set( Calendar.MILLISECOND, 0 );
		IPHourlyDataLogEntry entry = new IPHourlyDataLogEntry( setup, "log.dir", 8, "", "netflow9", hour, null );
		entry.log.newWriter( null ).writeRecord( record, System.currentTimeMillis() );
		entry.close();

		File out = new File( dir, "nat.txt" );
		// -h takes the hour as yyyy-MM-dd-HH, the same hour the record was written into.
		List<String> all = new ArrayList<String>( Arrays.asList( "-dir", dir.getPath(), "-s", "8", "-h", new SimpleDateFormat( "yyyy-MM-dd-HH" ).format( hour.getTime() ),
			"-f", out.getPath() ) );
		Collections.addAll( all, args );
		NatLogProcessor.main( all.toArray( new String[0] ) );
		return Files.readAllLines( out.toPath() );
	}

	@Test
	public void exportNatEvent()
		throws Exception
	{
		int now = (int)(System.currentTimeMillis() / 1000);
		List<String> lines = export( natEvent( now - 60, now + 60 ), "-a", "192.0.2.1" );
		// One event gives two lines, and the event is the second of them.
		assertEquals( lines.toString(), 2, lines.size() );
		assertTrue( lines.get( 1 ), lines.get( 1 ).contains( "10.0.0.5" ) && lines.get( 1 ).contains( "1024" ) && lines.get( 1 ).contains( "2047" ) );
	}

	/** A Cisco HSL NAT translation created in the hour and not yet deleted is exported with its start time. */
	@Test
	public void exportOpenHslTranslation()
		throws Exception
	{
		// A 28-byte template of five fields (4 + 4 + 5 * 4) and a 17-byte data flowset (4 + 4 + 2
		// + 4 + 2 + 1).
		ByteBuffer b = ByteBuffer.allocate( 20 + 28 + 17 );
		b.putShort( (short)9 ).putShort( (short)2 ).putInt( 1000 ).putInt( (int)(System.currentTimeMillis() / 1000) ).putInt( 1 ).putInt( 0 );
		b.putShort( (short)0 ).putShort( (short)28 ).putShort( (short)256 ).putShort( (short)5 );
		// Each int holds a field type in the high 16 bits and its length in the low 16 bits. Here
		// the lengths are 4, 2, 4, 2 and 1.
		b.putInt( 0x00080004 ).putInt( 0x00070002 ).putInt( 0x00E10004 ).putInt( 0x00E30002 ).putInt( 0x00E60001 );
		b.putShort( (short)256 ).putShort( (short)17 ).put( new byte[] { 10, 0, 0, 5 } ).putShort( (short)5000 ).put( new byte[] { (byte)192, 0, 2, 1 } ).putShort( (short)1024 ).put( (byte)1 );
		b.flip();
		List<String> lines = export( b );
		assertEquals( lines.toString(), 2, lines.size() );
		assertTrue( lines.get( 1 ), lines.get( 1 ).contains( "10.0.0.5" ) && lines.get( 1 ).contains( "192.0.2.1" ) );
	}

	@Test
	public void exportWithDirAndMissingFileName()
		throws Exception
	{
		File dir = Files.createTempDirectory( "natlog" ).toFile();
		File out = new File( dir, "nat.txt" );
		String hour = new SimpleDateFormat( "yyyy-MM-dd-HH" ).format( new Date() );

		// With no log in the folder, the export still creates the file, and leaves it empty.
		NatLogProcessor.main( new String[] { "-dir", dir.getPath(), "-s", "8", "-h", hour, "-f", out.getPath() } );
		assertTrue( out.exists() );
		assertEquals( 0, out.length() );

		try
		{
			// The same call without -f must fail with BGException instead of writing anywhere.
			NatLogProcessor.main( new String[] { "-dir", dir.getPath(), "-s", "8", "-h", hour } );
			fail( "export without -f" );
		}
		catch( BGException e )
		{
			assertEquals( "Parameter -f (file name) must not be empty.", e.getMessage() );
		}
	}
}
