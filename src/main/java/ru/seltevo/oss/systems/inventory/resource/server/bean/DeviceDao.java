/*
 * Reads and writes device rows for an abstract DAO whose subclasses supply the concrete device and
 * type classes and the type directory. Each row becomes a device through getFromRSImpl, which
 * delegates to the static getFromRS. That method resolves the device type, with type id 0 getting
 * a folder placeholder. When the shared loadDeviceGroupLink flag is on, it also reads the device's
 * group ids from inv_device_group_link_ suffixed with mid. The list, root and node methods set
 * that flag before querying and set it back to true afterwards, and root and node arrange the flat
 * result into a parent/child tree via getTreeFromList. Writes keep the link table in step:
 * updateImpl rewrites a device's links and deleteImpl removes them.
 */
package ru.seltevo.oss.systems.inventory.resource.server.bean;

import seltevo.billing.common.TimeUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.directory.api.common.Directory;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.Result;
import ru.seltevo.oss.kernel.entity.common.bean.filter.FilterEntityAttr;
import ru.seltevo.oss.kernel.entity.server.bean.AbstractEntityDao;
import ru.seltevo.oss.systems.inventory.resource.common.bean.Device;
import ru.seltevo.oss.systems.inventory.resource.common.bean.DeviceType;

/**
 * Класс для работы с объектами типа D в БД.
 */
@SuppressWarnings("unchecked")
public abstract class DeviceDao<D extends Device<D, T>, T extends DeviceType>
    extends AbstractEntityDao<D>
{
    private static final Logger log = Logger.getLogger( DeviceDao.class );


    // directory
    private final Directory<T> deviceTypeDir;

    // Вывязывать ли среди прочего групповую привязку для результатов полученных списков
    // По умолчанию выставлять в true. Присваивать нужно в том же методе, вызвать список и тут же вернуть старое значение loadDeviceGroupLink
    private boolean loadDeviceGroupLink = true;

    /**
     * The type directory is fetched once here and kept in a final field, so every row read later
     * looks its type up in this same directory.
     */
    public DeviceDao( Connection con, int mid, int userId, String tableName, boolean loadDeviceGroupLink ) throws BGException
    {
        super( con, mid, userId, tableName );
        this.deviceTypeDir = getTypeDir();
    }

    /**
     * Supplies an empty device; used for every row read and for the synthetic root of a tree.
     */
    protected abstract D newDevice();

    /**
     * Used here only to build the folder placeholder for type id 0.
     */
    protected abstract T newDeviceType( int id, String title );

    // справочник типов устройств
    protected abstract Directory<T> getTypeDir() throws BGException;

    /**
     * Prepared on the first row read with group loading on, then reused for every later row read
     * by this DAO; it belongs to con.
     */
    private PreparedStatement getGroupsPS = null;
    /**
     * Placeholder type for devices whose deviceTypeId is 0, which are folders; it is never taken
     * from the directory.
     */
    private T folderType = newDeviceType( 0, "Папка" );

    @Override
    protected D getFromRSImpl( ResultSet rs ) throws SQLException, BGException
    {
        D result = newDevice();
        // The statement is prepared once and only when group links are wanted; with the flag off,
        // null is passed below so getFromRS skips the group query.
        if( loadDeviceGroupLink && getGroupsPS == null )
        {
            getGroupsPS = con.prepareStatement( "SELECT deviceGroupId FROM inv_device_group_link_" + mid + " WHERE deviceId=?" );
        }
        getFromRS( rs, deviceTypeDir, folderType, loadDeviceGroupLink ? getGroupsPS : null, result );

        return result;
    }

    /**
     * Fills result from the current row and needs no DAO instance. A null getGroupsPS leaves the
     * device's group ids unset.
     */
    public static < T extends DeviceType, D extends Device<D, T>> void getFromRS( ResultSet rs, Directory<T> deviceTypeDir,
            T folderType, PreparedStatement getGroupsPS, D result ) throws SQLException, BGException {
        result.setId( rs.getInt( "id" ) );
        result.setEntityId( rs.getInt( "entityId" ) );
        result.setParentId( rs.getInt( "parentId" ) );
        result.setDeviceTypeId( rs.getInt( "deviceTypeId" ) );
        result.setTitle( rs.getString( "title" ) );
        result.setHost( rs.getString( "host" ) );
        result.setIdentifier( rs.getString( "identifier" ) );
        // dateFrom and dateTo are read as day-precision SQL dates, while uptimeTime below is read
        // as a full timestamp.
        result.setDateFrom( TimeUtils.convertSqlDateToDate( rs.getDate( "dateFrom" ) ) );
        result.setDateTo( TimeUtils.convertSqlDateToDate( rs.getDate( "dateTo" ) ) );
        result.setUsername( rs.getString( "username" ) );
        result.setPassword( rs.getString( "password" ) );
        result.setSecret( rs.getString( "secret" ) );
        result.setConfig( rs.getString( "config" ) );
        result.setComment( rs.getString( "comment" ) );
        result.setUptime( rs.getString( "uptime" ) );
        result.setUptimeTime( TimeUtils.convertTimestampToDate( rs.getTimestamp( "uptimeTime" ) ) );
        result.setOrderManagerDisabled( rs.getBoolean( "orderManagerDisabled" ) );

        if( getGroupsPS != null )
        {
            // This is one extra query per device row, so reading N devices with groups costs N+1
            // queries; for example, 200 devices trigger 200 group queries besides the main list.
            Set<Integer> deviceGroupIds = new HashSet<Integer>();
            getGroupsPS.setInt( 1, result.getId() );
            ResultSet getGroupsRS = getGroupsPS.executeQuery();
            while( getGroupsRS.next() )
            {
                deviceGroupIds.add( getGroupsRS.getInt( 1 ) );
            }
            getGroupsRS.close();
            result.setDeviceGroupIds( deviceGroupIds );
        }

        // тип 0 - папка
        T deviceType = null;
        // Type 0 never reaches the directory. For example, deviceTypeId 0 gets folderType, while
        // deviceTypeId 5 is looked up as deviceTypeDir.get(5).
        if( result.getDeviceTypeId() == 0 )
            deviceType = folderType;
        else
            deviceType = deviceTypeDir.get( result.getDeviceTypeId() );

        // An unknown type id is only logged; the device is still returned, with no type and no
        // entity spec id set.
        if( deviceType != null )
        {
            result.setDeviceType( deviceType );
            result.setEntitySpecId( result.getDeviceType().getDeviceEntitySpecId() );
        }
        else
            log.error( "Can't find device type=" + result.getDeviceTypeId() );
    }

    @Override
    public void update( D b ) throws BGException {
        super.update( b );
    }

    @Override
    protected void updateImpl(D b) throws BGException, SQLException {
        PreparedStatement ps;
        // An id of 0 or less means a new row, written with an INSERT that returns generated keys;
        // otherwise an UPDATE by id. Parameter 14 differs between the two: entityId on insert, the
        // row id on update. So entityId is written only at creation and later updates leave it as
        // it is.
        if( b.getId() <= 0 )
        {
            ps = con.prepareStatement( "INSERT INTO " + tableName + " (parentId, deviceTypeId, identifier, host, title, dateFrom, dateTo, "
                    + "username, password, secret, config, comment, orderManagerDisabled, entityId) "
                    + "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)", Statement.RETURN_GENERATED_KEYS );
            ps.setInt( 14, b.getEntityId() );
        }
        else
        {
            ps = con.prepareStatement( "UPDATE " + tableName
                    + " SET parentId=?, deviceTypeId=?, identifier=?, host=?, title=?, dateFrom=?, dateTo=?, username=?, password=?, "
                    + "secret=?, config=?, comment=?, orderManagerDisabled=? WHERE id=?" );
            ps.setInt( 14, b.getId() );
        }

        // Parameters 1 to 13 are shared by both statements, so the column order in the INSERT list
        // and the SET list must stay identical.
        ps.setInt( 1, b.getParentId() );
        ps.setInt( 2, b.getDeviceTypeId() );
        ps.setString( 3, b.getIdentifier() );
        ps.setString( 4, b.getHost() );
        ps.setString( 5, b.getTitle() );
        ps.setDate( 6, TimeUtils.convertDateToSqlDate( b.getDateFrom() ) );
        ps.setDate( 7, TimeUtils.convertDateToSqlDate( b.getDateTo() ) );
        ps.setString( 8, b.getUsername() );
        ps.setString( 9, b.getPassword() );
        ps.setString( 10, b.getSecret() );
        ps.setString( 11, b.getConfig() );
        ps.setString( 12, b.getComment() );
        ps.setBoolean( 13, b.isOrderManagerDisabled() );
        ps.executeUpdate();

        // A new row takes its generated id before any links are written. An existing row first
        // loses all its link rows, so the loop below replaces the group set rather than merging
        // into it.
        if( b.getId() <= 0 )
            b.setId( ServerUtils.lastInsertId( ps ) );
        else
        {
            PreparedStatement deleteGroupLinkPS = con.prepareStatement( "DELETE FROM inv_device_group_link_" + mid + " WHERE deviceId=?" );
            deleteGroupLinkPS.setInt( 1, b.getId() );
            deleteGroupLinkPS.executeUpdate();
            deleteGroupLinkPS.close();
        }

        ps.close();

        // Writes one INSERT per group id; for example, groups {3,7} on device 12 write rows (12,3)
        // and (12,7). A null group set writes nothing, so an existing device ends up with no
        // links.
        ps = con.prepareStatement( "INSERT INTO inv_device_group_link_" + mid + " (deviceId, deviceGroupId) VALUES (?, ?)" );
        ps.setInt( 1, b.getId() );
        if( b.getDeviceGroupIds() != null )
            for( Integer i : b.getDeviceGroupIds() )
            {
                ps.setInt( 2, i );
                ps.executeUpdate();
            }
        ps.close();
    }

    /**
     * Overrides the shared flag for this one call; the finally block sets it back to true even if
     * the query throws.
     */
    public List<D> list( List<FilterEntityAttr> entityFilter, boolean loadDeviceGroupLink ) throws BGException
    {
        this.loadDeviceGroupLink = loadDeviceGroupLink;
        try
        {
            return super.list( true,null, null, null, entityFilter, null, null, null );
        }
        finally
        {
            this.loadDeviceGroupLink = true;
        }

    }

    /**
     * Filters by type through the superclass's where-clause overload, binding deviceTypeId as its
     * only parameter.
     */
    public List<D> list( int deviceTypeId, boolean loadDeviceGroupLink ) throws BGException
    {
        this.loadDeviceGroupLink = loadDeviceGroupLink;
        try
        {
            return super.list( "deviceTypeId = ?", null, deviceTypeId );
        }
        finally
        {
            this.loadDeviceGroupLink = true;
        }
    }

    
    /**
     * Список устройств вместе с их дочерними.
     * @param identifier - идентификатор устройства
     * @param host - IP адрес устройства
     * @param deviceType - тип устройства, если -1, то все.
     * @param deviceGroupIds - группы устройств, пусто или null - все
     * @param entityFilter - фильтр по аттрибутам
     * @return дерево устройств из корневого элемента
     * @throws BGException
     */
    @Deprecated
    public D root( String identifier, String host, int deviceType, Set<Integer> deviceGroupIds, List<FilterEntityAttr> entityFilter ) throws BGException
    {
        // A negative type becomes null, which the main overload reads as all types; for example,
        // -1 gives null and 4 gives the singleton {4}. No date bounds are applied and group links
        // are not loaded.
        return root( identifier, host, (deviceType < 0 ? null : Collections.singleton( deviceType )), deviceGroupIds, null, null, null, null, entityFilter, false );
    }

    /**
     * Список устройств вместе с их дочерними.
     * @param identifier - идентификатор устройства
     * @param host - IP адрес устройства
     * @param deviceTypeIds - типы устройств, пусто, null или только -1 - все
     * @param deviceGroupIds - группы устройств, пусто или null - все
     * @param entityFilter - фильтр по аттрибутам
     * @return дерево устройств из корневого элемента
     * @throws BGException
     */
    public D root( String identifier, String host, Set<Integer> deviceTypeIds, Set<Integer> deviceGroupIds, Date dateFrom, Date dateTo,
                   Date intersectDateFrom, Date intersectDateTo, List<FilterEntityAttr> entityFilter, boolean loadDeviceGroupLink ) throws BGException
    {
        this.loadDeviceGroupLink = loadDeviceGroupLink;
        // Each optional filter is a (flag OR condition) pair, where the bound boolean is true when
        // the filter is absent. For example, identifier "sw" binds false and "sw%", matching
        // identifiers starting with sw, while a blank identifier binds true and matches all. Type
        // and group id sets are inlined into the SQL text, and a type set of only -1 adds no type
        // clause. dateFrom and dateTo require the device's period to lie inside them.
        // intersectDateFrom and intersectDateTo only require overlap, with null device dates
        // treated as open ends.
        List<D> deviceList = super.list( true, null,
                null, "LEFT JOIN inv_device_group_link_" + mid + " as deviceGroups ON deviceGroups.deviceId=" + tableName + ".id",
                entityFilter, "(? OR identifier LIKE ?) AND (? OR host LIKE ?)" +
                (deviceTypeIds == null || deviceTypeIds.size() == 0 || (deviceTypeIds.size() == 1 && deviceTypeIds.contains( -1 )) ? "" : " AND deviceTypeId IN (" + Utils.toString( deviceTypeIds ) + ")") +
                " AND ((? OR (dateFrom IS NOT NULL AND dateFrom>=?)) AND (? OR (dateTo IS NOT NULL AND dateTo<=?)))" +
                " AND ((? OR dateFrom IS NULL OR dateFrom<=?) AND (? OR dateTo IS NULL OR dateTo>=?))" +
                (deviceGroupIds == null || deviceGroupIds.size() == 0 ? "" : " AND deviceGroups.deviceGroupId IN (" + Utils.toString( deviceGroupIds ) + ")"),
                tableName + ".id", null,
                Utils.isBlankString( identifier ), identifier + "%",
                Utils.isBlankString( host ), host + "%",
                dateFrom == null, TimeUtils.convertDateToSqlDate( dateFrom ),
                dateTo == null, TimeUtils.convertDateToSqlDate( dateTo ),
                intersectDateTo == null, TimeUtils.convertDateToSqlDate( intersectDateTo ),
                intersectDateFrom == null, TimeUtils.convertDateToSqlDate( intersectDateFrom )
        );
        // Passing -1 asks for a tree under a synthetic root with id 0; devices whose parent is not
        // in the result hang directly from that root.
        D root = getTreeFromList( deviceList, -1 );
        this.loadDeviceGroupLink = true;
        return root;
    }

    /**
     * Устройство вместе с его дочерними.
     * @param deviceId код устройства
     */
    public D node( List<FilterEntityAttr> entityFilter, int deviceId, boolean loadDeviceGroupLink ) throws BGException
    {
        return node( entityFilter, deviceId, null, loadDeviceGroupLink );
    }

    /**
     * Loads every device matching the filter, then picks deviceId out of the tree, so its subtree
     * holds only descendants that also passed the filter. Returns null if deviceId is not among
     * the results; a deviceId of 0 or less gives the synthetic-root tree instead.
     */
    public D node( List<FilterEntityAttr> entityFilter, int deviceId, String filter, boolean loadDeviceGroupLink ) throws BGException
    {
        this.loadDeviceGroupLink = loadDeviceGroupLink;
        List<D> deviceList = super.list( true, null, null,
                null, entityFilter, filter, null, null );
        D root = getTreeFromList( deviceList, deviceId );
        this.loadDeviceGroupLink = true;

        return root;
    }

    // service method for tree processing
    protected D getTreeFromList( List<D> deviceList, int deviceId )
    {
        // Works in two passes. The first indexes every device by id and gives it an empty child
        // list; the second attaches each device to its parent, so input order does not matter. For
        // example, with device 1 (parent 0), device 2 (parent 1) and deviceId -1, root 0 gets
        // child 1 and device 1 gets child 2.
        Map<Integer, D> deviceMap = new HashMap<Integer, D>();
        D root;
        // With a positive deviceId there is no synthetic root; the requested device itself becomes
        // the result once it is found in the list.
        if( deviceId > 0 )
            root = null;
        else
        {
            root = newDevice();
            root.setId( 0 );
            // Putting the root in the map under id 0 lets devices with parentId 0 attach to it
            // through the normal parent lookup.
            deviceMap.put( root.getId(), root );

            root.setChildren( new ArrayList<D>() );
        }
        for( D d : deviceList )
        {
            deviceMap.put( d.getId(), d );
            d.setChildren( new ArrayList<D>() );
        }

        if( deviceId > 0 )
        {
            for( D d : deviceList )
            {
                if( d.getId() == deviceId )
                    root = d;

                // Here a device whose parent is absent is attached nowhere; only the subtree of
                // deviceId is returned, so such devices do not appear in the result.
                D parent = deviceMap.get( d.getParentId() );
                if( parent != null )
                    parent.getChildren().add( d );
            }

        }
        else
        {
            for( D d : deviceList )
            {
                // Devices whose parent was filtered out are lifted to the root, so every matched
                // device appears in the tree.
                D parent = deviceMap.get( d.getParentId() );
                if( parent != null )
                    parent.getChildren().add( d );
                else
                    root.getChildren().add( d );
            }
        }

        return root;
    }

    /**
     * Перемещение узлов в новый узел
     *
     * @param newParentId код нового родителя
     * @param children множество кодов перемещаемых узлов
     * @throws BGException
     */
    public void move( int newParentId, Set<Integer> children ) throws BGException
    {
        // Parent id 0 is accepted and moves the nodes to the top level, the same level the
        // synthetic root collects.
        if( newParentId < 0 || children == null || children.size() == 0 )
            throw new BGIllegalArgumentException();

        // find if newParentId not a child of moved node
        for( Integer id : children )
        {
            // Loads each moved node's subtree without group links and rejects the move if the new
            // parent lies inside it, which also covers moving a node into itself. For example,
            // moving 5 under 9 fails when 9 descends from 5. Each check reads the whole matching
            // device list.
            D child = node( null, id, false );
            if( find( child, newParentId ) != null )
                throw new BGMessageException( "Невозможно переместить устройство в дочернее." );
        }

        try
        {
            // All nodes move in one statement, with their ids inlined into the IN list.
            PreparedStatement ps = con.prepareStatement( "UPDATE " + tableName + " SET parentId=? WHERE id IN (" + Utils.toString( children ) + ")" );
            ps.setInt( 1, newParentId );
            ps.executeUpdate();
            ps.close();
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
    }

    private D find( D device, int id )
    {
        // Depth-first search through the subtree; returns the first device with the given id, or
        // null.
        if( device.getId() == id )
            return device;
        else if( device.getChildren() != null )
        {
            for( D child : device.getChildren() )
            {
                D result = find( child, id );
                if( result != null )
                    return result;
            }
        }

        return null;
    }

    /**
     * Изменить время работы устройства
     * @param id код устройства
     * @param uptime String
     * @param uptimeTime время получения uptime
     * @throws BGException
     */
    public void updateUptime( int id, String uptime, Date uptimeTime ) throws BGException
    {
        // Only negative ids are rejected; an id with no row updates nothing and raises no error.
        if( id < 0 )
            throw new BGIllegalArgumentException();

        try
        {
            PreparedStatement ps = con.prepareStatement( "UPDATE " + tableName + " SET uptime=?, uptimeTime=? WHERE id=?" );
            ps.setString( 1, uptime );
            // Stored as a timestamp, unlike the date columns, and read back by getFromRS as
            // uptimeTime.
            ps.setTimestamp( 2, TimeUtils.convertDateToTimestamp( uptimeTime ) );
            ps.setInt( 3, id );
            ps.executeUpdate();
            ps.close();
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
    }

    /**
     * Returns devices whose uptime was never recorded or was recorded before uptimeTime, paged and
     * without group links. For example, a cutoff one hour back selects devices not updated within
     * the last hour.
     */
    public List<D> listByUptimeTime( Date uptimeTime, String orderBy, Page page ) throws BGException
    {
        loadDeviceGroupLink = false;
        try
        {
            Result<D> result = list( page, "uptimeTime IS NULL OR uptimeTime<?", orderBy, TimeUtils.convertDateToTimestamp( uptimeTime ) );
            return result.getList();
        }
        finally
        {
            loadDeviceGroupLink = true;
        }
    }

    /**
     * Filters by type through the where-clause overload with an empty order string, with group
     * links not loaded.
     */
    public List<D> listByType(int deviceTypeId, boolean loadDeviceGroupLink ) throws BGException
    {
        this.loadDeviceGroupLink = false;
        try
        {
            return list( "deviceTypeId=?", "", deviceTypeId );
        }
        finally
        {
            this.loadDeviceGroupLink = true;
        }
    }

    @Override
    protected int deleteImpl( int id ) throws BGException
    {
        // The superclass removes the device row first, then the link rows are deleted, and the
        // superclass's result is returned.
        int result = super.deleteImpl( id );
        try
        {
            PreparedStatement deleteGroupLinkPS = con.prepareStatement( "DELETE FROM inv_device_group_link_" + mid + " WHERE deviceId=?" );
            deleteGroupLinkPS.setInt( 1, id );
            deleteGroupLinkPS.executeUpdate();
            deleteGroupLinkPS.close();

            return result;
        }
        catch( SQLException ex )
        {
            throw new BGException( ex );
        }
    }

}
