/*
 * Loads and saves entity specifications in entity_spec together with their ordered attribute
 * lists, handing the link table to an EntitySpecAttrDao built on the same connection. Each row
 * read by getFromRS triggers one further query to fill the attribute list, and every save ends by
 * rewriting the links.
 */
package ru.seltevo.oss.kernel.entity.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.directory.api.common.Directory;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.model.AbstractIdDao;
import ru.seltevo.oss.kernel.entity.common.bean.EntitySpec;

public class EntitySpecDao
    extends AbstractIdDao<EntitySpec>
    implements Directory<EntitySpec>
{
    /**
     * Built on this DAO's connection, so link changes go through the same connection as the
     * specification row.
     */
    private EntitySpecAttrDao esam;

    public EntitySpecDao( Connection con )
    {
        super( con, 0, "entity_spec" );
        esam = new EntitySpecAttrDao(con);
    }

    @Override
    protected EntitySpec getFromRS( ResultSet rs )
        throws SQLException, BGException
    {
        EntitySpec result = new EntitySpec();

        result.setId( rs.getInt( "id" ) );
        result.setTitle( rs.getString( "title" ) );
        result.setEntitySpecTypeId( rs.getInt( "entitySpecTypeId" ) );
        result.setComment( rs.getString( "comment" ) );
        result.setHidden( rs.getBoolean( "hidden" ) );
        result.setEntityTitleMacros( rs.getString("entityTitleMacros") );
        
        // One extra query per specification read; the attributes come back in link position order.
        result.setAttributeList( esam.listByEntitySpec(result.getId()) );

        return result;
    }

    @Override
    protected void updateImpl( EntitySpec s )
        throws BGException, SQLException
    {
        PreparedStatement ps;
        if( s.getId() <= 0 )
        {
            ps = con.prepareStatement( "INSERT INTO "+tableName+" (title, entitySpecTypeId, comment, hidden, entityTitleMacros) VALUES (?,?,?,?,?)", Statement.RETURN_GENERATED_KEYS );
        }
        else
        {
            ps = con.prepareStatement( "UPDATE "+tableName+" SET title=?, entitySpecTypeId=?, comment=?, hidden=?, entityTitleMacros=? WHERE id=?" );
            ps.setInt( 6, s.getId() );
        }

        ps.setString( 1, s.getTitle() );
        ps.setInt( 2, s.getEntitySpecTypeId() );
        ps.setString( 3, s.getComment() );
        ps.setBoolean( 4, s.isHidden() );
        ps.setString(5, s.getEntityTitleMacros());

        ps.executeUpdate();

        // New specifications get their generated id here, before the links are written, because
        // the link rows need that id.
        if( s.getId() <= 0 )
        {
            s.setId( ServerUtils.lastInsertId(ps) );
        }

        ps.close();

        // Runs last so the links use the final id; it deletes and re-inserts all links for this
        // specification.
        esam.update(s);
    }

    @Override
    protected int deleteImpl(int id)
        throws BGException, SQLException
    {
        return super.deleteImpl(id);
    }

    @Override
    public List<EntitySpec> list()
        throws BGException
    {
        return super.list(null, null);
    }

    @Override
    public EntitySpec get( String title )
        throws BGException
    {
        return super.get("title=?", title);
    }

    private PreparedStatement getModuleIdsPS = null;

}
