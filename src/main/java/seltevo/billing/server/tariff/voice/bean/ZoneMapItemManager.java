/*
 * Reads and writes the rows of a module's zone map item table, which tie a code within a map to a
 * zone and to start and end levels, and moves whole maps to and from XML. The table name comes
 * from TableManager.getTable at construction. Writes are upserts keyed on (map_id, code): an
 * UPDATE runs first, and an INSERT follows only when no row matched. importFromFile clears a map
 * and replays the XML through those upserts, and exportToFile reads the rows back with getItemList
 * and groups them into zone, start_level and end_level elements. Each public method except
 * exportToFile catches and prints exceptions from its database work instead of throwing them.
 */
package seltevo.billing.server.tariff.voice.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

public class ZoneMapItemManager
{	
    private Connection con;
    private String tableName;
    private int mid;
    
    public ZoneMapItemManager( Connection con, int mid)
    {
        this.con = con; 
        this.mid = mid;
        // Example: mid 5 of the phone module gives the table "phone_zone_map_item_5".
        this.tableName = TableManager.getTable(con, mid, "zone_map_item_");
    }

    public String getTableName()
    {
        return tableName;
    }

    /**
     * getItemFromRs fills map id, code, zone and the start and end levels.
     */
    public List<ZoneMapItem> getItemList( int mapId)
    {
        List<ZoneMapItem> result = new ArrayList<ZoneMapItem>();
        
        try
        {
            // SELECT * pulls every column so that getItemFromRs can read each one by name; an
            // empty map or a failed query gives an empty list, and a failure partway keeps the
            // rows read so far.
            String query = "SELECT * FROM " + tableName + " WHERE map_id=?";
            PreparedStatement ps = con.prepareStatement( query);
            ps.setInt( 1, mapId);
            
            ResultSet rs = ps.executeQuery();
            while( rs.next())
                result.add( getItemFromRs( rs));
            
            rs.close();
            ps.close();
        }
        catch( Exception e)
        {
            e.printStackTrace();
        }
        
        return result;
    }

    /**
     * Prepared once per manager on first use and reused by later updateItem calls, so the loops in
     * importFromFile prepare each statement only once.
     */
    private PreparedStatement updateItemPS = null;
    private PreparedStatement insertItemPS = null;
    
    public void updateItem( ZoneMapItem item)
    {
        try
        {
            if( updateItemPS == null)
            {
                String query = "UPDATE " + tableName + " SET zone_id=? WHERE map_id=? AND code=?";
                updateItemPS = con.prepareStatement( query);
            }

            updateItemPS.setInt( 1, item.getZoneId());
            updateItemPS.setInt( 2, item.getMapId());
            updateItemPS.setString( 3, item.getGCode());

            // Zero affected rows means no row exists for this (map_id, code), so one is inserted
            // with the same three values. Example: map 3, code "495", zone 7 either sets an
            // existing row's zone_id to 7 or adds that row.
            if( updateItemPS.executeUpdate() == 0)
            {
                if( insertItemPS == null)
                {
                    String query = "INSERT INTO " + tableName + " (zone_id, map_id, code) VALUES (?, ?, ?)";
                    insertItemPS = con.prepareStatement( query);
                }
                
                insertItemPS.setInt( 1, item.getZoneId());
                insertItemPS.setInt( 2, item.getMapId());
                insertItemPS.setString( 3, item.getGCode());
                
                insertItemPS.executeUpdate();
            }
            
            ServerUtils.changeLastModificationTime(con, "zone_map_" + mid);
        }
        catch( Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Sets start_level or end_level on the (map_id, code) row, inserting a row with only that
     * column if none exists. A new statement is prepared on each call and closed after use.
     */
    public void updateItemLevel( ZoneMapItem item, boolean start)
    {
        try
        {
            String query;
            PreparedStatement updateItemLevelPS;
            
            // The start flag picks the column: true writes the item's start level, false its end
            // level, and the other level column is not touched.
            if( start)
            {
                query = "UPDATE " + tableName + " SET start_level=? WHERE map_id=? AND code=?";
                updateItemLevelPS = con.prepareStatement( query);
                updateItemLevelPS.setInt( 1,  item.getLevelStart());
            }
            else
            {
                query = "UPDATE " + tableName + " SET end_level=? WHERE map_id=? AND code=?";
                updateItemLevelPS = con.prepareStatement( query);
                updateItemLevelPS.setInt( 1,  item.getLevelEnd());
            }

            updateItemLevelPS.setInt( 2, item.getMapId());
            updateItemLevelPS.setString( 3, item.getGCode());

            int updated = updateItemLevelPS.executeUpdate();
            updateItemLevelPS.close();

            // The inserted row sets only map_id, code and the chosen level, so a code that gets a
            // level before any zone has its other columns left unset by this statement.
            if( updated == 0)
            {
                if( start)
                {
                    query = "INSERT INTO " + tableName + " (start_level, map_id, code) VALUES (?, ?, ?)";
                    updateItemLevelPS = con.prepareStatement( query);
                    updateItemLevelPS.setInt( 1, item.getLevelStart());
                }
                else
                {
                    query = "INSERT INTO " + tableName + " (end_level, map_id, code) VALUES (?, ?, ?)";
                    updateItemLevelPS = con.prepareStatement( query);
                    updateItemLevelPS.setInt( 1, item.getLevelEnd());
                }

                updateItemLevelPS.setInt( 2, item.getMapId());
                updateItemLevelPS.setString( 3, item.getGCode());
                
                updateItemLevelPS.executeUpdate();
                updateItemLevelPS.close();
            }

            ServerUtils.changeLastModificationTime(con, "zone_map_" + mid);
        }
        catch( Exception e)
        {
            e.printStackTrace();
        }
    }

    public void deleteItem( int mapId, String code)
    {
        try
        {
            String query = "DELETE FROM " + tableName + " WHERE map_id=? AND code=?";
            PreparedStatement ps = con.prepareStatement( query);
            ps.setInt( 1, mapId);
            ps.setString( 2, code);

            ps.executeUpdate();
            ps.close();
            
		ServerUtils.changeLastModificationTime(con, "zone_map_" + mid);
        }
        catch( Exception e)
        {
            e.printStackTrace();
        }
    }

    public void deleteCode( String code)
    {
        try
        {
            // Removes the code from every map in this module's table, not from one map.
            String query = "DELETE FROM " + tableName + " WHERE code=?";
            PreparedStatement ps = con.prepareStatement( query);
            ps.setString( 1, code);

            ps.executeUpdate();
            ps.close();
        }
        catch( Exception e)
        {
            e.printStackTrace();
        }
    }

    public void deleteAllCodes()
    {
        try
        {
            // With no WHERE clause, every row of every map in this module's table is removed.
            String query = "DELETE FROM " + tableName;
            
            con.prepareStatement( query).executeUpdate();
        }
        catch( Exception e)
        {
            e.printStackTrace();
        }
    }

    private ZoneMapItem getItemFromRs( ResultSet rs) throws SQLException
    {
        ZoneMapItem item = new ZoneMapItem();

        // Columns are read by name, so the query must return all five. For a SQL NULL level,
        // rs.getInt gives 0, which exportToFile then skips.
        item.setMapId( rs.getInt( "map_id"));
        item.setGCode( rs.getString( "code"));
        item.setZoneId( rs.getInt( "zone_id"));
        item.setLevelStart( rs.getInt( "start_level"));
        item.setLevelEnd( rs.getInt( "end_level"));
        
        return item;
    }
    
    public void importFromFile( int mapId, String data)
    {
        Document doc = XMLUtils.parseDoc( data);
        
        try
        {
            // Existing rows of the map are deleted first, so the XML replaces the map rather than
            // merging into it.
            String query = "DELETE FROM " + tableName + " WHERE map_id=?";
            PreparedStatement ps = con.prepareStatement( query);
            ps.setInt( 1, mapId);
            
            ps.executeUpdate();
            ps.close();
            
            // Zone names in the file are turned into ids through ZoneManager for this module.
            ZoneManager man = new ZoneManager( con, mid);
            
            int zoneId;
            // getElementsByTagName matches descendants at any depth, so code elements are found
            // whether or not they sit inside the codes wrapper that exportToFile writes.
            NodeList zones = doc.getDocumentElement().getElementsByTagName( "zone");
            // One item object is reused for every write. Each pass sets the map id, code and the
            // field its write reads before calling updateItem or updateItemLevel.
            ZoneMapItem item = new ZoneMapItem();
            item.setMapId( mapId);
            
            for( int i = 0; i < zones.getLength(); i++)
            {
                Element zone = (Element)zones.item( i);
                
                zoneId = man.getZoneId( zone.getAttribute( "name"));
                
                item.setZoneId( zoneId);
                
                NodeList codes = zone.getElementsByTagName( "code");
                for( int j = 0; j < codes.getLength(); j++)
                {
                    Element code = (Element)codes.item( j);
                    
                    item.setGCode( code.getAttribute( "id"));
                    
                    this.updateItem( item);
                }
            }
            item.setZoneId( 0);
            
        	int startLevel;
            // The level passes run after the zone pass. A code listed under both a zone and a
            // level therefore ends up on one row, because the level upsert updates the row the
            // zone pass created.
            zones = doc.getDocumentElement().getElementsByTagName( "start_level");
            for( int i = 0; i < zones.getLength(); i++)
            {
                Element zone = (Element)zones.item( i);
                
                // The level number is taken from the element's name attribute, with -1 passed as
                // the second argument to Utils.parseInt.
                startLevel = Utils.parseInt( zone.getAttribute( "name"), -1);
                item.setLevelStart( startLevel);
                
                NodeList codes = zone.getElementsByTagName( "code");
                for( int j = 0; j < codes.getLength(); j++)
                {
                    Element code = (Element)codes.item( j);
                    
                    item.setGCode( code.getAttribute( "id"));
                    
                    this.updateItemLevel( item, true);
                }
            }
            item.setLevelStart( 0);

        	int endLevel;
            zones = doc.getDocumentElement().getElementsByTagName( "end_level");
            for( int i = 0; i < zones.getLength(); i++)
            {
                Element zone = (Element)zones.item( i);
                
                endLevel = Utils.parseInt( zone.getAttribute( "name"), -1);
                item.setLevelEnd( endLevel);
                
                NodeList codes = zone.getElementsByTagName( "code");
                for( int j = 0; j < codes.getLength(); j++)
                {
                    Element code = (Element)codes.item( j);
                    
                    item.setGCode( code.getAttribute( "id"));
                    
                    this.updateItemLevel( item, false);
                }
            }
 	        ServerUtils.changeLastModificationTime(con, "zone_map_" + mid);
        }
        catch( Exception e)
        {
            e.printStackTrace();
        }
    }

    public void exportToFile( int mapId, Node node)
    {
        ZoneMapManager zoneMapMan = new ZoneMapManager( con, mid);
        ZoneMapItemManager itemMan = new ZoneMapItemManager( con, mid);
        
        Map<Integer, String> zoneTitles = new ZoneManager( con, mid).getZoneTitles();

        // One codes element exists per zone id, start level and end level, made on the first item
        // that needs it; later items append into it. Groups therefore appear in the order of their
        // first item, and one code can sit in up to three groups.
        Map<Integer, Element> zoneMap = new HashMap<Integer, Element>( 50);
        Map<Integer, Element> levelStartMap = new HashMap<Integer, Element>( 16);
        Map<Integer, Element> levelEndMap = new HashMap<Integer, Element>( 16);

        Document doc = XMLUtils.newDocument();
        Element zones = doc.createElement( "zones");
        // The root carries the map's title as its name attribute; importFromFile does not read it.
        zones.setAttribute( "name", zoneMapMan.getZoneMap( mapId).getTitle());
        
        Element zone, code;
        
        List<ZoneMapItem> itemList = itemMan.getItemList( mapId);
        // Example: a row with code "495", zone 7, start level 2 and end level 0 yields a zone
        // group titled for zone 7 and a start_level group named "2", each holding code "495", and
        // no end_level entry.
        for( ZoneMapItem item : itemList)
        {
            int zoneId = item.getZoneId();
            
            // Rows whose zone_id is 0 or less, such as rows that carry only a level, are left out
            // of the zone groups.
            if( zoneId > 0)
            {
                zone = zoneMap.get( zoneId);
                if( zone == null)
                {
                    Element _zone = doc.createElement( "zone");
                    _zone.setAttribute( "name", zoneTitles.get( zoneId));
                    zones.appendChild( _zone);
                    
                    zone = doc.createElement( "codes");
                    _zone.appendChild( zone);
                    
                    zoneMap.put( zoneId, zone);
                }
            
                code = doc.createElement( "code");
                code.setAttribute( "id", item.getGCode());
                zone.appendChild( code);
            }
            
            // getItemList reads the level columns, so these values come from the stored rows.
            int startLevel = item.getLevelStart();
            if( startLevel > 0)
            {
                zone = levelStartMap.get( startLevel);
                if( zone == null)
                {
                    Element _zone = doc.createElement( "start_level");
                    _zone.setAttribute( "name", String.valueOf( startLevel));
                    zones.appendChild( _zone);
                    
                    zone = doc.createElement( "codes");
                    _zone.appendChild( zone);
                    
                    levelStartMap.put( startLevel, zone);
                }
            
                code = doc.createElement( "code");
                code.setAttribute( "id", item.getGCode());
                zone.appendChild( code);
            }
            
            int endLevel = item.getLevelEnd();
            if( endLevel > 0)
            {
                zone = levelEndMap.get( endLevel);
                if( zone == null)
                {
                    Element _zone = doc.createElement( "end_level");
                    _zone.setAttribute( "name", String.valueOf( endLevel));
                    zones.appendChild( _zone);
                    
                    zone = doc.createElement( "codes");
                    _zone.appendChild( zone);
                    
                    levelEndMap.put( endLevel, zone);
                }
            
                code = doc.createElement( "code");
                code.setAttribute( "id", item.getGCode());
                zone.appendChild( code);
            }
        }
        
        // DOM nodes cannot be appended across documents, so the tree built in its own document is
        // deep-imported into node's owner document first.
        node.appendChild( node.getOwnerDocument().importNode( zones, true));
    }
}
