/*
 * Reads and writes device type rows for one module. getFromRS copies a result row column by column
 * into an InventoryDeviceType. updateImpl validates a type, then either inserts it or updates the
 * row with its id, and on insert writes the generated key back into the object. All SQL uses the
 * inherited tableName field.
 */
package ru.seltevo.oss.systems.inventory.device.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.oss.systems.inventory.device.common.bean.InventoryDeviceType;
import ru.seltevo.oss.systems.inventory.resource.server.bean.DeviceTypeDao;

/**
 * Справочник типов устройств модуля, таблица inv_device_type_&lt;mid&gt;.
 */
public class InventoryDeviceTypeDao
    extends DeviceTypeDao<InventoryDeviceType>
{
    public InventoryDeviceTypeDao( Connection con, int mid )
    {
        super( con, mid, "inv_device_type" );
    }

    @Override
    protected InventoryDeviceType newDeviceType()
    {
        return new InventoryDeviceType();
    }

    @Override
    protected InventoryDeviceType getFromRS( ResultSet rs )
        throws SQLException, BGException
    {
        // Starts from newDeviceType(), so the row is mapped onto the same kind of object this
        // class creates elsewhere.
        InventoryDeviceType result = newDeviceType();
        result.setId( rs.getInt( "id" ) );
        result.setTitle( rs.getString( "title" ) );
        result.setDeviceEntitySpecId( rs.getInt( "deviceEntitySpecId" ) );
        result.setDeviceManagerClass( rs.getString( "deviceManagerClass" ) );
        result.setSaHandlerClass( rs.getString( "saHandlerClass" ) );
        result.setProtocolHandlerClass( rs.getString( "protocolHandlerClass" ) );
        result.setServiceActivationType( rs.getInt( "serviceActivationType" ) );
        result.setManagmentType( rs.getInt( "managmentType" ) );
        // activeConfigId is read here but is not among the columns updateImpl writes, so saving a
        // type leaves that column as it already is in the row.
        result.setActiveConfigId( rs.getInt( "activeConfigId" ) );
        result.setConfig( rs.getString( "config" ) );
        result.setComment( rs.getString( "comment" ) );
        result.setSource( rs.getBoolean( "source" ) );
        return result;
    }

    @Override
    protected void updateImpl( InventoryDeviceType type )
        throws BGException, SQLException
    {
        // A null type or a blank title is rejected before any statement is prepared.
        if( type == null || Utils.isBlankString( type.getTitle() ) )
        {
            throw new BGIllegalArgumentException();
        }

        PreparedStatement ps;
        // An id of zero or below means a new type: id 0 gives an INSERT, id 5 gives UPDATE ...
        // WHERE id=5. RETURN_GENERATED_KEYS is requested so the new key can be read from the
        // statement after executing.
        if( type.getId() <= 0 )
        {
            ps = con.prepareStatement( "INSERT INTO " + tableName
                + " (title, deviceEntitySpecId, deviceManagerClass, saHandlerClass, protocolHandlerClass, serviceActivationType, managmentType, config, comment, source)"
                + " VALUES (?,?,?,?,?,?,?,?,?,?)", Statement.RETURN_GENERATED_KEYS );
        }
        else
        {
            ps = con.prepareStatement( "UPDATE " + tableName
                + " SET title=?, deviceEntitySpecId=?, deviceManagerClass=?, saHandlerClass=?, protocolHandlerClass=?, serviceActivationType=?, managmentType=?, config=?, comment=?, source=?"
                + " WHERE id=?" );
            // The id is parameter 11, after the ten SET columns. Parameters 1 to 10 below are
            // bound for both statements, so their order must match the column lists of the INSERT
            // and the UPDATE alike.
            ps.setInt( 11, type.getId() );
        }
        ps.setString( 1, type.getTitle() );
        ps.setInt( 2, type.getDeviceEntitySpecId() );
        ps.setString( 3, type.getDeviceManagerClass() );
        ps.setString( 4, type.getSaHandlerClass() );
        ps.setString( 5, type.getProtocolHandlerClass() );
        ps.setInt( 6, type.getServiceActivationType() );
        ps.setInt( 7, type.getManagmentType() );
        // Only config and comment pass through Utils.maskNull; the other string columns are bound
        // as they come.
        ps.setString( 8, Utils.maskNull( type.getConfig() ) );
        ps.setString( 9, Utils.maskNull( type.getComment() ) );
        ps.setBoolean( 10, type.isSource() );
        ps.executeUpdate();

        // The same id test as above tells whether a key was generated. The key is written into the
        // caller's object, so its id is usable right after saving.
        if( type.getId() <= 0 )
        {
            type.setId( ServerUtils.lastInsertId( ps ) );
        }
        ps.close();
    }
}
