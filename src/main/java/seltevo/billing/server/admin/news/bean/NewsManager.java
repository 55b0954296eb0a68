/*
 * Writes news rows to the database and keeps a static, process-wide cache of news dated up to now.
 * The cache is keyed by group bit index. deleteNews and updateNews change the table through the
 * instance connection, then set the static needReload flag. getNewsList then rebuilds the whole
 * cache from a pooled connection on its next call. It merges the lists for every bit set in the
 * requested group mask and returns them newest first. getNewsDocumentList maps that list to one
 * cached XML document per item.
 */
package seltevo.billing.server.admin.news.bean;

import seltevo.billing.common.TimeUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.XMLUtils;

public final class NewsManager
{

	private Connection con;
    // need reload
	private static Boolean needReload = true;
    /**
     * Maps a bit index from 0 to 63 to the items whose group mask has that bit; one News object
     * can appear under several indices.
     */
    private static final Map<Integer, List<News>> newsDocumentMap = new HashMap<Integer, List<News>>();

	public NewsManager( Connection con )
	{
		this.con = con;
	}//public NewsManager( Connection con )

	/**
	 * SQL errors are printed and swallowed, so the caller cannot tell whether a row was deleted;
	 * the reload flag is set only after the delete succeeds.
	 */
	public void deleteNews( int id )
	{

		try
		{

			PreparedStatement ps = con.prepareStatement( "DELETE FROM news WHERE id=?" );
			ps.setInt( 1, id );
			ps.executeUpdate( );
			ps.close( );

            synchronized( needReload )
            {
                needReload = true;
            }

		}
		catch( SQLException ex )
		{
			ex.printStackTrace();
		}
	}//public void deleteNews( int id )

	public void updateNews( int id, long group, Date date, String title, String data )
		throws BGException
	{

		// Text that starts with "<data" after trimming must parse as XML, or a BGException is
		// thrown before anything is written; any other text is stored unchecked.
		if( data.trim( ).startsWith( "<data" ) )
		{
			Document doc = XMLUtils.parseDoc( data );
			if( doc == null )
				throw new BGException( "Неправильный xml документ!" );
		}

		try
		{
			PreparedStatement ps;
			// An id of zero or below inserts a new row, so the request default -1 creates an item.
			// A positive id updates that row, and changes nothing if no row has that id.
			if( id <= 0 )
			{
				ps = con.prepareStatement( "INSERT INTO news SET dt=?, title=?, txt=?, gr=?" );
			}
			else
			{
				ps = con.prepareStatement( "UPDATE news SET dt=?, title=?, txt=?, gr=? WHERE id=?" );
				ps.setInt( 5, id );
			}

			// Parameters 1 to 4 are shared by both statements; only the UPDATE binds parameter 5.
			ps.setDate( 1, TimeUtils.convertDateToSqlDate( date ) );
			ps.setString( 2, title );
			ps.setString( 3, data );
			ps.setLong( 4, group );
			ps.executeUpdate( );
			ps.close( );

            synchronized( needReload )
            {
                needReload = true;
            }

		}
		catch( SQLException ex )
		{
			ex.printStackTrace();
			// SQL failures reach the caller as a BGException with the same message, and the reload
			// flag is left unchanged.
			throw new BGException( ex.getMessage( ) );
		}
	}//public void updateNews( )

	/**
	 * Each News caches its document, so repeated calls return the same Document objects until a
	 * reload creates new News objects.
	 */
	static public List<Document> getNewsDocumentList( Setup setup, long groups )
	{

        List<News> newsList = getNewsList( setup, groups );
        List<Document> documentList = new ArrayList<Document>( );
		for( int index = 0; index < newsList.size( ); index++ )
            documentList.add( newsList.get( index ).getDocument( ) );
        return documentList;

	}

	static public List<News> getNewsList( Setup setup, long groups )
	{

        // need reload list
        if( needReload )
        {
            // The flag is tested again inside the lock so that only one of several concurrent
            // callers performs the reload. Clearing it before reloading lets a write made during
            // the reload set it again, so that write is picked up on the next call.
            synchronized( needReload )
            {
                if( needReload )
                {
                    needReload = false;
                    // reload list
                    newsReload( setup );
                }
            }
        }

		List<News> newsList = new ArrayList<News>( );
        synchronized( newsDocumentMap )
        {
        // Scans all 64 bits of the mask; for example, groups 5 (binary 101) reads the lists under
        // indices 0 and 2.
        for( int index = 0; index < 64; index++ )
        {

            long group = 1L << index;
            if( ( groups & group ) > 0 )
            {
                List<News> list = newsDocumentMap.get( index );
                if( list != null )
                    for( News news : list )
                        if( !newsList.contains( news ) )
                            newsList.add( news );
            }

        }
        }

        // сортировка
        Collections.sort( newsList );
        // Sorting ascending by date and then reversing gives newest first; items with equal dates
        // come out in the reverse of their merge order.
        Collections.reverse( newsList );
        return newsList;

	}

    /**
     * Uses its own pooled connection rather than an instance one, since it is called from static
     * code. The query runs before the map lock is taken, and the map is rebuilt inside it.
     */
    static private void newsReload( Setup setup )
    {

Connection con = setup.getDBConnectionFromPool( );
try
{

        final String query = "SELECT * FROM news WHERE dt <= now()";
        Statement st = con.createStatement( );
        ResultSet rs = st.executeQuery( query );

synchronized( newsDocumentMap )
{

        // The cache is emptied first; readers wait on the map lock until it is
        // refilled.
        newsDocumentMap.clear( );
        while( rs.next( ) )
        {

            News news = new News( );
            news.setId( rs.getInt( "id" ) );
            news.setGroup( rs.getLong( "gr" ) );
            news.setDate( rs.getDate( "dt" ) );
            news.setTitle( rs.getString( "title" ) );
            news.setText( rs.getString( "txt" ) );

            // Each row is filed under every bit set in its gr value; gr 0 files it nowhere, so
            // getNewsList never returns that item.
            long groups = news.getGroup();
            for( int index = 0; index < 64; index++ )
            {

                long group = 1L << index;
                if( ( groups & group ) > 0 )
                {

                    List<News> newsList = newsDocumentMap.get( index );
                    if( newsList == null )
                    {
                        newsList = new ArrayList<News>( );
                        newsDocumentMap.put( index, newsList );
                    }

                    newsList.add( news );

                }

            }

        }

}
        rs.close( );
        st.close( );

}
catch( Exception ex )
{
	ex.printStackTrace();
	// Setting the flag makes the next getNewsList call retry; until then the map may be empty or
	// only partly filled.
	needReload = true;
}
finally
{
	// Runs on success and failure alike, so the pooled connection is always handed back.
	ServerUtils.closeConnection( con );
}

    }

}//public class NewsManager
