/*
 * Stores device groups in a per-mid inv_device_group_ table and serves them as a directory.
 * updateImpl checks a group's title, then inserts or updates it. list puts the static defaultList
 * in front of the stored rows. root arranges that combined list into a tree under a synthetic
 * group with id 0.
 */
package ru.seltevo.oss.systems.inventory.resource.server.bean;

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
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.kernel.directory.api.common.Directory;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.AbstractIdDao;
import ru.seltevo.oss.systems.inventory.resource.common.bean.DeviceGroup;

/**
 * As a Directory it can be passed wherever groups are looked up by title or listed.
 */
public class DeviceGroupDao extends AbstractIdDao<DeviceGroup> implements Directory<DeviceGroup>
{
    // Группы, добавляемые в начало списка
    private static final List<DeviceGroup> defaultList = new ArrayList<DeviceGroup>();

    public DeviceGroupDao( Connection con, int mid )
    {
        // The table name is built from mid, so each mid has its own group table.
        super( con, 0, "inv_device_group_" + mid );
    }

    @Override
    protected DeviceGroup getFromRS( ResultSet rs ) throws SQLException, BGException {
        DeviceGroup result = new DeviceGroup();
        result.setId( rs.getInt( "id" ) );
        result.setParentId( rs.getInt( "parentId" ) );
        result.setTitle( rs.getString( "title" ) );
        result.setCityId( rs.getInt( "cityId" ) );
        result.setComment( rs.getString( "comment" ) );

        return result;
    }

    @Override
    protected void updateImpl( DeviceGroup s ) throws BGException, SQLException
    {
        //
        // Валидация
        //
        if( Utils.isBlankString( s.getTitle() ) )
            throw new BGIllegalArgumentException();

        PreparedStatement ps;
        // An id of 0 or less inserts and takes the generated id; otherwise the group is updated by
        // id, which is bound as parameter 5 only in that branch.
        if( s.getId() <= 0 )
        {
            ps = con.prepareStatement( "INSERT INTO " + tableName + " (parentId, title, cityId, comment) VALUES (?, ?, ?, ?)", Statement.RETURN_GENERATED_KEYS );
        }
        else
        {
            ps = con.prepareStatement( "UPDATE " + tableName + " SET parentId=?, title=?, cityId=?, comment=? WHERE id=?" );
            ps.setInt( 5, s.getId() );
        }
        ps.setInt( 1, s.getParentId() );
        ps.setString( 2, s.getTitle() );
        ps.setInt( 3, s.getCityId() );
        ps.setString( 4, s.getComment() );

        ps.executeUpdate();

        if( s.getId() <= 0 )
            s.setId( ServerUtils.lastInsertId( ps ) );

        ps.close();
    }

    @Override
    public DeviceGroup get( String title ) throws BGException
    {
        // Looks the group up by title through the superclass's where-clause lookup.
        return get(  "title=?", title );
    }

    @Override
    public List<DeviceGroup> list() throws BGException
    {
        List<DeviceGroup> result = super.list( null, null );
        // Defaults are inserted at the front of the freshly read list, so they come before every
        // stored group and also appear in root's tree.
        result.addAll( 0, defaultList );

        return result;
    }

    /**
     * Корневой объект.
     */
    public DeviceGroup root() throws BGException
    {
        // Uses the same two-pass assembly as device trees: index all groups with empty child
        // lists, then attach each to its parent. Groups whose parent id is 0 or not found go under
        // the synthetic root titled Группы устройств.
        List<DeviceGroup> deviceList = list();

        DeviceGroup root = new DeviceGroup();
        root.setId( 0 );
        root.setTitle( "Группы устройств" );
        Map<Integer, DeviceGroup> deviceMap = new HashMap<Integer, DeviceGroup>();
        deviceMap.put( root.getId(), root );
        root.setChildren( new ArrayList<DeviceGroup>() );
        for( DeviceGroup d : deviceList )
        {
            deviceMap.put( d.getId(), d );
            d.setChildren( new ArrayList<DeviceGroup>() );
        }

        for( DeviceGroup d : deviceList )
        {
            DeviceGroup parent = deviceMap.get( d.getParentId() );
            if( parent != null )
                parent.getChildren().add( d );
            else
                root.getChildren().add( d );
        }

        return root;
    }
}
