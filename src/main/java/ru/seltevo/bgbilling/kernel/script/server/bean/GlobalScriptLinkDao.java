/*
 * Maps the global_script_link table to GlobalScriptLink beans through AbstractIdDao. It reads id,
 * title and class name, and writes title and class name back by insert or update.
 */
package ru.seltevo.bgbilling.kernel.script.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.script.common.bean.GlobalScriptLink;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.model.AbstractIdDao;

public class GlobalScriptLinkDao
    extends AbstractIdDao<GlobalScriptLink>
{
    public GlobalScriptLinkDao( Connection con )
    {
        super( con, 0, "global_script_link" );
    }
    
    @Override
    protected GlobalScriptLink getFromRS( ResultSet rs )
        throws SQLException, BGException
    {
        GlobalScriptLink link = new GlobalScriptLink();
        link.setId( rs.getInt("id" ) );
        link.setTitle( rs.getString( "title" ) );
        link.setClassName( rs.getString( "class_name" ) );
        
        return link;
    }
    
    @Override
    protected void updateImpl( GlobalScriptLink b )
        throws BGException, SQLException
    {
        PreparedStatement ps = null;
        // An id of 0 or below selects the INSERT with generated keys. A positive id updates that
        // row, with the id bound as the third parameter.
        if( b.getId() <= 0 )
        {
            // The table name comes from the tableName field given to super in the constructor, so
            // both statements follow that name.
            String query = new StringBuilder( "INSERT INTO " ).append( tableName ).append( "(title, class_name) VALUES(?,?)" ).toString();
            ps = con.prepareStatement( query, Statement.RETURN_GENERATED_KEYS );
        }
        else
        {
            String query = new StringBuilder( "UPDATE " ).append( tableName ).append( " SET title=?, class_name=? WHERE id=?" ).toString();
            ps = con.prepareStatement( query);
            ps.setInt( 3, b.getId() );
        }
        
        ps.setString( 1, b.getTitle() );
        ps.setString( 2, b.getClassName() );
        
        ps.executeUpdate();
            
        if( b.getId() <= 0 )
        {
            // The generated key is stored in the bean, so the caller sees the new id after an
            // insert.
            b.setId( ServerUtils.lastInsertId( ps ) );
        }
    }

    public List<GlobalScriptLink> getList() throws BGException
    {
       // All links, passed an empty condition and sorted by title.
       return list("", "title");
    }
}
