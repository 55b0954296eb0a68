/*
 * Stores the names of contract parameter groups and serves reads from a cache held in static
 * fields, so every instance on every connection shares it. Get and list take the class lock,
 * rebuild the cache when it is empty or more than five minutes old, and then answer from it. Every
 * write through updateImpl or delete clears the cache afterwards, so the next read reloads it from
 * the table.
 */
package ru.seltevo.bgbilling.kernel.contract.api.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractParameterGroupName;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.model.AbstractIdDao;

public class ContractParameterGroupNameDao extends AbstractIdDao<ContractParameterGroupName>
{
    /**
     * Cache shared across all instances and connections through static fields, guarded by
     * the class lock.
     */
    private static long time = 0;
    private static List<ContractParameterGroupName> list = null;
    private static Map<Integer, ContractParameterGroupName> map = null;

    public ContractParameterGroupNameDao( Connection con )
    {
        super( con, 0, "contract_parameter_group_name" );
    }

    /**
     * Must be called while holding the class lock, as get and list do, because it replaces the
     * shared fields one after another.
     */
    private void init() throws BGException
    {
        // The age limit is 1000 * 60 * 5 = 300000 ms. A cache loaded at time t still serves at t +
        // 299 s and is reloaded at t + 301 s; exactly 300000 ms does not trigger a reload because
        // the test is strictly greater.
        if( list == null || map == null || System.currentTimeMillis() - time > 1000L * 60 * 5 )
        {
            map = new HashMap<Integer, ContractParameterGroupName>();
            list = super.list( null, "title" );
            for( ContractParameterGroupName pg : list )
            {
                map.put( pg.getId(), pg );
            }
            time = System.currentTimeMillis();
        }
    }

    /**
     * Setting list or map to null alone would already force a reload; zeroing time as well keeps
     * all three fields consistent.
     */
    public void reset()
    {
        synchronized( ContractParameterGroupNameDao.class )
        {
            time = 0;
            list = null;
            map = null;
        }
    }

    @Override
    protected ContractParameterGroupName getFromRS( ResultSet rs ) throws SQLException, BGException
    {
        ContractParameterGroupName pg = new ContractParameterGroupName();
        // Columns are read by position, so the base class select must return id first and title
        // second.
        pg.setId( rs.getInt( 1 ) );
        pg.setTitle( rs.getString( 2 ) );
        return pg;
    }

    @Override
    protected void updateImpl( ContractParameterGroupName pg ) throws BGException, SQLException
    {
        if( pg == null )
        {
            throw new BGIllegalArgumentException();
        }
        // An id below 1 means the group has not been stored yet. The insert lets the database
        // assign the id, and lastInsertId then copies it back into the bean.
        if( pg.getId() < 1 )
        {
            String query = new StringBuilder( "INSERT INTO " ).append( tableName ).append( " SET title=?" ).toString();
            PreparedStatement ps = con.prepareStatement( query );
            ps.setString( 1, pg.getTitle() );
            ps.executeUpdate();
            ps.close();

            pg.setId( ServerUtils.lastInsertId( con ) );
        }
        else
        {
            String query = new StringBuilder( "UPDATE " ).append( tableName ).append( " SET title=? WHERE id=?" ).toString();
            PreparedStatement ps = con.prepareStatement( query );
            ps.setString( 1, pg.getTitle() );
            ps.setInt( 2, pg.getId() );
            ps.executeUpdate();
            ps.close();
        }

        // The cache is cleared only after the statement succeeds; an SQLException skips the reset.
        reset();
    }

    @Override
    public ContractParameterGroupName get( int id ) throws BGException
    {
        synchronized( ContractParameterGroupNameDao.class )
        {
            init();
            // An id with no row returns null from the map.
            return map.get( id );
        }
    }

    public List<ContractParameterGroupName> list() throws BGException
    {
        synchronized( ContractParameterGroupNameDao.class )
        {
            init();
            // The cached list object itself is returned, so every caller shares the same instance
            // until the cache is rebuilt.
            return list;
        }
    }

    @Override
    public int delete( int id ) throws BGException
    {
        int result = super.delete( id );

        // The cache is cleared even when no row was deleted.
        reset();

        return result;
    }
}
