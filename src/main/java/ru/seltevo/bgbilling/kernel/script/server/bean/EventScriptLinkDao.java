/*
 * Stores links between event keys and scripts in the event_script_link table on top of
 * AbstractIdDao. getFromRS turns a row into an EventScriptLink, and updateImpl writes one back,
 * inserting or updating by id.
 */
package ru.seltevo.bgbilling.kernel.script.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.script.common.bean.EventScriptLink;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.model.AbstractIdDao;

public class EventScriptLinkDao
	extends AbstractIdDao<EventScriptLink>
{
	public EventScriptLinkDao( Connection con )
	{
		super( con, 0, "event_script_link" );
	}

	@Override
	protected EventScriptLink getFromRS( ResultSet rs )
		throws SQLException, BGException
	{
		EventScriptLink link = new EventScriptLink();
		link.setClassName( rs.getString( "class_name" ) );
		link.setEventKey( rs.getString( "event_key" ) );
		link.setId( rs.getInt( "id" ) );
		link.setScriptId( rs.getInt( "script_id" ) );
		link.setTitle( rs.getString( "title" ) );
		
		return link;
	}

	@Override
	protected void updateImpl( EventScriptLink b )
		throws BGException, SQLException
	{
		PreparedStatement ps = null;
        // An id of 0 or below means a new link, and the INSERT asks for generated keys so the new
        // id can be read back after execution.
        if( b.getId() <= 0 )
        {
            String query = "INSERT INTO event_script_link(class_name, event_key, script_id, title) VALUES(?,?,?,?)";
            ps = con.prepareStatement( query, Statement.RETURN_GENERATED_KEYS );
        }
        else
        {
            String query = "UPDATE event_script_link SET class_name=?, event_key=?, script_id=?, title=? WHERE id=?";
            ps = con.prepareStatement( query );
            // The id is bound before the four shared values. JDBC parameters are set by index, so
            // the order of the set calls does not matter.
            ps.setInt( 5, b.getId() );
        }

        ps.setString( 1, b.getClassName() );
        ps.setString( 2, b.getEventKey() );
        ps.setInt( 3, b.getScriptId() );
        ps.setString( 4, b.getTitle() );
        
		ps.executeUpdate();
        
        if( b.getId() <= 0 )
        {
            // The generated key is written into the bean, so after an insert the caller's object
            // holds its database id.
            b.setId( ServerUtils.lastInsertId( ps ) );
        }
		
        ps.close();
	}
	
	public List<EventScriptLink> getScriptLinkListByScript(int scriptId)
		throws BGException
	{
		// Links belonging to one script, sorted by title.
		return list( "script_id=?", "title", scriptId );
	}
	
	public List<EventScriptLink> getScriptLinkList()
		throws BGException
	{
		return list( "", "title" );
	}
}
