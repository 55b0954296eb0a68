/*
 * Directory of contract object types stored in object_type, with each type's module ids kept as
 * rows of object_type_module. Reading a type runs a second query for its module ids through a
 * statement cached in getModuleIdsPS, which recycle closes; saving writes the type row and then
 * rewrites its link rows; deleting removes the row through the base class and then its links.
 */
package ru.seltevo.bgbilling.kernel.contract.object.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ContractObjectType;
import ru.seltevo.bgbilling.kernel.directory.api.common.Directory;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.model.AbstractIdDao;

public class ContractObjectTypeDao
    extends AbstractIdDao<ContractObjectType>
    implements Directory<ContractObjectType>
{
    public ContractObjectTypeDao(Connection con)
    {
        super(con, 0, "object_type");
    }

    /**
     * Prepared on the first getFromRS and reused for every later row on this connection; recycle
     * closes it and resets it to null so the next read prepares it again.
     */
    private PreparedStatement getModuleIdsPS = null;

    @Override
    protected ContractObjectType getFromRS( ResultSet rs )
        throws SQLException, BGException
    {
        ContractObjectType result = new ContractObjectType();

        result.setId( rs.getInt( "id" ) );
        result.setTitle( rs.getString( "title" ) );
        result.setEntityTitleMacros( rs.getString( "name_macros" ) );
        result.setComment( rs.getString( "comment" ) );
        result.setHidden( rs.getBoolean( "ishidden" ) );

        // Each type row loaded triggers one extra query here, so listing N types runs N+1 queries.
        PreparedStatement ps = getModuleIdsPS;
        if( ps == null )
            ps = getModuleIdsPS = con.prepareStatement( "SELECT mid FROM object_type_module WHERE type_id=?" );
        ps.setInt( 1, result.getId() );
        ResultSet getModuleIdsRS = ps.executeQuery();

        // A HashSet drops duplicate mid values, and a type with no link rows gets an empty set
        // rather than null.
        Set<Integer> moduleIds = new HashSet<>();
        while( getModuleIdsRS.next() )
            moduleIds.add( getModuleIdsRS.getInt( 1 ) );

        result.setModuleIds( moduleIds );

        return result;
    }

    @Override
    protected void updateImpl( ContractObjectType b )
        throws BGException,
            SQLException
    {
        String query = null;
        PreparedStatement ps = null;
        // Same insert-or-update split as for params: an id of zero or less means a new row whose
        // generated key is read back below.
        if( b.getId() <= 0 )
        {
            query = "INSERT INTO " + tableName + " (title, name_macros, comment, ishidden) VALUES (?, ?, ?, ?)";
            ps = con.prepareStatement( query, Statement.RETURN_GENERATED_KEYS );
        }
        else
        {
            query = "UPDATE " + tableName + " SET title=?, name_macros=?, comment=?, ishidden=? WHERE id=?";
            ps = con.prepareStatement( query );
            ps.setInt( 5, b.getId() );
        }
        ps.setString( 1, b.getTitle() );
        ps.setString( 2, b.getEntityTitleMacros() );
        ps.setString( 3, b.getComment() );
        ps.setBoolean( 4, b.isHidden() );

        ps.executeUpdate();

        // The id must be set before the link rows are rewritten, because both statements below
        // bind it as type_id.
        if( b.getId() <= 0 )
            b.setId( ServerUtils.lastInsertId( ps ) );
        ps.close();

        // Links are replaced wholesale: all rows for this type are deleted, then one row is
        // inserted per module id, so a type saved with modules {1, 3} ends with exactly those two
        // rows.
        ps = con.prepareStatement( "DELETE FROM object_type_module WHERE type_id=?" );
        ps.setInt( 1, b.getId() );
        ps.executeUpdate();
        ps.close();

        // One statement is prepared with type_id bound once; only the mid placeholder changes on
        // each pass of the loop.
        ps = con.prepareStatement( "INSERT INTO object_type_module (type_id, mid) VALUES (?,?)" );
        ps.setInt( 1, b.getId() );
        for( Integer moduleId : b.getModuleIds() )
        {
            ps.setInt( 2, moduleId );
            ps.executeUpdate();
        }
        ps.close();
    }

    @Override
    protected int deleteImpl( int id )
        throws BGException,
            SQLException
    {
        // The base delete runs first and its result is what the caller gets; the link rows are
        // removed afterwards.
        int result = super.deleteImpl( id );

        PreparedStatement ps = con.prepareStatement( "DELETE FROM object_type_module WHERE type_id=?" );
        ps.setInt( 1, id );
        ps.executeUpdate();
        ps.close();

        return result;
    }

    @Override
    public void recycle()
        throws BGException
    {
        // Base resources are released first, then the cached module statement; an SQLException
        // while closing it is wrapped in BGException.
        super.recycle();

        try
        {
            if( getModuleIdsPS != null )
            {
                getModuleIdsPS.close();
                getModuleIdsPS = null;
            }
        }
        catch(SQLException ex)
        {
            throw new BGException(ex);
        }
    }

    @Override
    public ContractObjectType get(String title)
        throws BGException
    {
        // Looks a type up by exact title through the base class's where-clause query.
        return super.get("title=?", title);
    }

    @Override
    public List<ContractObjectType> list()
        throws BGException
    {
        // No where clause and no order column are given to the base list; each returned type still
        // runs its own module query.
        return super.list(null, null);
    }

}
