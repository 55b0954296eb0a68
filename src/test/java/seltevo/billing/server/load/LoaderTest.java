/*
 * Creates hour zip files in a temporary tree, serves part of that tree from an in-process FTP
 * server, and starts the data loader before the tests run. The tests add sources through the admin
 * actions, ask the loader to fetch given hours, and then read the booked hours, queues, labels and
 * error journal from the database. Folder and FTP sources use the same hours, 05 and 06 of 3
 * November 2026, but their zips hold different line counts, so the booked sizes show where each
 * hour came from. A missing folder and an FTP folder that refuses downloads show that a failed
 * hour stays queued. Results are polled because the loader works in the background.
 */
package seltevo.billing.server.load;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.DefaultFtpReply;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpReply;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.Ftplet;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.ftplet.UserManager;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import seltevo.billing.server.ServerTestBase;

/**
 * Sources kept through module=load, the data loader (./data_loader.sh) fetching hour files
 * from a folder and from an FTP server (Apache FtpServer on 127.0.0.1:20913), the status, labels and
 * the error journal read back. No module here has a BaseLoader: the files are only booked.
 */
public class LoaderTest
	extends ServerTestBase
{
	private static final int FTP_PORT = 20913;
	/**
	 * Temporary tree with dir/ for the folder source and ftp/ as the FTP home, holding data/ and
	 * refused/.
	 */
	private static File root;
	private static FtpServer ftp;

	@BeforeClass
	public static void startLoader()
		throws Exception
	{
		root = Files.createTempDirectory( "loader" ).toFile();
		for( String hour : new String[] { "05", "06" } )
		{
			// The folder hours hold 50 lines and the FTP hours 60, so their zip sizes differ.
			zip( new File( root, "dir/2026/11/03_" + hour + ".zip" ), 50 );
			zip( new File( root, "ftp/data/2026/11/03_" + hour + ".zip" ), 60 );
		}
		// Only hour 05 exists under refused; refusedFtpTransferKeepsTheHourForALaterTry asks for
		// that hour.
		zip( new File( root, "ftp/refused/2026/11/03_05.zip" ), 60 );
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress( "127.0.0.1" );
		listener.setPort( FTP_PORT );
		factory.addListener( "default", listener.createListener() );
		UserManager users = new PropertiesUserManagerFactory().createUserManager();
		BaseUser user = new BaseUser();
		user.setName( "loader" );
		user.setPassword( "secret" );
		// With root/ftp as the home, the paths /data and /refused seen by FTP clients map to
		// root/ftp/data and root/ftp/refused.
		user.setHomeDirectory( new File( root, "ftp" ).getAbsolutePath() );
		users.save( user );
		factory.setUserManager( users );
		// the server lists the files of the folder "refused" but refuses to send them
		Map<String, Ftplet> ftplets = new HashMap<String, Ftplet>();
		ftplets.put( "refuse", new DefaultFtplet()
		{
			@Override
			public FtpletResult onDownloadStart( FtpSession session, FtpRequest request )
				throws FtpException, IOException
			{
				// The refusal depends on the session's working directory, not on the requested
				// file, so it applies only while the client is in a folder whose path starts with
				// /refused.
				if( !session.getFileSystemView().getWorkingDirectory().getAbsolutePath().startsWith( "/refused" ) )
				{
					return FtpletResult.DEFAULT;
				}
				// Replies 550 and returns SKIP, so the default handling that would send the file
				// does not run.
				session.write( new DefaultFtpReply( FtpReply.REPLY_550_REQUESTED_ACTION_NOT_TAKEN, "Transfer refused" ) );
				return FtpletResult.SKIP;
			}
		} );
		factory.setFtplets( ftplets );
		ftp = factory.createServer();
		ftp.start();
		// The wait below polls the status every 500 ms for up to 60 s. If the loader never reports
		// working, setup still ends, and the tests then time out in their own waits.
		sh( "./data_loader.sh -estart" );
		long until = System.currentTimeMillis() + 60000;
		while( !sh( "./data_loader.sh -estatus" ).contains( "DataLoader working" ) && System.currentTimeMillis() < until )
		{
			Thread.sleep( 500 );
		}
	}

	@AfterClass
	public static void stopLoader()
		throws Exception
	{
		sh( "./data_loader.sh -estop" );
		// ftp is still null when setup fails before the server was created.
		if( ftp != null )
		{
			ftp.stop();
		}
	}

	/**
	 * Writes one entry, data.txt, with lines "10.0.0.i<TAB>1500" for i from 0 up to lines-1. For
	 * example, 50 lines end with 10.0.0.49.
	 */
	private static void zip( File file, int lines )
		throws Exception
	{
		// The hour files sit in year/month folders that do not exist yet.
		file.getParentFile().mkdirs();
		try( ZipOutputStream out = new ZipOutputStream( new FileOutputStream( file ) ) )
		{
			out.putNextEntry( new ZipEntry( "data.txt" ) );
			for( int i = 0; i < lines; i++ )
			{
				out.write( ( "10.0.0." + i + "\t1500\n" ).getBytes( StandardCharsets.UTF_8 ) );
			}
		}
	}

	/**
	 * id=0 creates a new source, valid from 01.11.2026. Its id is then read back as the highest id
	 * for that mid and title, so a rerun with the same title picks the newest row.
	 */
	private static int addSource( int mid, String title, String where )
		throws Exception
	{
		String answer = admin( "module=load&action=UpdateSource&id=0&mid=" + mid + "&title=" + title + "&date1=01.11.2026&" + where );
		assertFalse( answer, answer.contains( "status=\"error\"" ) );
		return Integer.parseInt( one( "SELECT MAX(id) FROM source WHERE mid=" + mid + " AND title='" + title + "'" ) );
	}

	private static String one( String query )
		throws Exception
	{
		try( Connection con = db(); ResultSet rs = con.createStatement().executeQuery( query ) )
		{
			return rs.next() ? rs.getString( 1 ) : null;
		}
	}

	/** The hours booked for the source in November 2026; no month table means nothing booked at all. */
	private static String booked( int id )
		throws Exception
	{
		// Each month has its own table, source_data_202611 here; querying it before it exists
		// throws, and that case counts as nothing booked.
		try
		{
			return one( "SELECT COUNT(*) FROM source_data_202611 WHERE source_id=" + id );
		}
		catch( java.sql.SQLException e )
		{
			return "0";
		}
	}

	/**
	 * Polls the query every 500 ms for up to 60 s and returns as soon as the value matches. On
	 * timeout it returns the last value, or the last exception message, so the assertEquals that
	 * follows shows what was actually found.
	 */
	private static String waitFor( String query, String expected )
		throws Exception
	{
		String value = null;
		for( long until = System.currentTimeMillis() + 60000; System.currentTimeMillis() < until; Thread.sleep( 500 ) )
		{
			try
			{
				value = one( query );
			}
			catch( Exception e )
			{
				value = e.getMessage(); // the month table is made on the first load
			}
			if( expected.equals( value ) )
			{
				break;
			}
		}
		return value;
	}

	@Test
	public void sourcesAreKeptAndListed()
		throws Exception
	{
		// config=use.load%3D1 is the URL-encoded form of use.load=1.
		int id = addSource( 71, "Dir71", "type=2&path=/var/log/hours/&login=&passwd=&comment=local&config=use.load%3D1" );
		// f2 shows the period as its start date followed by " - ...", because no end date was
		// given.
		assertTrue( admin( "module=load&action=SourceInfo&mid=71" ).contains( "f0=\"" + id + "\" f1=\"Dir71\" f2=\"01.11.2026 - ...\" f3=\"local\"" ) );
		// The same id with new values updates the source instead of adding one.
		admin( "module=load&action=UpdateSource&id=" + id + "&mid=71&title=Dir71b&type=2&path=/var/log/h2/&login=&passwd=&date1=01.11.2026" );
		String source = admin( "module=load&action=GetSource&id=" + id );
		assertTrue( source, source.contains( "host_or_dir=\"/var/log/h2/\"" ) && source.contains( "title=\"Dir71b\"" ) );

	}

	@Test
	public void sourceWithoutFolderOrHostIsRefused()
		throws Exception
	{
		// No path and no host are given, which is why the source must be refused.
		String answer = admin( "module=load&action=UpdateSource&id=0&mid=72&title=NoDir&type=2&login=&passwd=&date1=01.11.2026" );
		assertTrue( answer, answer.contains( "status=\"error\"" ) );
		// mid 72 is used only here, so any row at all would mean the refused source was kept.
		assertEquals( "0", one( "SELECT COUNT(*) FROM source WHERE mid=72" ) );
	}

	@Test
	public void hoursAreFetchedFromFolderAndFtp()
		throws Exception
	{
		// The folder source reads yyyy/MM/dd_HH.zip under this path, the layout that startLoader
		// created.
		int dir = addSource( 73, "Dir73", "type=2&path=" + root.getAbsolutePath() + "/dir/&login=&passwd=" );
		// The host carries the port and the folder after the slash; /data is relative to the FTP
		// user's home.
		int ftpSource = addSource( 73, "Ftp73", "type=1&host=127.0.0.1:" + FTP_PORT + "/data&login=loader&passwd=secret" );
		for( int id : new int[] { dir, ftpSource } )
		{
			for( String hour : new String[] { "05", "06" } )
			{
				// The argument is the date, the hour and the source id joined by '-', for example
				// 2026-11-03-05-<id>.
				assertTrue( sh( "./data_loader.sh -eload=2026-11-03-" + hour + "-" + id ).contains( "Task added" ) );
			}
		}
		// Rows ordered by source and time give "dir/5/size,dir/6/size,ftp/5/size,ftp/6/size", with
		// the source ids in place of dir and ftp.
		String booked = "SELECT GROUP_CONCAT(source_id, '/', HOUR(dt), '/', size ORDER BY source_id, dt) FROM source_data_202611 WHERE source_id IN (" + dir + "," + ftpSource + ")";
		// Hours 05 and 06 of one source hold the same lines, so their zips have the same length
		// and the 05 file stands for both.
		long dirSize = new File( root, "dir/2026/11/03_05.zip" ).length(), ftpSize = new File( root, "ftp/data/2026/11/03_05.zip" ).length();
		String expected = dir + "/5/" + dirSize + "," + dir + "/6/" + dirSize + "," + ftpSource + "/5/" + ftpSize + "," + ftpSource + "/6/" + ftpSize;
		assertEquals( expected, waitFor( booked, expected ) );
		// Once an hour is loaded its task leaves task_load, so none remain for either source.
		assertEquals( "0", one( "SELECT COUNT(*) FROM task_load WHERE param IN (" + dir + "," + ftpSource + ")" ) );
		// the journal of each hour says the records were not loaded (no module with a BaseLoader)
		assertEquals( "4", waitFor( "SELECT COUNT(*) FROM data_log_error_202611 WHERE msg_title='Records not loaded' AND mid=73 AND source_id IN (" + dir + "," + ftpSource + ")", "4" ) );

		// hours 5, 6 loaded (v1), hour 7 labelled (v5: label 7 and 8 set, 8 taken off again)
		admin( "module=load&action=AddLabel&date=03.11.2026&source=" + ftpSource + "&hour=7,8" );
		admin( "module=load&action=DeleteLabel&date=03.11.2026&source=" + ftpSource + "&hour=8" );
		String info = admin( "module=load&action=SourceManagerInfo&mid=73&source_id=" + ftpSource + "&month=11&year=2026" );
		// The day values are hour bitmasks: loaded hours 5 and 6 give 2^5 + 2^6 = 96, and the
		// single remaining label on hour 7 gives 2^7 = 128.
		assertTrue( info, info.matches( "(?s).*<day id=\"3\" v1=\"96\" v2=\"0\" v3=\"\\d+\" v4=\"0\" v5=\"128\" v6=\"0\"/>.*" ) );
		// the processing step takes the queued hours (no module here: nothing is processed) and clears the queue
		assertEquals( "0", waitFor( "SELECT COUNT(*) FROM task_proccess WHERE param IN (" + dir + "," + ftpSource + ")", "0" ) );
		// Read after the load has finished, so the status has already reported the loaded hours.
		assertTrue( sh( "./data_loader.sh -estatus" ).contains( "Hour logs loaded" ) );
	}

	@Test
	public void missingFolderKeepsTheHourForALaterTry()
		throws Exception
	{
		// The nothing folder is never created, so the fetch fails.
		int id = addSource( 74, "Missing74", "type=2&path=" + root.getAbsolutePath() + "/nothing/&login=&passwd=" );
		sh( "./data_loader.sh -eload=2026-11-03-05-" + id );
		// one attempt is used, the hour waits load.interval hours; nothing is booked
		assertEquals( "2", waitFor( "SELECT count FROM task_load WHERE param=" + id, "2" ) );
		// Gives a wrongly booked hour time to appear before the check below.
		Thread.sleep( 5000 );
		assertEquals( "0", booked( id ) );
	}

	@Test
	public void refusedFtpTransferKeepsTheHourForALaterTry()
		throws Exception
	{
		int id = addSource( 75, "Refused75", "type=1&host=127.0.0.1:" + FTP_PORT + "/refused&login=loader&passwd=secret" );
		assertTrue( sh( "./data_loader.sh -eload=2026-11-03-05-" + id ).contains( "Task added" ) );
		// the file is listed but not sent: one attempt is used, the hour waits load.interval hours; nothing is booked
		assertEquals( "2", waitFor( "SELECT count FROM task_load WHERE param=" + id, "2" ) );
		// Waits 10 s and checks again that the count stays at 2, meaning no further attempt is
		// used within that time.
		Thread.sleep( 10000 );
		assertEquals( "2", one( "SELECT count FROM task_load WHERE param=" + id ) );
		assertEquals( "0", booked( id ) );
	}
}
