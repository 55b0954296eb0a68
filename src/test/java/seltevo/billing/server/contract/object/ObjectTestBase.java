package seltevo.billing.server.contract.object;

import static org.junit.Assert.assertFalse;

import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import seltevo.billing.server.ServerTestBase;

/**
 * Helpers of the contract object tests: requests to module contract.object, contracts, types and
 * parameters made for one test, values read from the database.
 */
public abstract class ObjectTestBase
	extends ServerTestBase
{
	/** A title no other test run has used. */
	static String unique( String prefix )
	{
		// Base 36 keeps the suffix short. Later lookups by title depend on the title being new,
		// and the suffix holds only letters and digits.
		return prefix + Long.toString( System.nanoTime(), 36 );
	}

	static String enc( String s )
		throws Exception
	{
		// Titles and macros may hold &, = or spaces, which would otherwise split the request
		// parameters.
		return URLEncoder.encode( s, "UTF-8" );
	}

	/** module=contract.object&action=A&params: the answer, which must not be an error. */
	static String ok( String action, String params )
		throws Exception
	{
		String answer = call( action, params );
		// The failure message carries the whole request and answer.
		assertFalse( action + "&" + params + " -> " + answer, answer.contains( "status=\"error\"" ) );
		return answer;
	}

	/** module=contract.object&action=A&params: the answer whatever its status. */
	static String call( String action, String params )
		throws Exception
	{
		return admin( "module=contract.object&action=" + action + "&" + params );
	}

	/** The first column of the first row, null if there is none. */
	static String one( String sql, Object... args )
		throws Exception
	{
		try( Connection con = db(); PreparedStatement ps = con.prepareStatement( sql ) )
		{
			for( int i = 0; i < args.length; i++ )
			{
				ps.setObject( i + 1, args[i] );
			}
			try( ResultSet rs = ps.executeQuery() )
			{
				// Every value comes back as text, so a COUNT(*) compares as "0", not 0.
				return rs.next() ? rs.getString( 1 ) : null;
			}
		}
	}

	/**
	 * Throws NumberFormatException when the query finds no row, because one() then returns null.
	 */
	static int id( String sql, Object... args )
		throws Exception
	{
		return Integer.parseInt( one( sql, args ) );
	}

	/** A new contract; its id. */
	static int contract( String title )
		throws Exception
	{
		try( Connection con = db();
			 PreparedStatement ps = con.prepareStatement( "INSERT INTO contract (title, date1) VALUES (?, CURDATE())", Statement.RETURN_GENERATED_KEYS ) )
		{
			ps.setString( 1, title );
			ps.executeUpdate();
			try( ResultSet rs = ps.getGeneratedKeys() )
			{
				// The insert is expected to yield exactly one generated key.
				rs.next();
				return rs.getInt( 1 );
			}
		}
	}

	/** A new object parameter (type 1 text, 2 list, 3 date, 4 address, 5 flag); its id. */
	static int param( String title, int type, boolean history )
		throws Exception
	{
		ok( "ParamUpdate", "id=0&title=" + enc( title ) + "&type=" + type + "&history=" + (history ? 1 : 0) );
		// The answer is not read for the id. MAX(id) for the title finds the new row only because
		// the title is unique.
		return id( "SELECT MAX(id) FROM object_param WHERE title=?", title );
	}

	/** A new object type with the given name macros and parameters; its id. */
	static int type( String title, String macros, int... params )
		throws Exception
	{
		ok( "TypeUpdate", "id=0&title=" + enc( title ) + "&macros=" + enc( macros ) + "&hidden=0&comment=t" );
		int type = id( "SELECT MAX(id) FROM object_type WHERE title=?", title );
		for( int p : params )
		{
			// Parameters are added in argument order.
			ok( "TypeParamAdd", "type=" + type + "&param=" + p );
		}
		return type;
	}

	/** A new object of the type on the contract; its id (from the answer). */
	static int object( int cid, int type, String title, String date1, String date2 )
		throws Exception
	{
		// A null date is left out of the request altogether.
		String answer = ok( "ObjectUpdate", "id=0&cid=" + cid + "&type=" + type + "&title=" + enc( title )
			+ (date1 != null ? "&date1=" + date1 : "") + (date2 != null ? "&date2=" + date2 : "") );
		return attr( answer, "id" );
	}

	/** The number in attribute name="..." of the answer, -1 if none. */
	static int attr( String answer, String name )
	{
		// The leading space keeps "id" from matching inside cid="..." or param_id="...". Only the
		// first match counts.
		java.util.regex.Matcher m = java.util.regex.Pattern.compile( " " + name + "=\"(-?\\d+)\"" ).matcher( answer );
		return m.find() ? Integer.parseInt( m.group( 1 ) ) : -1;
	}
}
