/*
 * Seeds the database with a NAS, two contracts and several logins, starts the RADIUS program, and
 * plays the NAS itself. One UDP socket answers Disconnect-Requests and records them; another
 * collects the forwarded accounting copies. Requests are built here from a header, an
 * authenticator and attributes and are exchanged over UDP, while the TCP admin port serves status
 * and commands. The tests run in name order because they share server state. a_ and b_ expect
 * login 9201 to have no open session, c_accountingAndKill opens one and closes it again, and
 * f_operatorViews relies on 9201 being accepted once more.
 */
package seltevo.billing.server.radius;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import ru.seltevo.bgbilling.kernel.network.radius.RadiusAttribute;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusClient;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusPacket;
import seltevo.billing.server.ServerTestBase;

/**
 * The RADIUS program (./radius.sh start, settings radius.properties, module 1) with
 * a NAS on 127.0.0.1 whose session inspector (PoD) and accounting copy point to UDP sockets of this
 * test; requests are built here byte by byte (RFC 2865, 2866, 5176).
 */
@FixMethodOrder( MethodSorters.NAME_ASCENDING )
public class RadiusServerTest
	extends ServerTestBase
{
	/**
	 * Matches the secret of the NAS row inserted below. It hides PAP passwords, signs accounting
	 * requests and signs the NAS's Disconnect-ACKs.
	 */
	static final byte[] SECRET = "rt-secret".getBytes( StandardCharsets.US_ASCII );
	/**
	 * The NAS config sends PoD requests to this port and forwarded accounting to FANOUT_PORT.
	 */
	static final int POD_PORT = 21797;
	static final int FANOUT_PORT = 21798;

	/**
	 * Read from radius.properties in startRadius, with fallbacks when a key is absent.
	 */
	static int authPort, acctPort, adminPort, udpPort;
	static DatagramSocket nas, fanout;
	/**
	 * Copy-on-write lists because the daemon threads add to them while the test thread clears and
	 * reads them.
	 */
	static final List<byte[]> podRequests = new CopyOnWriteArrayList<byte[]>();
	static final List<byte[]> copies = new CopyOnWriteArrayList<byte[]>();

	@BeforeClass
	public static void startRadius()
		throws Exception
	{
		Properties p = new Properties();
		try( FileInputStream in = new FileInputStream( "radius.properties" ) )
		{
			p.load( in );
		}
		authPort = Integer.parseInt( p.getProperty( "radius.auth.port", "1812" ) );
		acctPort = Integer.parseInt( p.getProperty( "radius.acct.port", "1813" ) );
		adminPort = Integer.parseInt( p.getProperty( "admin.port", "1899" ) );
		udpPort = Integer.parseInt( p.getProperty( "admin.udp.port", "1855" ) );

		try( Connection con = db(); Statement st = con.createStatement() )
		{
			st.executeUpdate( "DELETE FROM nas_1 WHERE identifier='rt-nas' OR ipaddr=2130706433" );
			st.executeUpdate( "DELETE FROM nas_config_1 WHERE title='rt-config'" );
			st.executeUpdate( "INSERT INTO nas_config_1 (nas_id, dt, title, uid, config) VALUES (0, now(), 'rt-config', 1, '"
							  + "nas.inspector.class=ru.seltevo.bgbilling.kernel.network.radius.inspectors.PodNasConnectionInspector\r\n"
							  + "nas.inspector.radius.host=127.0.0.1\r\nnas.inspector.radius.port=" + POD_PORT + "\r\n"
							  + "nas.inspector.radius.attributes=User-Name;Acct-Session-Id;NAS-Port\r\nnas.inspector.sleep_time=1\r\n"
							  + "radius.forward.host=127.0.0.1\r\nradius.forward.port=" + FANOUT_PORT + "\r\nradius.forward.user.name.prefix=fw-')",
							  Statement.RETURN_GENERATED_KEYS );
			// The generated key is the config id that the NAS row below refers to.
			ResultSet keys = st.getGeneratedKeys();
			keys.next();
			st.executeUpdate( "INSERT INTO nas_1 (identifier, secret, ipaddr, date1, comment, config_id) VALUES ('rt-nas', 'rt-secret', 2130706433, '2020-01-01', '', "
							  + keys.getInt( 1 ) + ")" );
			st.executeUpdate( "DELETE FROM contract WHERE id IN (9201, 9202)" );
			st.executeUpdate( "INSERT INTO contract (id, title, date1) VALUES (9201, 'rt-9201', '2020-01-01'), (9202, 'rt-9202', '2020-01-01')" );
			st.executeUpdate( "DELETE FROM contract_balance WHERE cid IN (9201, 9202)" );
			// The contract 9202 row is what leads b_loginRules to expect code 4 for its login
			// 9204.
			st.executeUpdate( "INSERT INTO contract_balance (cid, yy, mm, summa1, summa3) VALUES (9201, YEAR(NOW()), MONTH(NOW()), 100, 0), "
							  + "(9202, YEAR(NOW()), MONTH(NOW()), 0, 50)" );
			st.executeUpdate( "DELETE FROM user_login_1 WHERE id BETWEEN 9201 AND 9204" );
			st.executeUpdate( "DELETE FROM user_alias_1 WHERE login_id=9201" );
			st.executeUpdate( "DELETE FROM radius_pair_1 WHERE id=9201" );
			// One row for each case checked later: 9201 with session 1 is the login limited once a
			// session is open, 9202 has status 1 (code 26), 9203 ended in 2020 (code 14), and 9204
			// belongs to contract 9202 (code 4).
			st.executeUpdate( "INSERT INTO user_login_1 (id, cid, login, pswd, date1, date2, session, status) VALUES "
							  + "(9201, 9201, 9201, 'pw9201', '2020-01-01', NULL, 1, 0), (9202, 9201, 9202, 'pw9202', '2020-01-01', NULL, 0, 1), "
							  + "(9203, 9201, 9203, 'pw9203', '2020-01-01', '2020-12-31', 0, 0), (9204, 9202, 9204, 'pw9204', '2020-01-01', NULL, 0, 0)" );
			// chap in a_accessRequest logs in by this alias.
			st.executeUpdate( "INSERT INTO user_alias_1 VALUES (9201, 'rt-alias')" );
			// a_accessRequest reads 3600 back as attribute 27, Session-Timeout.
			st.executeUpdate( "INSERT INTO radius_pair_1 VALUES (9201, 'Session-Timeout', '3600', '')" );
		}

		// Both sockets are bound before the server starts, so no early request is lost.
		nas = new DatagramSocket( POD_PORT, InetAddress.getByName( "127.0.0.1" ) );
		fanout = new DatagramSocket( FANOUT_PORT, InetAddress.getByName( "127.0.0.1" ) );
		Thread nasThread = new Thread( () -> {
			// receive throws once stopRadius closes the socket, and that ends the loop.
			try
			{
				// answers each Disconnect-Request with a Disconnect-ACK (41)
				while( true )
				{
					DatagramPacket in = new DatagramPacket( new byte[4096], 4096 );
					nas.receive( in );
					// Copies only the received length, not the whole 4096-byte buffer.
					byte[] req = Arrays.copyOf( in.getData(), in.getLength() );
					podRequests.add( req );
					// Disconnect-ACK header: code 41, the request's identifier, and length 20,
					// since there are no attributes.
					byte[] ack = { 41, req[1], 0, 20 };
					// Response authenticator as MD5 of the header, the request authenticator and
					// the secret.
					byte[] auth = md5( ack, Arrays.copyOfRange( req, 4, 20 ), SECRET );
					nas.send( new DatagramPacket( concat( ack, auth ), 20, in.getSocketAddress() ) );
				}
			}
			catch( Exception e )
			{
			}
		} );
		// Daemon threads do not keep the JVM alive after the tests.
		nasThread.setDaemon( true );
		nasThread.start();
		Thread fanoutThread = new Thread( () -> {
			try
			{
				while( true )
				{
					DatagramPacket in = new DatagramPacket( new byte[4096], 4096 );
					fanout.receive( in );
					copies.add( Arrays.copyOf( in.getData(), in.getLength() ) );
				}
			}
			catch( Exception e )
			{
			}
		} );
		fanoutThread.setDaemon( true );
		fanoutThread.start();

		// server certificate of EAP (radius.properties: eap.tls.keystore)
		String keystore = p.getProperty( "eap.tls.keystore" );
		// The keystore is generated only when missing, with keytool from the running JDK.
		if( keystore != null && !new java.io.File( keystore ).exists() )
		{
			sh( System.getProperty( "java.home" ) + "/bin/keytool -genkeypair -alias radius -keyalg RSA -dname CN=radius.test -validity 3650"
				+ " -storetype " + p.getProperty( "eap.tls.keystore.type", "PKCS12" ) + " -keystore " + keystore
				+ " -storepass " + p.getProperty( "eap.tls.keystore.password" ) );
		}

		// A server still running from an earlier run is stopped, so ./radius.sh start does not
		// meet a live instance.
		if( isRadiusUp() )
		{
			command( "stop" );
			Thread.sleep( 2000 );
		}
		sh( "./radius.sh start" );
		// Polls for up to 120 s; startRadius throws if the status never appears.
		long until = System.currentTimeMillis() + 120000;
		while( !isRadiusUp() )
		{
			if( System.currentTimeMillis() > until )
			{
				throw new IllegalStateException( "RADIUS server did not start: see log/radius.out and log/radius.log" );
			}
			Thread.sleep( 500 );
		}
	}

	@AfterClass
	public static void stopRadius()
		throws Exception
	{
		command( "stop" );
		nas.close();
		fanout.close();
	}

	/**
	 * A refused connection or a read timeout counts as down.
	 */
	static boolean isRadiusUp()
	{
		try
		{
			return command( "status" ).contains( "mid=1" );
		}
		catch( Exception e )
		{
			return false;
		}
	}

	/** A command to the TCP admin port; all lines of the answer. */
	static String command( String command )
		throws Exception
	{
		// Sends one line and reads until the server closes the connection; a 10 s silence throws a
		// SocketTimeoutException.
		try( Socket socket = new Socket( "127.0.0.1", adminPort ) )
		{
			socket.setSoTimeout( 10000 );
			new PrintWriter( socket.getOutputStream(), true ).println( command );
			BufferedReader in = new BufferedReader( new InputStreamReader( socket.getInputStream(), StandardCharsets.UTF_8 ) );
			StringBuilder sb = new StringBuilder();
			for( String line; ( line = in.readLine() ) != null; )
			{
				sb.append( line ).append( '\n' );
			}
			return sb.toString();
		}
	}

	// ------------------------------------------------------------ RADIUS on the wire

	static byte[] md5( byte[]... parts )
		throws Exception
	{
		// Hashes the parts in the order given, as if they were one array.
		MessageDigest md = MessageDigest.getInstance( "MD5" );
		for( byte[] part : parts )
		{
			md.update( part );
		}
		return md.digest();
	}

	static byte[] concat( byte[]... parts )
	{
		// The buffer is sized to the sum of the part lengths, so array() returns exactly the
		// joined bytes.
		ByteBuffer bb = ByteBuffer.allocate( Arrays.stream( parts ).mapToInt( b -> b.length ).sum() );
		for( byte[] part : parts )
		{
			bb.put( part );
		}
		return bb.array();
	}

	static byte[] attr( int type, byte[] value )
	{
		// The length byte counts the type and length bytes too: "9201" gives length 6. Values over
		// 253 bytes do not fit that byte.
		return concat( new byte[] { (byte)type, (byte)( value.length + 2 ) }, value );
	}

	static byte[] attr( int type, String value )
	{
		return attr( type, value.getBytes( StandardCharsets.UTF_8 ) );
	}

	static byte[] attr( int type, int value )
	{
		// Four bytes big-endian: 7 becomes 00 00 00 07.
		return attr( type, ByteBuffer.allocate( 4 ).putInt( value ).array() );
	}

	static byte[] header( int code, int id, int length )
	{
		// Length as two bytes, high byte first: 300 gives 0x01 and 0x2C.
		return new byte[] { (byte)code, (byte)id, (byte)( length >> 8 ), (byte)length };
	}

	/** Sends the packet, returns the answer (null after 5 s of silence). */
	static byte[] exchange( int port, byte[] packet )
		throws Exception
	{
		// A new socket on a free local port for each call, so only the answer to this request
		// arrives on it.
		try( DatagramSocket socket = new DatagramSocket() )
		{
			socket.setSoTimeout( 5000 );
			socket.send( new DatagramPacket( packet, packet.length, InetAddress.getByName( "127.0.0.1" ), port ) );
			DatagramPacket in = new DatagramPacket( new byte[4096], 4096 );
			try
			{
				socket.receive( in );
			}
			catch( java.net.SocketTimeoutException e )
			{
				return null;
			}
			return Arrays.copyOf( in.getData(), in.getLength() );
		}
	}

	/**
	 * Each request takes the next identifier; the cast in header keeps only its low byte.
	 */
	static int nextId = 1;

	/** Access-Request with a PAP password (RFC 2865 5.2); the answer. */
	static byte[] pap( String user, String password )
		throws Exception
	{
		// A 16-byte request authenticator from the MD5 of the current nanoTime.
		byte[] ra = md5( String.valueOf( System.nanoTime() ).getBytes() );
		byte[] pw = password.getBytes( StandardCharsets.UTF_8 );
		// Padded with zeros to a multiple of 16 bytes, at least 16: a 6-byte password becomes 16
		// bytes, and a 21-byte one becomes 32.
		byte[] p = Arrays.copyOf( pw, Math.max( 16, ( pw.length + 15 ) / 16 * 16 ) );
		// The first block is XORed with MD5(secret + request authenticator).
		byte[] b = md5( SECRET, ra );
		for( int i = 0; i < p.length; i++ )
		{
			if( i > 0 && i % 16 == 0 )
			{
				// Each later block uses MD5(secret + the previous 16 bytes), which have already
				// been XORed and so are ciphertext.
				b = md5( SECRET, Arrays.copyOfRange( p, i - 16, i ) );
			}
			p[i] ^= b[i % 16];
		}
		// User-Name (1), User-Password (2) and NAS-IP-Address (4) set to 127.0.0.1.
		byte[] attrs = concat( attr( 1, user ), attr( 2, p ), attr( 4, new byte[] { 127, 0, 0, 1 } ) );
		// The length counts the 20 bytes of header and authenticator plus the attributes.
		return exchange( authPort, concat( header( 1, nextId++, 20 + attrs.length ), ra, attrs ) );
	}

	/** Access-Request with CHAP-Password, the request authenticator as the challenge. */
	static byte[] chap( String user, String password )
		throws Exception
	{
		byte[] ra = md5( String.valueOf( System.nanoTime() ).getBytes() );
		byte chapId = 7;
		// The CHAP hash is MD5(id + password + challenge); no CHAP-Challenge attribute is sent, so
		// the request authenticator serves as the challenge.
		byte[] hash = md5( new byte[] { chapId }, password.getBytes( StandardCharsets.UTF_8 ), ra );
		// CHAP-Password (3) carries the id byte followed by the 16-byte hash.
		byte[] attrs = concat( attr( 1, user ), attr( 3, concat( new byte[] { chapId }, hash ) ), attr( 4, new byte[] { 127, 0, 0, 1 } ) );
		return exchange( authPort, concat( header( 1, nextId++, 20 + attrs.length ), ra, attrs ) );
	}

	/** Accounting-Request (RFC 2866 authenticator); the answer. */
	static byte[] accounting( byte[]... attributes )
		throws Exception
	{
		byte[] attrs = concat( concat( attributes ), attr( 4, new byte[] { 127, 0, 0, 1 } ) );
		byte[] head = header( 4, nextId++, 20 + attrs.length );
		// The header is built first because its length goes into the hash: MD5(header + 16 zero
		// bytes + attributes + secret).
		byte[] ra = md5( head, new byte[16], attrs, SECRET );
		return exchange( acctPort, concat( head, ra, attrs ) );
	}

	/** Value of the first attribute of the type in a packet, null if none. */
	static byte[] attribute( byte[] packet, int type )
	{
		// Starts after the 20-byte header and steps by each attribute's length byte; the value
		// returned leaves out the type and length bytes.
		for( int p = 20; p + 1 < packet.length; p += packet[p + 1] & 0xFF )
		{
			if( ( packet[p] & 0xFF ) == type )
			{
				return Arrays.copyOfRange( packet, p + 2, p + ( packet[p + 1] & 0xFF ) );
			}
		}
		return null;
	}

	static String reply( byte[] answer )
	{
		// Reads Reply-Message (18), where the tests expect the server's error code.
		byte[] message = attribute( answer, 18 );
		return message == null ? null : new String( message, StandardCharsets.UTF_8 );
	}

	// ------------------------------------------------------------ jobs

	/** PAP and CHAP, by login and by alias; the login's attributes in the Access-Accept */
	@Test
	public void a_accessRequest()
		throws Exception
	{
		byte[] accept = pap( "9201", "pw9201" );
		// 2 is Access-Accept.
		assertEquals( 2, accept[0] );
		// the answer is signed: MD5(code+id+length+request authenticator+attributes+secret) is checked by the NAS
		assertEquals( 3600, ByteBuffer.wrap( attribute( accept, 27 ) ).getInt() );
		// CHAP by alias, so the alias resolves to the same login and password.
		assertEquals( 2, chap( "rt-alias", "pw9201" )[0] );

		byte[] reject = pap( "9201", "wrong" );
		// 3 is Access-Reject.
		assertEquals( 3, reject[0] );
		assertEquals( "2", reply( reject ) );
		assertEquals( 3, chap( "9201", "wrong" )[0] );
	}

	/** A PAP password longer than one 16-byte block (RFC 2865 5.2) */
	@Test
	public void a_accessRequestLongPassword()
		throws Exception
	{
		try( Connection con = db(); Statement st = con.createStatement() )
		{
			// Login 9205 is added here, on contract 9201, for this test alone.
			st.executeUpdate( "DELETE FROM user_login_1 WHERE id=9205" );
			st.executeUpdate( "INSERT INTO user_login_1 (id, cid, login, pswd, date1, date2, session, status) VALUES "
							  + "(9205, 9201, 9205, 'pw9205-longer-than-16', '2020-01-01', NULL, 0, 0)" );
		}
		// The 21-byte password fills two blocks.
		assertEquals( 2, pap( "9205", "pw9205-longer-than-16" )[0] );
		// This password differs only in its last character, which lies in the second block, so the
		// server must check that block too.
		assertEquals( 3, pap( "9205", "pw9205-longer-than-17" )[0] );
	}

	/** The rules of the login: access forbidden (26), out of its period (14 - no such login), no money (4) */
	@Test
	public void b_loginRules()
		throws Exception
	{
		assertEquals( "26", reply( pap( "9202", "pw9202" ) ) );
		assertEquals( "14", reply( pap( "9203", "pw9203" ) ) );
		assertEquals( "14", reply( pap( "nobody", "x" ) ) );
		assertEquals( "4", reply( pap( "9204", "pw9204" ) ) );
		// The error log has one table per month, named with yyyyMM.
		try( Connection con = db(); Statement st = con.createStatement();
			 ResultSet rs = st.executeQuery( "SELECT error_code FROM log_error_1_" + new java.text.SimpleDateFormat( "yyyyMM" ).format( new java.util.Date() )
											  + " WHERE lid=9202 ORDER BY dt DESC LIMIT 1" ) )
		{
			assertTrue( rs.next() );
			assertEquals( 26, rs.getInt( 1 ) );
		}
	}

	/** Accounting opens a session, the sessions limit rejects a second login (5),
	 *  the admin port kills it through the NAS (Disconnect-Request), the Stop closes it in log_session */
	@Test
	public void c_accountingAndKill()
		throws Exception
	{
		// Acct-Status-Type (40) 1 starts session rt-s1 (44) on NAS-Port (5) 7; the answer code 5
		// is Accounting-Response.
		assertEquals( 5, accounting( attr( 1, "9201" ), attr( 40, 1 ), attr( 44, "rt-s1" ), attr( 5, 7 ) )[0] );
		assertTrue( command( "ps" ).contains( "rt-nas; 9201; rt-s1; port 7; working" ) );
		assertEquals( "5", reply( pap( "9201", "pw9201" ) ) );

		// Cleared first, so that get(0) below is the request caused by this kill.
		podRequests.clear();
		assertTrue( command( "kill -login 9201" ).contains( "Killing sessions: 1" ) );
		long until = System.currentTimeMillis() + 10000;
		while( podRequests.isEmpty() && System.currentTimeMillis() < until )
		{
			Thread.sleep( 100 );
		}
		// If no request arrives within 10 s, get(0) throws and the test fails.
		byte[] pod = podRequests.get( 0 );
		assertEquals( 40, pod[0] );
		assertEquals( "9201", new String( attribute( pod, 1 ), StandardCharsets.UTF_8 ) );
		assertEquals( "rt-s1", new String( attribute( pod, 44 ), StandardCharsets.UTF_8 ) );
		assertEquals( 7, ByteBuffer.wrap( attribute( pod, 5 ) ).getInt() );
		byte[] head = Arrays.copyOf( pod, 4 );
		// Request authenticator as MD5(header + 16 zero bytes + attributes + secret).
		assertTrue( "RFC 5176 request authenticator",
					Arrays.equals( md5( head, new byte[16], Arrays.copyOfRange( pod, 20, pod.length ), SECRET ), Arrays.copyOfRange( pod, 4, 20 ) ) );

		// The Stop (40 = 2) carries Acct-Session-Time (46) 90, Acct-Input-Octets (42) 1000 and
		// Acct-Output-Octets (43) 2000, which are read back from log_session below.
		assertEquals( 5, accounting( attr( 1, "9201" ), attr( 40, 2 ), attr( 44, "rt-s1" ), attr( 5, 7 ), attr( 46, 90 ), attr( 42, 1000 ), attr( 43, 2000 ) )[0] );
		assertTrue( command( "ps" ).contains( "Total: 0" ) );
		try( Connection con = db(); Statement st = con.createStatement();
			 ResultSet rs = st.executeQuery( "SELECT session_time, input_octets, output_octets, status FROM log_session_1_"
											  + new java.text.SimpleDateFormat( "yyyyMM" ).format( new java.util.Date() ) + " WHERE acct_session_id='rt-s1'" ) )
		{
			assertTrue( rs.next() );
			assertEquals( 90, rs.getInt( 1 ) );
			assertEquals( 1000, rs.getLong( 2 ) );
			assertEquals( 2000, rs.getLong( 3 ) );
			assertEquals( 1, rs.getInt( 4 ) );
		}
	}

	/** Admin port commands */
	@Test
	public void d_adminPort()
		throws Exception
	{
		String status = command( "status" );
		assertTrue( status, status.contains( "NAS: " ) && status.contains( "Active sessions: " ) );
		// The whole answer must be exactly this line.
		assertEquals( "UNKNOWN COMMAND!\n", command( "nothing" ) );
		assertTrue( command( "kill" ).contains( "kill needs -nas" ) );
		assertTrue( command( "gc" ).startsWith( "OK" ) );
	}

	/** The NAS's accounting copy goes to radius.forward.host:port with the user name prefix */
	@Test
	public void e_accountingFanout()
		throws Exception
	{
		copies.clear();
		// A Stop for login 9204. Its forwarded copy must carry the user name prefix from the NAS
		// config.
		accounting( attr( 1, "9204" ), attr( 40, 2 ), attr( 44, "rt-fan" ), attr( 46, 10 ) );
		long until = System.currentTimeMillis() + 5000;
		while( copies.isEmpty() && System.currentTimeMillis() < until )
		{
			Thread.sleep( 100 );
		}
		assertFalse( copies.isEmpty() );
		// 4 means the copy is again an Accounting-Request.
		assertEquals( 4, copies.get( 0 )[0] );
		assertEquals( "fw-9204", new String( attribute( copies.get( 0 ), 1 ), StandardCharsets.UTF_8 ) );
	}

	/** The RADIUS log record through the operator action; a command through ExecuteRadiusCommand */
	@Test
	public void f_operatorViews()
		throws Exception
	{
		// The PAP request writes a server log record; the highest id this month is taken as that
		// record.
		pap( "9201", "pw9201" );
		int id;
		try( Connection con = db(); Statement st = con.createStatement();
			 ResultSet rs = st.executeQuery( "SELECT MAX(id) FROM log_server_1_" + new java.text.SimpleDateFormat( "yyyyMM" ).format( new java.util.Date() ) ) )
		{
			rs.next();
			id = rs.getInt( 1 );
		}
		String date = new java.text.SimpleDateFormat( "dd.MM.yyyy" ).format( new java.util.Date() );
		String log = admin( "module=call&mid=1&action=GetRadiusLogInfo&id=" + id + "&date=" + date );
		assertTrue( log, log.contains( "Packet type: Access-Request" ) && log.contains( "User-Name=9201" ) );

		// module setup radius.location: the UDP command port of the RADIUS program
		String saved = admin( "module=service&action=UpdateModuleConfig&mid=1&config_id=0&title=rt&config=radius.location%3D127.0.0.1%3A" + udpPort );
		// Takes the id attribute from the returned config element.
		String configId = saved.replaceAll( "(?s).*<config[^>]* id=\"(\\d+)\".*", "$1" );
		// Activates the config just saved, so the module knows the UDP command port.
		admin( "module=service&action=SetModuleConfig&mid=1&config_id=" + configId );
		String answer = admin( "module=call&mid=1&action=ExecuteRadiusCommand&command=status" );
		assertTrue( answer, answer.contains( "<line text=\"RADIUS module dialup, mid=1\"/>" ) );
	}

	/** PEAP with MS-CHAPv2 inside (Debian eapoltest), the MPPE keys of the TLS tunnel as the peer derives them */
	@Test
	public void h_peap()
		throws Exception
	{
		// Skips the test, rather than failing it, when eapol_test is not installed.
		org.junit.Assume.assumeTrue( new java.io.File( "/usr/bin/eapol_test" ).exists() );
		java.io.File conf = java.io.File.createTempFile( "peap", ".conf" );
		for( String password : new String[] { "pw9201", "wrong" } )
		{
			java.nio.file.Files.write( conf.toPath(), ( "network={\n key_mgmt=IEEE8021X\n eap=PEAP\n identity=\"9201\"\n password=\"" + password
														 + "\"\n phase2=\"auth=MSCHAPV2\"\n}\n" ).getBytes( StandardCharsets.US_ASCII ) );
			String out = sh( "eapol_test -c " + conf + " -a 127.0.0.1 -p " + authPort + " -s rt-secret -t 8" );
			if( password.equals( "pw9201" ) )
			{
				assertTrue( out, out.contains( "MPPE keys OK: 1  mismatch: 0" ) && out.trim().endsWith( "SUCCESS" ) );
			}
			else
			{
				// MS-CHAPv2 failure 691 with a retry allowed
				assertTrue( out, out.contains( "(retry allowed, error 691)" ) && out.trim().endsWith( "FAILURE" ) );
			}
		}
		conf.delete();
	}

	/** The CoA/PoD client gets the NAS's Disconnect-ACK */
	@Test
	public void g_radiusClient()
		throws Exception
	{
		// The client talks straight to the test's NAS socket; the RADIUS server takes no part
		// here.
		RadiusClient client = new RadiusClient( InetAddress.getByName( "127.0.0.1" ), POD_PORT, SECRET );
		try
		{
			RadiusPacket packet = client.createDisconnectRequest();
			packet.setAttribute( new RadiusAttribute.RadiusAttributeString( -1, 44, "rt-client" ) );
			podRequests.clear();
			// The NAS thread records the request before sending its ACK, so the request is in
			// podRequests once send returns.
			assertTrue( client.send( packet ) );
			assertEquals( "rt-client", new String( attribute( podRequests.get( 0 ), 44 ), StandardCharsets.UTF_8 ) );
		}
		finally
		{
			client.destroy();
		}
	}
}
