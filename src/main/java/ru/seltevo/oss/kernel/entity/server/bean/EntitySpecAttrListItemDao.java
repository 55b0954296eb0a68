/*
 * Manages the items of one list-type attribute: rows in entity_spec_attr_list that share the
 * entitySpecAttrId given to the constructor. Lookup by title, listing and updates here are all
 * filtered by that id, and new items are inserted under it, so these methods stay within that
 * attribute's items.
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
import ru.seltevo.common.model.IdTitle;

public class EntitySpecAttrListItemDao
    extends AbstractIdDao<IdTitle>
    implements Directory<IdTitle>
{
    /**
     * Owner attribute for every item this instance reads or writes.
     */
    private final int entitySpecAttrId;

    public EntitySpecAttrListItemDao( Connection con, int entitySpecAttrId )
    {
        super( con, 0, "entity_spec_attr_list" );
        this.entitySpecAttrId = entitySpecAttrId;
    }

    @Override
    protected IdTitle getFromRS( ResultSet rs )
        throws SQLException, BGException
    {
        // the directory holds EntitySpecAttrListItem, its modified event takes that class
        IdTitle result = new ru.seltevo.oss.kernel.entity.common.bean.EntitySpecAttrListItem();
        result.setId(rs.getInt("id"));
        result.setTitle(rs.getString("title"));
        return result;
    }

    @Override
    protected void updateImpl( IdTitle b )
        throws BGException, SQLException
    {
        PreparedStatement ps;
        if( b.getId() <= 0 )
        {
            ps = con.prepareStatement( "INSERT INTO "+tableName+" (title, entitySpecAttrId) VALUES (?,?)", Statement.RETURN_GENERATED_KEYS );
        }
        else
        {
            // The UPDATE also matches entitySpecAttrId, so an id belonging to another attribute
            // updates no row.
            ps = con.prepareStatement( "UPDATE "+tableName+" SET title=? WHERE entitySpecAttrId=? AND id=?" );
            ps.setInt( 3, b.getId() );
        }

        ps.setString( 1, b.getTitle() );
        // Parameter 2 is the owning attribute id in both statements: a column value for INSERT and
        // a filter for UPDATE.
        ps.setInt( 2, this.entitySpecAttrId );

        ps.executeUpdate();

        if( b.getId() <= 0 )
        {
            b.setId( ServerUtils.lastInsertId(ps) );
        }

        ps.close();
    }

    @Override
    public IdTitle get( String title )
        throws BGException
    {
        // Titles are matched only within this attribute, so the same title under another attribute
        // is not found.
        return get("entitySpecAttrId=? AND title=?", entitySpecAttrId, title);
    }

    @Override
    public List<IdTitle> list()
        throws BGException
    {
        return list("entitySpecAttrId=?", null, entitySpecAttrId);
    }

}
