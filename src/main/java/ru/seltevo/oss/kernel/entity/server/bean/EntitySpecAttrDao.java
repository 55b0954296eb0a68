/*
 * Manages attribute definitions in entity_spec_attr and the ordered links between entity
 * specifications and those attributes in entity_spec_attr_link. The inherited AbstractIdDao
 * machinery turns rows into EntitySpecAttr through getFromRS and routes saves to updateImpl, which
 * inserts when the id is zero or negative and updates otherwise. Lookups go by title, by type,
 * grouped by type, or per specification in link order. update(EntitySpec) rewrites a
 * specification's whole link set.
 */
package ru.seltevo.oss.kernel.entity.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.kernel.directory.api.common.Directory;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.AbstractIdDao;
import ru.seltevo.common.model.Id;
import ru.seltevo.oss.kernel.entity.common.bean.EntitySpec;
import ru.seltevo.oss.kernel.entity.common.bean.EntitySpecAttr;

/**
 * работа с атрибутами.
 */
public class EntitySpecAttrDao
    extends AbstractIdDao<EntitySpecAttr>
    implements Directory
{
    public EntitySpecAttrDao( Connection con )
    {
        super( con, 0, "entity_spec_attr" );
    }

    @Override
    protected EntitySpecAttr getFromRS( ResultSet rs )
        throws SQLException
    {
        EntitySpecAttr result = new EntitySpecAttr();

        result.setId( rs.getInt( "id" ) );
        result.setTitle( rs.getString( "title" ) );
        result.setType( rs.getInt( "type" ) );
        result.setComment( rs.getString( "comment" ) );

        return result;
    }

    @Override
    protected void updateImpl( EntitySpecAttr s )
        throws BGException, SQLException
    {
        // A title that Utils.isBlankString reports blank is rejected before any statement is
        // prepared.
        if( Utils.isBlankString( s.getTitle() ) )
            throw new BGIllegalArgumentException();

        PreparedStatement ps;
        if( s.getId() <= 0 )
        {
            ps = con.prepareStatement( "INSERT INTO "+tableName+" (title, comment, type) VALUES (?,?,?)", Statement.RETURN_GENERATED_KEYS );
            // Type is written only on insert; the UPDATE leaves it as it is, so an attribute's
            // type stays fixed once created.
            ps.setInt( 3, s.getType() );
        }
        else
        {
            ps = con.prepareStatement( "UPDATE "+tableName+" SET title=?, comment=? WHERE id=?" );
            ps.setInt( 3, s.getId() );
        }

        ps.setString( 1, s.getTitle() );
        ps.setString( 2, s.getComment() );

        ps.executeUpdate();

        // The id is read back only for new rows, from the key generated by the INSERT.
        if( s.getId() <= 0 )
        {
            s.setId( ServerUtils.lastInsertId(ps) );
        }

        ps.close();
    }

    @Override
    public List<EntitySpecAttr> list()
        throws BGException
    {
        return super.list(null, null);
    }

    /**
     * Groups every attribute by its type code, for example types 1, 2, 1 give {1: [first, third],
     * 2: [second]}; each list keeps the order of list().
     */
    public Map<Integer,List<EntitySpecAttr>> map()
        throws BGException
    {
        Map<Integer,List<EntitySpecAttr>> result = new HashMap<Integer,List<EntitySpecAttr>>();
        for( EntitySpecAttr sa : list() )
        {
            List<EntitySpecAttr> list = result.get( sa.getType() );
            if( list == null )
                result.put( sa.getType(), list = new ArrayList<EntitySpecAttr>() );

            list.add( sa );
        }

        return result;
    }

    public List<EntitySpecAttr> listByType( int type )
        throws BGException
    {
        return super.list("type=?", null, type);
    }

    public List<EntitySpecAttr> listByEntitySpec( int id )
        throws BGException
    {
        try
        {
            // Rows follow link.pos, so attributes come back in the order update(EntitySpec) saved
            // them; with a LEFT JOIN a link whose attribute row is gone still yields a row with
            // null attribute columns.
            PreparedStatement ps = con.prepareStatement(
                "SELECT attr.* FROM entity_spec_attr_link as link "
                +(" LEFT JOIN "+tableName+" as attr ON link.entitySpecAttrId=attr.id")
                +" WHERE link.entitySpecId=? ORDER BY link.pos" );
            ps.setInt( 1, id );
            try
            {
                ResultSet rs = ps.executeQuery();

                return getListFromRS( rs );
            }
            finally
            {
                ps.close();
            }
        }
        catch( SQLException e )
        {
            // If processException returns instead of throwing, the caller gets an empty list.
            processException(e);
            return Collections.emptyList();
        }
    }

    void update( EntitySpec s )
        throws BGException
    {
        try
        {
            PreparedStatement ps;
            // All existing links for the specification are removed first, so the saved set matches
            // the given list exactly; a null list leaves the specification with no links.
            ps = con.prepareStatement( "DELETE FROM entity_spec_attr_link WHERE entitySpecId=?");
            ps.setInt(1, s.getId());
            ps.executeUpdate();
            ps.close();

            String q = "INSERT INTO entity_spec_attr_link (entitySpecId, entitySpecAttrId, pos) VALUES (?, ?, ?)";
            ps = con.prepareStatement(q);

            int pos = 0;

            if(s.getAttributeList() != null)
            {
                for(EntitySpecAttr a : s.getAttributeList())
                {
                    ps.setInt(1, s.getId());
                    ps.setInt(2, a.getId());
                    // Positions count from 0 in list order, e.g. attributes with ids 7 then 3
                    // become rows (spec, 7, 0) and (spec, 3, 1).
                    ps.setInt(3, pos++);
                    ps.addBatch();
                }
            }

            ps.executeBatch();
            ps.close();
        }
        catch( SQLException e )
        {
            processException(e);
        }
    }

    @Override
    public EntitySpecAttr get(String title) throws BGException {
        return get("title=?", title);
    }

    @Override
    public void update(Id o) throws BGException {
        // Only EntitySpecAttr objects pass this cast; any other Id type raises ClassCastException.
        update((EntitySpecAttr)o);
    }

}
