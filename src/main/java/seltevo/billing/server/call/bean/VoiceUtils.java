/*
 * Resolves destination codes to titles for a voice module, with the concrete subclass picked by
 * module name. Titles are loaded lazily from the table <name>_<mid>. getVoiceUtils creates the
 * instance and calls init, which must come before any lookup because the connection and module id
 * come from it.
 */
package seltevo.billing.server.call.bean;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Hashtable;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.common.Preferences;
import ru.seltevo.common.Utils;

public abstract class VoiceUtils
{
	private Connection con;

	private int mid;

	private boolean destsInit = false;

	private Hashtable<Integer, String> dests = new Hashtable<Integer, String>();

	public static VoiceUtils getVoiceUtils( String module, Connection con, int mid, Preferences moduleSetup )
			throws BGException
	{
		VoiceUtils result = null;

		// A null module is reported on standard error and returns null; unknown names also return
		// null.
		if( module == null )
		{
			System.err.println( "Error param in seltevo.billing.server.call.bean.VoiceUtils::getVoiceUtils()" );
		}
		else
		{
			if( module.equals( "voiceip" ) )
			{
				result = Utils.newInstance( "seltevo.billing.server.voiceip.bean.VoiceUtils", VoiceUtils.class );
			}
			else if( module.equals( "voice" ) )
			{
				result = Utils.newInstance( "seltevo.billing.server.voice.bean.VoiceUtils", VoiceUtils.class );
			}

			if( result != null )
			{
				result.init( con, mid );
			}
		}

		return result;
	}

	public void init( Connection con, int mid )
	{
		this.con = con;
		this.mid = mid;
	}

	public void initDests( String table )
	{
		try
		{
			// For example, table dest with mid 2 reads dest_2.
			String query = new StringBuilder( "SELECT id, title FROM " ).append( table ).append( "_" ).append( mid )
					.toString();
			Statement st = con.createStatement();
			ResultSet rs = st.executeQuery( query );
			while( rs.next() )
			{
				dests.put( new Integer( rs.getInt( 1 ) ), rs.getString( 2 ) );
			}
			rs.close();
			st.close();
		}
		catch( Exception ex )
		{
			ex.printStackTrace();
		}
	}

	public abstract String getDestTitle( int code );

	protected String getDestTitle( String table, int code )
	{

		if( destsInit == false )
		{
			initDests( table );
			// The flag is set after the load attempt whatever its outcome, so the table is read at
			// most once per instance.
			destsInit = true;
		}

		String str = dests.get( new Integer( code ) );
		if( str == null )
		{
			// Codes missing from the loaded table get a fixed placeholder title instead of null.
			str = "<Неизвестное направление>";
		}
		return str;
	}

}
