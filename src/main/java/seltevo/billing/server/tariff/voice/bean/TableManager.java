/*
 * Maps a module id to the table prefix used by the voice tariff zone tables, and creates or drops
 * that module's four zone tables. The prefix comes from the module's name in ModuleCache: "phone_"
 * for phone, "voiceip_" for voiceip, and empty otherwise. It is cached per id in a static map that
 * all instances and threads share. getTable builds full table names for the zone managers, while
 * an instance fixes its prefix at construction and reuses it for the DDL.
 */
package seltevo.billing.server.tariff.voice.bean;

import java.sql.Connection;
import java.sql.Statement;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;
import ru.seltevo.bgbilling.kernel.module.server.ModuleCache;
import ru.seltevo.bgbilling.server.util.ServerUtils;

public class TableManager
{
    private Connection con;
    private int mid;
    private String prefix;
    
    /**
     * Once an entry is stored it is never removed or replaced; the capacity of 8 only sizes the
     * map.
     */
    private final static Map<Integer, String> prefixMap = new ConcurrentHashMap<Integer, String>( 8);
    
    public static final String getPrefix( Connection con, int mid)
    {
        // A cached prefix, including the empty one, skips the module lookup.
        String result = prefixMap.get( mid);
        
        if( result == null)
        {
            BGModule module = ModuleCache.getInstance().getModule( mid);
            if( module != null)
            {
                if( module.getName().equals( "phone"))
                    result = "phone_";
                else if( module.getName().equals( "voiceip"))
                    result = "voiceip_";
                else
                    result = "";
                
                prefixMap.put( mid, result);
            }
            else
            {
                // A missing module gives an empty prefix that is not cached, so each later call
                // for this id repeats the lookup and the error print.
                result = "";
                System.err.println( "ZoneUtils: unknown module is null " + mid);
            }
        }
        
        return result;
    }
    
    public static final String getTable( Connection con, int mid, String table)
    {
        String result = prefixMap.get( mid);
        
        if( result == null)
        {
            // Under this lock, callers of getTable that miss the cache look modules up one at a
            // time; a thread that waited repeats the lookup instead of rereading the map.
            synchronized( prefixMap)
            {
                BGModule module = ModuleCache.getInstance().getModule( mid);
                if( module != null)
                {
                    if( module.getName().equals( "phone"))
                        result = "phone_";
                    else if( module.getName().equals( "voiceip"))
                        result = "voiceip_";
                    else
                        result = "";
                    
                    prefixMap.put( mid, result);
                }
                else
                {
                    result = "";
                    System.err.println( "ZoneUtils: unknown module is null " + mid);
                }
            }
        }
        
        // Example: mid 5 of the phone module with table "zone_map_" gives "phone_zone_map_5"; any
        // other module name, or no module, gives "zone_map_5".
        return result + table + mid;
    }

    public TableManager( Connection con, int mid)
    {
        this.con = con;
        this.mid = mid;
        this.prefix = getPrefix( con, mid);
    }
    
    public void createZoneTables()
    {
        try
        {
            String query = null;
            Statement st = con.createStatement();
            
            // MySQL DDL runs in order on one Statement. IF NOT EXISTS leaves existing tables and
            // their data alone, and a failure stops at that table and is only printed.
            query = "CREATE TABLE IF NOT EXISTS " + prefix + "tariff_zone_" + mid + "("

                        + "id int(11) NOT NULL auto_increment,"
                        + "title varchar(100) NOT NULL default '',"

                        + "PRIMARY KEY  (id) )";
            st.executeUpdate( query);

            query = "CREATE TABLE IF NOT EXISTS " + prefix + "geographic_code_" + mid + "("

                        + "code varchar(20) NOT NULL,"
                        + "dest_id int(11) NOT NULL,"
                        + "start_level TINYINT NOT NULL,"
                        + "end_level TINYINT NOT NULL,"

                        + "PRIMARY KEY  (code) )";
            
            st.executeUpdate( query);

            query = "CREATE TABLE IF NOT EXISTS " + prefix + "zone_map_" + mid + "("

                        + "id int(11) NOT NULL auto_increment,"
                        + "title varchar(200) NOT NULL,"

                        + "PRIMARY KEY (id) )";

            st.executeUpdate( query);

            // The unique (map_id, code) key allows one row per code in each map, which the
            // update-then-insert logic of ZoneMapItemManager relies on.
            query = "CREATE TABLE IF NOT EXISTS " + prefix + "zone_map_item_" + mid + "("

                        + "map_id int(11) NOT NULL,"
                        + "code varchar(20) NOT NULL,"
                        + "zone_id int(11) NOT NULL,"

                        + "UNIQUE KEY map_code (map_id,code),"
                        + "KEY zone_id (zone_id) )";

            st.executeUpdate( query);
            
            st.close();
        }
        catch( Exception e)
        {
            e.printStackTrace();
        }
    }
    
    public void deleteZoneTables()
    {
        try
        {
            ServerUtils.dropExistTable( con, prefix + "tariff_zone_" + mid);
            ServerUtils.dropExistTable( con, prefix + "geographic_code_" + mid);
            ServerUtils.dropExistTable( con, prefix + "zone_map_" + mid);
            ServerUtils.dropExistTable( con, prefix + "zone_map_item_" + mid);
        }
        catch( Exception e)
        {
            e.printStackTrace();
        }
    }
}
