package seltevo.billing.server.tariff;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.BeforeClass;

import ru.seltevo.bgbilling.kernel.event.Event;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.module.server.event.ModulesChangedEvent;
import ru.seltevo.bgbilling.server.util.Setup;
import seltevo.billing.server.ServerTestBase;

/**
 * Tariff tests: the modules phone (id 3, tables phone_*_3) and dialup (id 4) exist on the server, and this JVM can
 * publish events to the server's broker (tcp://127.0.0.1:61616) as the other programs of the server do.
 */
public abstract class TariffTestBase
	extends ServerTestBase
{
	/**
	 * Prefix of every executer request to the tariff module.
	 */
	static final String T = "module=tariff&";
	/**
	 * One Setup for the whole JVM, created on first use by setup().
	 */
	private static Setup setup;

	@BeforeClass
	public static void modules()
		throws Exception
	{
		boolean added;
		try( Connection con = db(); Statement st = con.createStatement() )
		{
			// INSERT IGNORE reports 0 rows when both modules already exist. The event and the wait
			// happen only when a module was really added.
			added = st.executeUpdate( "INSERT IGNORE INTO module (id, name, title) VALUES (3, 'phone', 'Phone'), (4, 'dialup', 'Dial-Up')" ) > 0;
		}
		if( added )
		{
			publish( new ModulesChangedEvent( 1 ) );
			// The server handles the event asynchronously; the 2 s pause gives it time before the
			// first test.
			Thread.sleep( 2000 );
		}
	}

	/** Publishes an event to the running server through its broker. */
	static void publish( Event event )
		throws Exception
	{
		setup();
		EventProcessor.getInstance().publish( event );
	}

	/** A Setup of this JVM on the server's database and broker (for the module cache and events). */
	static synchronized void setup()
		throws Exception
	{
		// synchronized together with the null check builds the Setup only once, even with several
		// callers.
		if( setup == null )
		{
			// data/data.properties, with the broker of the running server instead of an embedded one
			String props = new String( Files.readAllBytes( new File( "data/data.properties" ).toPath() ), StandardCharsets.UTF_8 );
			// (?m) makes ^ and $ match each line, so only the mq.url line is replaced.
			props = props.replaceAll( "(?m)^mq\\.url=.*$", "mq.url=tcp://127.0.0.1:61616" );
			File file = new File( "target/tarifftest/client.properties" );
			file.getParentFile().mkdirs();
			Files.write( file.toPath(), props.getBytes( StandardCharsets.UTF_8 ) );
			// The Setup name matches the path of the file written above.
			setup = new Setup( "target.tarifftest.client" );
			Setup.setSetup( setup );
		}
	}

	/** A SOAP call as admin; the answer's body. */
	static String soap( String path, String method, String ns, String inner )
		throws Exception
	{
		java.net.HttpURLConnection c = (java.net.HttpURLConnection)new java.net.URL( BASE + "executer/" + path ).openConnection();
		c.setDoOutput( true );
		c.setRequestProperty( "Content-Type", "text/xml; charset=utf-8" );
		// Every SOAP call is made as admin:admin with Basic authentication.
		c.setRequestProperty( "Authorization", "Basic " + java.util.Base64.getEncoder().encodeToString( "admin:admin".getBytes( StandardCharsets.UTF_8 ) ) );
		String body = "<S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body><ns:" + method + " xmlns:ns=\"" + ns + "\">"
					  + inner + "</ns:" + method + "></S:Body></S:Envelope>";
		c.getOutputStream().write( body.getBytes( StandardCharsets.UTF_8 ) );
		// With status 400 and above the error stream is read, so SOAP faults come back as text
		// instead of throwing.
		java.io.InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
		return new String( in.readAllBytes(), StandardCharsets.UTF_8 );
	}

	/**
	 * The first column of the first row. null when there is no row or the column is NULL.
	 */
	static String value( String sql )
		throws Exception
	{
		try( Connection con = db(); Statement st = con.createStatement(); ResultSet rs = st.executeQuery( sql ) )
		{
			return rs.next() ? rs.getString( 1 ) : null;
		}
	}

	static void sql( String... statements )
		throws Exception
	{
		// The statements run in order on one connection. A failing statement throws, and the ones
		// after it do not run.
		try( Connection con = db(); Statement st = con.createStatement() )
		{
			for( String s : statements )
			{
				st.executeUpdate( s );
			}
		}
	}

	/** The number in attribute name="..." of the answer, -1 if none. */
	static int attr( String answer, String name )
	{
		// The leading space keeps "id" from matching inside "tree_id". Only the first match
		// counts.
		java.util.regex.Matcher m = java.util.regex.Pattern.compile( " " + name + "=\"(-?\\d+)\"" ).matcher( answer );
		return m.find() ? Integer.parseInt( m.group( 1 ) ) : -1;
	}

	/** Creates a node and sets its data; its id. */
	static int node( int mtreeId, int parent, String type, String data )
		throws Exception
	{
		// Creation and data are two requests. The data is URL-encoded because it contains & and %.
		int id = attr( admin( T + "action=ModifTariffNode&command=create&mtree_id=" + mtreeId + "&parent=" + parent + "&type=" + type ), "id" );
		if( data != null )
		{
			admin( T + "action=ModifTariffNode&command=update&id=" + id + "&data=" + java.net.URLEncoder.encode( data, "UTF-8" ) );
		}
		return id;
	}

	/** A new plan with a module tree for mid; { plan id, tree id, module tree id }. */
	static int[] plan( int mid )
		throws Exception
	{
		String plan = admin( T + "action=AddTariffPlan&used=1" );
		int tpid = attr( plan, "id" );
		int treeId = attr( plan, "tree_id" );
		admin( T + "action=CreateMtree&tree=" + treeId + "&parent_tree=0&mid=" + mid );
		// The id of the new module tree is not taken from the answer; it is read back by tree and
		// module.
		int mtreeId = Integer.parseInt( value( "SELECT id FROM module_tariff_tree WHERE tree_id=" + treeId + " AND mid=" + mid ) );
		return new int[] { tpid, treeId, mtreeId };
	}

	static final String V = "module=tariff.voice&mid=3&";

	/**
	 * Codes of the phone module (7 Russia, 7495 Moscow with 7495123, 7812 St. Petersburg) and zone map 91 "Local" 7495,
	 * "Intercity" 7 and 7812, imported through ZoneMapItemImport.
	 */
	static void phoneCodes()
		throws Exception
	{
		// All codes and destinations of the phone module are deleted, not only map 91, so every
		// test that calls this resets them.
		sql( "DELETE FROM phone_geographic_code_3", "DELETE FROM phone_dest_3", "DELETE FROM phone_zone_map_item_3 WHERE map_id=91",
			 "DELETE FROM phone_zone_map_3 WHERE id=91",
			 "INSERT INTO phone_dest_3 (id, title) VALUES (1, 'Russia'), (2, 'Moscow'), (3, 'St. Petersburg')",
			 "INSERT INTO phone_geographic_code_3 (code, dest_id) VALUES ('7', 1), ('7495', 2), ('7495123', 2), ('7812', 3)",
			 "INSERT INTO phone_zone_map_3 (id, title) VALUES (91, 'tv-main')" );
		// The import also creates the zones that zone() looks up by title.
		String data = "<zones><zone name=\"tv-Local\"><codes><code id=\"7495\"/></codes></zone>"
					  + "<zone name=\"tv-Intercity\"><codes><code id=\"7\"/><code id=\"7812\"/></codes></zone></zones>";
		admin( V + "action=ZoneMapItemImport&map_id=91&data=" + java.net.URLEncoder.encode( data, "UTF-8" ) );
	}

	static int zone( String title )
		throws Exception
	{
		// The title must exist; otherwise value() answers null and parseInt throws.
		return Integer.parseInt( value( "SELECT id FROM phone_tariff_zone_3 WHERE title='" + title + "'" ) );
	}
}
