/*
 * Writes one RADIUS packet through the hourly logger into a temporary folder and reads it back
 * with the hourly log reader. The logger fills position with three ints. Together with the folder
 * source_5, matching the supplier that returns 5, and the calendar hour of the write time, they
 * are all the reader needs to find the record.
 */
package seltevo.billing.server.radius;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import ru.seltevo.bgbilling.kernel.network.radius.RadiusAttribute;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusPacket;
import ru.seltevo.bgbilling.kernel.network.radius.datalog.hourly.RadiusHourlyDataLog;
import ru.seltevo.bgbilling.kernel.network.radius.datalog.hourly.RadiusHourlyDataLogger;
import ru.seltevo.common.Preferences;

/** The hourly log of RADIUS packets (datalog.radius.dir): a packet written by the logger is found again by its coordinates. */
public class RadiusDataLogTest
{
	@Test
	public void writeAndFind()
		throws Exception
	{
		File dir = Files.createTempDirectory( "radius-log" ).toFile();
		Map<String, String> settings = new HashMap<String, String>();
		settings.put( "datalog.radius.dir", dir.getPath() );
		// Runs the logger's background work; it is shut down in finally even when an assertion
		// fails.
		ScheduledExecutorService executor = Executors.newScheduledThreadPool( 1 );
		try
		{
			RadiusHourlyDataLogger logger = new RadiusHourlyDataLogger( new Preferences( settings ), executor );
			RadiusPacket packet = new RadiusPacket( (byte)1, (byte)9 );
			packet.setAttribute( new RadiusAttribute.RadiusAttributeString( -1, 1, "log-user" ) );
			ByteBuffer data = ByteBuffer.allocate( 4096 );
			// Code 1 and identifier 9, written with the secret "s"; the identifier is checked
			// after the read.
			packet.write( data, "s".getBytes() );
			// Flipping limits the buffer to the bytes just written and moves the position back to
			// 0.
			data.flip();

			int[] position = new int[3];
			long now = System.currentTimeMillis();
			logger.writeRecord( () -> 5, position, data, now );
			// Waiting on the future returned by flush makes sure the record is on disk before it
			// is read.
			logger.flush( null ).get( 10, TimeUnit.SECONDS );

			Calendar hour = Calendar.getInstance();
			// Uses the same millisecond value as the write, so the reader opens the hour of the
			// record even if an hour boundary has passed since.
			hour.setTimeInMillis( now );
			RadiusPacket back = new RadiusHourlyDataLog( new File( dir, "source_5" ), hour ).find( position[0], position[1], position[2] );
			assertNotNull( back );
			assertEquals( 9, back.identifier );
			assertEquals( "log-user", back.getStringAttribute( -1, 1, null ) );
		}
		finally
		{
			executor.shutdown();
		}
	}
}
