/*
 * Reads contract objects through AbstractEntityAttrDao, which the constructor configures with the
 * object table, its columns and the tables holding parameter values. Type and parameter
 * definitions come from unmodifiable directories created on first request and cached in inherited
 * fields. Rows become ContractObject beans in getFromRS, and list selects one contract's objects
 * by cid, ordered by pos.
 */
package ru.seltevo.bgbilling.kernel.contract.object.server.bean;

import seltevo.billing.common.TimeUtils;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ContractObject;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ContractObjectParam;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ContractObjectType;
import ru.seltevo.bgbilling.kernel.directory.api.common.Directory;
import ru.seltevo.bgbilling.kernel.directory.api.server.ServerDirectoryFactory;
import ru.seltevo.oss.kernel.entity.common.bean.EntitySpec;
import ru.seltevo.oss.kernel.entity.common.bean.EntitySpecAttr;
import ru.seltevo.oss.kernel.entity.server.bean.AbstractEntityAttrDao;

public class ContractObjectDao
    extends AbstractEntityAttrDao<ContractObject>
{
    public ContractObjectDao( Connection con, int userId )
    {
        // Positional table and column names handed to the base DAO: the object table and its
        // columns first, then the value tables for parameters; each null slot supplies no table
        // for that position.
        super( con, 0, userId,
            "object", "cid", "id", "value", "param_id",
            "object_param_value_text", null, "object_param_value_list", "object_param_value_date", null,
            "object_param_value_address", "hid", "address" );
    }

    @Override
    public Directory<? extends EntitySpec> getEntitySpecDirectory()
        throws BGException
    {
        // Created only on the first call and kept in the inherited field, so later calls on this
        // DAO reuse the same directory over this connection.
        if( entitySpecDirectory == null )
            entitySpecDirectory = ServerDirectoryFactory.newUnmodifiableDirectory( ContractObjectType.class, con, 0, true );

        return entitySpecDirectory;
    }

    @Override
    protected Directory<? extends EntitySpecAttr> getEntitySpecAttrDirectory()
        throws BGException
    {
        // Same lazy creation as the type directory, cached in its own inherited field.
        if( entitySpecAttrDirectory == null )
            entitySpecAttrDirectory = ServerDirectoryFactory.newUnmodifiableDirectory( ContractObjectParam.class, con, 0, true );

        return entitySpecAttrDirectory;
    }

    @Override
    protected ContractObject getFromRS( ResultSet rs, boolean loadAttributes, boolean loadEntityTitle )
        throws SQLException, BGException
    {
        // Maps one row; loadAttributes and loadEntityTitle are not consulted, so no parameter
        // values are loaded here and the title comes straight from the title column.
        ContractObject result = new ContractObject();

        result.setId( rs.getInt( "id" ) );
        result.setContractId( rs.getInt( "cid" ) );
        result.setTitle( rs.getString( "title" ) );
        result.setTypeId( rs.getInt( "type_id" ) );
        // date1 and date2 hold the start and end of the object's period, converted from SQL dates
        // to Calendar.
        result.setDateFrom( TimeUtils.convertDateToCalendar( rs.getDate( "date1" ) ) );
        result.setDateTo( TimeUtils.convertDateToCalendar( rs.getDate( "date2" ) ) );
        result.setPosition( rs.getInt( "pos" ) );

        return result;
    }

    public List<ContractObject> list( int contractId ) throws BGException
    {
        // Passes the where clause, order column and bound value to the base list, so for contract
        // 42 it returns the rows with cid=42 ordered by pos.
        return super.list( "cid=?", "pos", contractId );
    }

    @Override
    protected void updateImpl( ContractObject b )
        throws BGException,
            SQLException
    {
        // empty implementation
    }
}
