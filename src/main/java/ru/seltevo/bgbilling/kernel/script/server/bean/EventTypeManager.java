/*
 * Reads event types from the script_event_type table on a connection given at construction. Types
 * can be selected by event mode, by a comma list of combined module and event ids, or by event id,
 * and each query sorts by mid, then title. Every query maps its rows through loadEventTypeFromRS.
 * filterNewEvents narrows an already loaded list without touching the database.
 */
package ru.seltevo.bgbilling.kernel.script.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.script.common.bean.EventType;
import ru.seltevo.common.Utils;

public class EventTypeManager
{
	private Connection con;
	
	public EventTypeManager( Connection con )
	{
		this.con = con;
	}
	
	public List<EventType> getEventTypeList( int mode )
	{
		List<EventType> result = new ArrayList<EventType>();
		
		try
		{
			StringBuilder query = new StringBuilder(); 
			// The constant true condition lets the optional mode filter be appended as an AND
			// clause without checking whether a WHERE already exists.
			query.append( "SELECT * FROM script_event_type WHERE 1=1" );
			// A mode of -1 or below skips the filter and returns every type. Mode 2, for example,
			// appends ' AND event_mode=2'. Because mode is an int, only digits and a sign can
			// enter the SQL text.
			if ( mode > -1 )
			{
				query.append( " AND event_mode=" ).append( mode );
			}
			query.append( " ORDER BY mid, title" );
			
			PreparedStatement ps = con.prepareStatement( query.toString() );
			ResultSet rs = ps.executeQuery();
			
			while( rs.next() )
			{
				EventType et = new EventType();
				loadEventTypeFromRS( et, rs );
				result.add( et );
			}
			
			rs.close();
			ps.close();
			
		} catch(Exception ex)
		{
			ex.printStackTrace();
		}
		
		return result;
	}
	
	public List<EventType> getEventTypeList( String idFilter )
    {
        List<EventType> result = new ArrayList<EventType>();
        
        // A blank filter such as ' ' returns an empty list without querying. The filter must not
        // be null, because trim is called on it.
        if ( Utils.notEmptyString( idFilter.trim() ) )
        {
            try
            {
                // один параметр запроса на каждый идентификатор "mid_eventId" из списка через запятую
                String[] ids = idFilter.split( ",", -1 );
                // The split uses limit -1, which keeps trailing empty entries: '1_5,2_7,' yields
                // three placeholders '?,?,?', and the last one is bound to an empty string.
                StringBuilder placeholders = new StringBuilder();
                for( int i = 0; i < ids.length; i++ )
                {
                    if( i > 0 )
                        placeholders.append( "," );
                    placeholders.append( "?" );
                }
                
                // Each entry is compared with mid and event_id joined by an underscore, so '1_5'
                // matches the row with mid 1 and event_id 5.
                String query = "SELECT * FROM script_event_type WHERE CONCAT(mid, '_', event_id) IN ( " + placeholders + " ) ORDER BY mid, title";
                
                PreparedStatement ps = con.prepareStatement( query );
                for( int i = 0; i < ids.length; i++ )
                {
                    ps.setString( i + 1, ids[i] );
                }
                ResultSet rs = ps.executeQuery();
                
                while( rs.next() )
                {
                    EventType et = new EventType();
                    loadEventTypeFromRS( et, rs );
                    result.add( et );
                }
                
                rs.close();
                ps.close();
                
            } catch(Exception ex)
            {
                ex.printStackTrace();
            }
        }
        
        return result;
    }
	
	private void loadEventTypeFromRS( EventType result, ResultSet rs )
		throws SQLException
	{
		// Only these four columns are read, and mid is stored in moduleId as a string.
		result.setId( rs.getInt( "id" ) );
		result.setModuleId( rs.getString( "mid" ) );
		result.setEventId( rs.getString( "event_id" ) );
		result.setTitle( rs.getString( "title" ) );
	}

	/**
	 * Возвращает список типов событий с заданным идентификатором события.
	 */
    public List<EventType> getEventTypesByEventId( String eventId ) throws BGException
    {
        List<EventType> result = new ArrayList<EventType>();
        
        try
        {
            String query = "SELECT * FROM script_event_type WHERE event_id=? ORDER BY mid, title";
            
            PreparedStatement ps = con.prepareStatement( query );
            ps.setString( 1, eventId );
            
            ResultSet rs = ps.executeQuery();
            
            while( rs.next() )
            {
                EventType et = new EventType();
                loadEventTypeFromRS( et, rs );
                result.add( et );
            }
            
            rs.close();
            ps.close();
        }
        catch( SQLException ex )
        {
            // SQL errors from this query are wrapped in BGException and passed on to the caller.
            throw new BGException( ex );
        }
        
        return result;
    }

	/**
	 *  оставляет только события из списка с нечисловым идентификатором события
	 */
    public List<EventType> filterNewEvents( List<EventType> in )
    {
        List<EventType> out = new ArrayList<EventType>();
        for( EventType et : in )
        {
            // An event id that does not parse as an int falls back to -1 and is kept, so 'abc'
            // stays while '12' is dropped. An event id of '-1' itself is also kept, because it
            // equals the fallback.
            if( Utils.parseInt( et.getEventId(), -1 ) == -1 )
            {
                out.add( et );
            }
        }
        
        return out;
    }
}
