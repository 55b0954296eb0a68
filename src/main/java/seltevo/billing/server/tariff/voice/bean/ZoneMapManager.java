/*
 * Keeps a module's list of zone maps, where each row is a database-generated id and a title, in
 * the table that TableManager.getTable names for "zone_map_". Maps are inserted or renamed through
 * updateMap, deleted by id, and read either singly or as a list sorted by title, each through a
 * fresh prepared statement. Changes call ServerUtils.changeLastModificationTime with the same key
 * that ZoneMapItemManager uses, and exceptions are printed rather than thrown.
 */
package seltevo.billing.server.tariff.voice.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.server.util.ServerUtils;

public class ZoneMapManager
{
    private Connection con;
    private int mid;
    private String tableName;

    public ZoneMapManager( Connection con, int mid)
    {
        this.con = con; 
        this.mid = mid; 
        this.tableName = TableManager.getTable(con, mid, "zone_map_");
    }

    public String getTableName()
    {
        return tableName;
    }

    public void deleteMap( int id)
    {
        try
        {
            String query = "DELETE FROM " + tableName + " WHERE id=?";
            PreparedStatement ps = con.prepareStatement( query);
            ps.setInt( 1, id);

            ps.executeUpdate();
            ps.close();
            
		ServerUtils.changeLastModificationTime(con, "zone_map_" + mid);
        }
        catch( Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * An id of zero or less means a new map and runs an INSERT; otherwise the title of the
     * existing row is updated. For the update the second parameter is map.getId().
     */
    public void updateMap( ZoneMap map)
    {
        try
        {
            String query = null;
            PreparedStatement ps = null;

            if( map.getId() <= 0)
            {
                // The id column is left for the database to generate.
                query = "INSERT INTO " + tableName + " (title) VALUES (?)";
            }
            else
            {
                query = "UPDATE " + tableName + " SET title=? WHERE id=?";
            }
            
            ps = con.prepareStatement( query);
            ps.setString( 1, map.getTitle());
            // Only the UPDATE has a second placeholder, so the id is bound just in that branch;
            // binding it on the one-placeholder INSERT would fail. The generated id of an INSERT
            // is not read back into map.
            if( map.getId() > 0)
                ps.setInt( 2, map.getId());
            
            ps.executeUpdate();
            ps.close();

            ServerUtils.changeLastModificationTime(con, "zone_map_" + mid);
        }
        catch( Exception e)
        {
            e.printStackTrace();
        }
    }

    public List<ZoneMap> getZoneMapList()
    {
        List<ZoneMap> result = new ArrayList<ZoneMap>();
        
        try
        {
            // Sorted by title; a failure partway keeps the maps read before it.
            String query = "SELECT * FROM " + tableName + " ORDER BY title";
            PreparedStatement ps = con.prepareStatement( query);
            
            ResultSet rs = ps.executeQuery();
            while( rs.next())
                result.add( getZoneMapFromRS( rs));

            rs.close();
            ps.close();
        }
        catch( Exception e)
        {
            e.printStackTrace();
        }
        
        return result;
    }
    
    public ZoneMap getZoneMap( int id)
    {
        ZoneMap result = null;
        
        try
        {
            // id is the primary key, so at most one row matches; null comes back when none does or
            // when the query fails.
            String query = "SELECT * FROM " + tableName + " WHERE id=?";
            PreparedStatement ps = con.prepareStatement( query);
            ps.setInt( 1, id);
            
            ResultSet rs = ps.executeQuery();
            if( rs.next())
                result = getZoneMapFromRS( rs);
            
            rs.close();
            ps.close();
        }
        catch( Exception e)
        {
            e.printStackTrace();
        }
        
        return result;
    }

    private ZoneMap getZoneMapFromRS( ResultSet rs) throws SQLException
    {
        ZoneMap map = new ZoneMap();

        map.setId( rs.getInt( "id"));
        map.setTitle( rs.getString( "title"));
        
        return map;
    }
}
