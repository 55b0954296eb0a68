/*
 * Stores web menu items in the table whose name is given to the superclass, and links contracts to
 * menus through the contract_web_menu table. The title and default flag are written by updateImpl,
 * while the separate data column is read by getData and written by updateData. Contract links are
 * replaced by a delete followed by an insert, counted per menu by getContractCount, and checked by
 * deleteData, which refuses to remove a menu that still has linked contracts. JDBC failures reach
 * callers wrapped in BGException.
 */
package ru.seltevo.bgbilling.kernel.admin.webmenu.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.admin.webmenu.common.bean.WebMenuItem;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.model.AbstractIdDao;

/**
 * Управление web-меню.
 *
 */
public class WebMenuDao
    extends AbstractIdDao<WebMenuItem>
{
    /**
     * Name of the link table with one web_menu_id per contract_id; the class uses it directly
     * instead of the superclass table name.
     */
    public static final String TABLE_CONTRACT_WEB_MENU = "contract_web_menu";

    public WebMenuDao( Connection con )
    {
        super( con, 0, "web_menu" );
    }

    /**
     * Возвращает web-меню по индексу договора (последняя запись).
     * -1 - не используется сеанс
     *
     * @param contractId
     * @return
     */
    public int getWebMenuIdForContract( int contractId )
        throws BGException
    {
        // Returns -1 when the contract has no row. If several rows exist, the loop keeps the last
        // one read.
        int id = -1;
        try
        {
            Statement st = con.createStatement();
            ResultSet rs = st.executeQuery( "SELECT " + "web_menu_id" + " FROM " + TABLE_CONTRACT_WEB_MENU + " WHERE " + "contract_id=" + contractId );
            while( rs.next() )
            {
                id = rs.getInt( 1 );
            }
            rs.close();
            st.close();
            return id;
        }
        catch( Exception ex )
        {
            throw new BGException( ex );
        }
    }

    /**
     * Устанавливает web-меню для индекса договора.
     *
     * @param contractId
     */
    public void setWebMenuIdForContract( int webMenuItemId, int contractId )
        throws BGException
    {
        try
        {
            Statement st = con.createStatement();
            // Deleting first means this method leaves at most one link row per contract. The
            // insert uses the INSERT ... SET form, which is MySQL syntax.
            st.executeUpdate( "DELETE " + " FROM " + TABLE_CONTRACT_WEB_MENU + " WHERE " + "contract_id=" + contractId );
            st.executeUpdate( "INSERT INTO " + TABLE_CONTRACT_WEB_MENU + " SET " + "web_menu_id=" + webMenuItemId + ", contract_id=" + contractId );
            st.close();
        }
        catch( Exception ex )
        {
            throw new BGException( ex );
        }
    }

    /**
     * Возвращает строку данных web-меню (сеанса).
     *
     * @param webMenuItemId
     * @return
     */
    public String getData( int webMenuItemId )
        throws BGException
    {
        try
        {
            // Stays null both when no row has this id and when the data column itself is null.
            String data = null;

            Statement st = con.createStatement();
            ResultSet rs = st.executeQuery( "SELECT " + "data" + " FROM " + tableName + " WHERE " + "id=" + webMenuItemId );
            while( rs.next() )
            {
                data = rs.getString( 1 );
            }
            rs.close();
            st.close();

            return data;
        }
        catch( Exception ex )
        {
            throw new BGException( ex );
        }
    }

    /**
     * Удаляет запись web-меню (сеанса).
     *
     * @param webMenuItemId
     */
    public void deleteData( int webMenuItemId )
        throws BGException
    {
        try
        {
            int count = 0;
            Statement st = con.createStatement();
            // Counts contract links before deleting anything.
            ResultSet rs = st.executeQuery( "SELECT " + "count(*)" + " FROM " + TABLE_CONTRACT_WEB_MENU + " WHERE " + "web_menu_id=" + webMenuItemId );
            while( rs.next() )
                count = rs.getInt( 1 );
            rs.close();

            // The BGMessageException carries the contract count and is caught below, so callers
            // receive it wrapped in a BGException, and the menu row is left in place.
            if (count > 0)
                throw new BGMessageException( "Удаление запрещено. Web-меню (id=" + webMenuItemId + ") используется в договорах [" + count + " дог.]" );

            st.executeUpdate( "DELETE " + " FROM " + tableName + " WHERE " + "id=" + webMenuItemId );
            st.close();
        }
        catch( Exception ex )
        {
            throw new BGException( ex );
        }
    }

    /**
     * Возвращает список web-меню (сеансов).
     *
     * @return
     */
    public List<WebMenuItem> list()
        throws BGException
    {
        List<WebMenuItem> list = new ArrayList<WebMenuItem>();

        try
        {
            Statement st = con.createStatement();
            // Selects all columns sorted by title. getFromRS reads only id, default and title, so
            // selected stays false and count stays 0 on every item.
            ResultSet rs = st.executeQuery( "SELECT " + "*" + " FROM " + tableName + " ORDER BY " + "title" );
            while( rs.next() )
            {
                list.add( getFromRS( rs ) );
            }
            rs.close();
            st.close();

            return list;
        }
        catch( Exception ex )
        {
            throw new BGException( ex );
        }
    }

    /**
     * Возаращает количесвтва договоров для используемых web-меню (сеансов)
     *
     * @return
     */
    public Map<Integer, Integer> getContractCount()
            throws BGException
    {
        Map<Integer, Integer> map = new HashMap<Integer, Integer>();

        try
        {
            Statement st = con.createStatement();
            // Menus with no linked contracts produce no row, so their ids are missing from the map
            // and callers must treat a missing key as zero.
            ResultSet rs = st.executeQuery( "SELECT " + "web_menu_id, count(*)" + " FROM " + TABLE_CONTRACT_WEB_MENU + " GROUP BY " + "web_menu_id" );
            while( rs.next() )
            {
                map.put( rs.getInt( 1 ), rs.getInt( 2 ) );
            }
            rs.close();
            st.close();

            return map;
        }
        catch( Exception ex )
        {
            throw new BGException( ex );
        }
    }

    public WebMenuItem updateInfo( WebMenuItem webMenuItem )
        throws BGException
    {
        super.update( webMenuItem );
        // Returns the same object that was passed in, so any id assigned to it during the update
        // is visible to the caller.
        return webMenuItem;
    }

    /**
     * Обновляет данные пункта web-меню.
     *
     * @param webMenuItemId
     * @param data
     * @throws BGException
     */
    public void updateData( int webMenuItemId, String data )
        throws BGException
    {
        try
        {
            PreparedStatement ps = null;
            // A statement is built only for a positive id.
            if (webMenuItemId > 0)
            {
                ps = con.prepareStatement( "UPDATE " + tableName + " SET " + "data=?" + " WHERE " + "id=" + webMenuItemId );
            }
            ps.setString( 1, data );
            ps.executeUpdate();
            ps.close();
        }
        catch( SQLException ex )
        {
            throw new BGException( ex );
        }
    }

    @Override
    protected WebMenuItem getFromRS( ResultSet rs )
        throws SQLException, BGException
    {
        WebMenuItem webMenuItem = new WebMenuItem();

        webMenuItem.setId( rs.getInt( "id" ) );
        webMenuItem.setDefault( rs.getBoolean( "default" ) );
        webMenuItem.setTitle( rs.getString( "title" ) );

        return webMenuItem;
    }

    @Override
    protected void updateImpl( WebMenuItem webMenuItem )
        throws BGException, SQLException
    {
        PreparedStatement ps = null;
        // The insert and the update share one SET clause, so the placeholder order (default, then
        // title) must match the setter calls below.
        StringBuilder buf = new StringBuilder( " SET " );
        buf.append( "`default`=?, title=?" );
        // An id below 1, such as 0, marks a new item and leads to an insert.
        if( webMenuItem.getId() < 1 )
        {
            ps = con.prepareStatement( "INSERT INTO " + tableName + buf );
        }
        else
        {
            ps = con.prepareStatement( "UPDATE " + tableName + buf + " WHERE " + "id=" + webMenuItem.getId() );
        }

        int index = 1;
        ps.setBoolean( index++, webMenuItem.isDefault() );
        ps.setString( index++, webMenuItem.getTitle() );
        ps.executeUpdate();
        ps.close();

        // The new id is read on the same connection immediately after the insert, before any other
        // statement runs on it.
        if( webMenuItem.getId() < 1 )
        {
            webMenuItem.setId( ServerUtils.lastInsertId( con ) );
        }
        // только один пункт может быть пунктом по умолчанию
        if (webMenuItem.isDefault())
        {
            // Clears the flag on every other row. For example, saving item 3 as default sets
            // `default` to false wherever id<>3. This runs after the id is assigned: with id still
            // 0, the condition would also match the new row and clear its own flag.
            Statement st = con.createStatement();
            st.executeUpdate( "UPDATE " + tableName + " SET " + "`default`=false"
                    + " WHERE " + "id<>" + webMenuItem.getId() );
            st.close();
        }
    }
}
