/*
 * Reads and writes tariff groups: the group rows live in tariff_group, and each group's dated
 * tariff list lives in tariff_group_tariff, joined to tariff_plan for tariff titles. Every group
 * read maps a row through getTariffPlanGroupFromRS and then runs one more query per group in
 * loadGroupTariffList, except getTariffGroupMask, which skips the list. Saving writes the group
 * row first, so a new group has its generated id, and then replaces its whole tariff list. All
 * calls share the one connection passed to the constructor.
 */
package ru.seltevo.bgbilling.kernel.tariff.server.bean;

import seltevo.billing.common.TimeUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffGroupTariff;
import ru.seltevo.bgbilling.server.util.ServerUtils;

/**
 * Every method except updateTariffGroup and updateGroupTariffList, which rethrow failures as
 * unchecked exceptions, swallows exceptions, printing the stack trace and returning the partial result, an
 * empty collection or null, so callers cannot tell a failure from an empty table. Statements and
 * result sets are closed only on the success path, and the connection is neither closed nor
 * committed here.
 */
public class TariffGroupManager
{
    /**
     * Every query in this class runs on this one connection. Whether a multi-statement call, such
     * as save or delete, is atomic depends on the transaction mode the caller sets.
     */
    private Connection con;
    
    public TariffGroupManager( Connection con )
    {
        this.con = con;
    }
    
    /**
     * Returns groups sorted by title, each with its tariff list loaded. N groups cost N+1 queries,
     * because each row triggers its own list query.
     */
    public List<TariffGroup> getTariffGroupList()
    {
        List<TariffGroup> result = new ArrayList<TariffGroup>();
        try
        {
            String query = "SELECT * FROM tariff_group ORDER BY title";
            PreparedStatement ps = con.prepareStatement( query );
            ResultSet rs = ps.executeQuery();
            while( rs.next() )
            {
                TariffGroup tpg = getTariffPlanGroupFromRS( rs );
                loadGroupTariffList( tpg );
                result.add( tpg );
            }
            rs.close();
            ps.close();
            return result;
        }
        catch( Exception ex )
        {
            ex.printStackTrace();
        }
        return result;
    }
    
    /**
     * Same rows as getTariffGroupList, but unordered and keyed by group id, with tariff lists
     * loaded.
     */
    public Map<Integer, TariffGroup> getTariffGroupMap()
    {
        Map<Integer, TariffGroup> result = new HashMap<Integer, TariffGroup>();
        try
        {
            String query = "SELECT * FROM tariff_group";
            PreparedStatement ps = con.prepareStatement( query );
            ResultSet rs = ps.executeQuery();
            while( rs.next() )
            {
                TariffGroup tpg = getTariffPlanGroupFromRS( rs );
                loadGroupTariffList( tpg );
                result.put( tpg.getId(), tpg );
            }
            rs.close();
            ps.close();
            return result;
        }
        catch( Exception ex )
        {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * ids is a comma-separated text of group ids; groups not found in the table are simply absent
     * from the map.
     */
    public Map<Integer, TariffGroup> getTariffGroupMap( String ids )
    {
        Map<Integer, TariffGroup> result = new HashMap<Integer, TariffGroup>();
        try
        {
            // only numeric ids go into the query
            StringBuilder idList = new StringBuilder();
            // String.valueOf turns a null ids into the text "null", which fails parseInt below, so
            // the call ends in the catch with an empty map.
            for( String part : String.valueOf( ids ).split( "," ) )
            {
                part = part.trim();
                if( part.length() > 0 )
                {
                    if( idList.length() > 0 )
                    {
                        idList.append( ',' );
                    }
                    // Example: " 5, ,12" splits into " 5", " ", "12"; the blank part is skipped,
                    // giving "5,12". Any non-numeric part throws, and then no group is returned at
                    // all.
                    idList.append( Integer.parseInt( part ) );
                }
            }
            // The IN list is built by concatenation, but it holds only digits, signs and commas
            // produced by parseInt.
            String query = new StringBuilder( "SELECT * FROM tariff_group WHERE id IN (" ).append(
                    idList ).append( ")" ).toString();
            PreparedStatement ps = con.prepareStatement( query );
            ResultSet rs = ps.executeQuery();
            while( rs.next() )
            {
                TariffGroup tpg = getTariffPlanGroupFromRS( rs );
                loadGroupTariffList( tpg );
                result.put( tpg.getId(), tpg );
            }
            rs.close();
            ps.close();
            return result;
        }
        catch( Exception ex )
        {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * Returns null when no row has this id; otherwise it returns the group with its tariff list.
     */
    public TariffGroup getTariffGroupById( int id )
    {
        TariffGroup result = null;
        try
        {
            String query = "SELECT * FROM tariff_group WHERE id=?";
            PreparedStatement ps = con.prepareStatement( query );
            ps.setInt( 1, id );
            ResultSet rs = ps.executeQuery();
            if( rs.next() )
            {
                result = getTariffPlanGroupFromRS( rs );
                loadGroupTariffList( result );
            }
            rs.close();
            ps.close();
        }
        catch( Exception ex )
        {
            ex.printStackTrace();
        }
        return result;
    }
    
    /**
     * Kept only as an alias that delegates to getTariffGroupById.
     */
    @Deprecated
    public TariffGroup getTariffGroupByID( int id )
    {
        return getTariffGroupById( id );
    }
    
    /**
     * Inserts when the id is zero or negative, otherwise updates the row with that id. In both
     * cases it then rewrites the group's tariff list. A new group gets its generated id written
     * back into value.
     */
    public void updateTariffGroup( TariffGroup value )
    {
        try
        {
            String query = null;
            PreparedStatement ps = null;
            if( value.getId() <= 0 )
            {
                query = "INSERT INTO tariff_group ( title, tm, df, pos ) VALUES (?, ?, ?, ?)";
                // RETURN_GENERATED_KEYS lets the new row's id be read from this statement after
                // executeUpdate.
                ps = con.prepareStatement( query, Statement.RETURN_GENERATED_KEYS );
            }
            else
            {
                query = "UPDATE tariff_group SET title=?, tm=?, df=?, pos=? WHERE id=?";
                ps = con.prepareStatement( query );
                // JDBC parameters are bound by index, so setting parameter 5 before 1 to 4 is
                // fine.
                ps.setInt( 5, value.getId() );
            }
            ps.setString( 1, value.getTitle() );
            ps.setInt( 2, value.getTransferMode() );
            ps.setInt( 3, value.getDaysForward() );
            ps.setInt( 4, value.getPos() );
            ps.executeUpdate();
            // The id has not been set yet, so this test still picks out the insert case.
            if( value.getId() <= 0 )
            {
                value.setId( ServerUtils.lastInsertId( ps ) );
            }
            ps.close();
            // Must run after setId, because the list rows use the group id as tgid.
            updateGroupTariffList( value );
        }
        catch( Exception ex )
        {
            ex.printStackTrace();
            // Unlike the readers, a save failure reaches the caller, possibly after the group row
            // was already written.
            throw ex instanceof RuntimeException ? (RuntimeException)ex : new RuntimeException( ex );
        }
    }
    
    public void deleteTariffGroup( int id )
    {
        try
        {
            String query = "DELETE FROM tariff_group WHERE id=?";
            PreparedStatement ps = con.prepareStatement( query );
            ps.setInt( 1, id );
            ps.executeUpdate();
            ps.close();
            
            // The group row is deleted first, then its tariff links.
            deleteGroupTariffList( id );
        }
        catch( Exception ex )
        {
            ex.printStackTrace();
        }
    }

    /**
     * Groups keyed by id without their tariff lists, so each planList stays empty; this needs only
     * one query.
     */
    public Map<Integer, TariffGroup> getTariffGroupMask()
    {
        Map<Integer, TariffGroup> result = new HashMap<Integer, TariffGroup>();
        try
        {
            String query = "SELECT * FROM tariff_group";
            PreparedStatement ps = con.prepareStatement( query );
            ResultSet rs = ps.executeQuery();
            while( rs.next() )
            {
                TariffGroup group = getTariffPlanGroupFromRS( rs );
                result.put( new Integer( group.getId() ), group );
            }
            rs.close();
            ps.close();
            return result;
        }
        catch( Exception ex )
        {
            ex.printStackTrace();
        }
        return result;
    }

    
    /**
     * Maps the columns tm to transferMode and df to daysForward. JDBC getInt gives 0 for SQL NULL,
     * and a NULL title replaces the bean's "" default with null.
     */
    private TariffGroup getTariffPlanGroupFromRS( ResultSet rs ) throws SQLException
    {
        TariffGroup tpg = new TariffGroup();
        tpg.setId( rs.getInt( "id" ) );
        tpg.setTitle( rs.getString( "title" ) );
        tpg.setTransferMode( rs.getInt( "tm" ) );
        tpg.setDaysForward( rs.getInt( "df" ) );
        tpg.setPos( rs.getInt( "pos") );
        return tpg;
    }
    
    /**
     * Appends to the group's existing planList without clearing it, so callers pass freshly built
     * groups. A failure here is swallowed, and the group is still used with whatever rows were
     * added.
     */
    private void loadGroupTariffList( TariffGroup group )
    {
        try
        {
            // LEFT JOIN keeps link rows whose tariff_plan row is missing; those entries get a null
            // title.
            String query = "SELECT " + 
            		"`group`.tpid, tariff.title, `group`.date1, `group`.date2 " + 
            		"FROM tariff_group_tariff as `group` " + 
            		"LEFT JOIN tariff_plan as `tariff` ON tariff.id=`group`.tpid " + 
            		"WHERE `group`.tgid=?";
            PreparedStatement ps = con.prepareStatement( query );
            ps.setInt( 1, group.getId() );
            ResultSet rs = ps.executeQuery();
            while( rs.next() )
            {
            	int tariffId = rs.getInt( 1 );
            	String tariffTitle = rs.getString( 2 );
            	// getDate returns java.sql.Date, a subclass of java.util.Date, so it fits
            	// addPlanList directly.
            	Date date1 = rs.getDate( 3 );
            	Date date2 = rs.getDate( 4 );
            	group.addPlanList( tariffId, tariffTitle, date1, date2 );
            }
            rs.close();
            ps.close();
        }
        catch( Exception ex )
        {
            ex.printStackTrace();
        }
    }
    
    /**
     * Replaces the stored list: all rows for the group are deleted, then one row is inserted per
     * planList entry. An empty planList leaves the group with no tariffs. Only the tariff id and
     * the dates are stored; the tariff title is not.
     */
    private void updateGroupTariffList( TariffGroup group )
    {
        try
        {
            String query = "DELETE FROM tariff_group_tariff WHERE tgid=?";
            PreparedStatement ps = con.prepareStatement( query );
            ps.setInt( 1, group.getId() );
            ps.executeUpdate();
            ps.close();
            
            query = "INSERT INTO tariff_group_tariff (tgid, tpid, date1, date2) VALUES (?, ?, ?, ?)";
            ps = con.prepareStatement( query );
            // Set once outside the loop; a JDBC parameter keeps its value across executions until
            // it is changed, so each row sets only parameters 2 to 4.
            ps.setInt( 1, group.getId() );
            for( TariffGroupTariff plan: group.getPlanList() )
            {
                ps.setInt( 2, plan.getId() );
                ps.setDate( 3, TimeUtils.convertDateToSqlDate( plan.getDate1() ) );
                ps.setDate( 4, TimeUtils.convertDateToSqlDate( plan.getDate2() ) );
                ps.executeUpdate();
            }
            ps.close();
        }
        catch( Exception ex )
        {
            ex.printStackTrace();
            throw ex instanceof RuntimeException ? (RuntimeException)ex : new RuntimeException( ex );
        }
    }

    /**
     * Removes every tariff link of the group; it is called only from deleteTariffGroup.
     */
    private void deleteGroupTariffList( int tariffGroupId )
    {
        try
        {
            String query = "DELETE FROM tariff_group_tariff WHERE tgid=?";
            PreparedStatement ps = con.prepareStatement( query );
            ps.setInt( 1, tariffGroupId );
            ps.executeUpdate();
            ps.close();
        }
        catch( Exception ex )
        {
            ex.printStackTrace();
        }
    }
}
