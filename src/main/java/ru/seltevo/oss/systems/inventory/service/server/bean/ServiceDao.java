/*
 * Reads and writes Service rows through JDBC on top of AbstractIdDao, which provides the
 * connection, the table name, and the list and delete helpers. updateImpl overrides the base
 * class's save step. Inserts, period updates and device state updates use prepared statements that
 * are created on first use and kept in fields, so recycle must be called to close them; the next
 * call after recycle prepares them again. The filtered list builds one query with a
 * flag-or-condition pattern, so each optional filter can be switched off by a parameter. Every
 * SQLException is wrapped in BGException, except in recycle, which logs it.
 */
package ru.seltevo.oss.systems.inventory.service.server.bean;

import seltevo.billing.common.TimeUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.model.AbstractIdDao;
import ru.seltevo.common.worker.Recyclable;
import ru.seltevo.oss.systems.inventory.service.common.bean.Service;

public class ServiceDao
    extends AbstractIdDao<Service>
    implements Recyclable
{
    private static final Logger logger = Logger.getLogger(ServiceDao.class);

    /**
     * These cached statements are null until first use, and recycle sets them back to null.
     */
    private PreparedStatement insertPS;
    private PreparedStatement updatePS;
    private PreparedStatement updateDeviceStatePS;

    public ServiceDao(Connection con)
    {
        super(con, 0, "inv_service");
    }

    /**
     * Filters by contract and product through the inherited list, passing a WHERE fragment and
     * null as its second argument.
     */
    public List<Service> list(int contractId, int productId)
        throws BGException
    {
        return super.list("contractId=? AND productId=?", null, contractId, productId);
    }
    
    /**
     * Возвращает список услуг
     * 
     * @param needNonActive
     *            загружать неактивные услуги?
     * @throws BGException
     */
    public List<Service> list(
            int moduleId, int contractId, int accountId, boolean kernel,
            Date timeFrom, Date timeTo, Date timeFromIntersect, Date timeToIntersect,
            boolean needNonActive, boolean titleLoad)
            throws BGException
    {
        try
        {
            List<Service> result = new ArrayList<>();

            // Each optional filter is written as (? OR condition). The first parameter is true
            // when the filter is off, which makes the clause true whatever the condition gives.
            // Example: accountId 0 sets parameter 2 to true, so rows of every account pass.
            StringBuilder sb = new StringBuilder();
            sb.append("SELECT service.*, spec.title FROM ").append(tableName).append(" AS service");
            // The LEFT JOIN keeps a service whose spec row is missing, but its spec.moduleId is
            // then NULL. Such a row passes the module clause only when the module check is off.
            sb.append(" LEFT JOIN inv_service_spec as spec ON service.serviceSpecId=spec.id ");
            // The module clause keeps a row when the module check is off, when spec.moduleId
            // equals moduleId, or, with kernel true, when the spec has module 0. Example: moduleId
            // 5 with kernel true lets specs of modules 5 and 0 pass.
            sb.append(" WHERE service.contractId=? AND (? OR service.accountId=?)"
                    + " AND ((? OR spec.moduleId=?) OR (? AND spec.moduleId=0))");

            // timeFrom and timeTo bound the period from inside: the service must start at or after
            // timeFrom and end at or before timeTo. A row with a NULL timeTo fails the clause once
            // timeTo is given.
            sb.append(" AND (? OR service.timeFrom>=?)");
            sb.append(" AND (? OR service.timeTo<=?)");

            // The intersect pair keeps services whose period covers the given bounds, counting
            // NULL ends as open. Example: passing the same date D for both returns the services in
            // force at D.
            sb.append(" AND (? OR service.timeFrom IS NULL OR service.timeFrom<=?)");
            sb.append(" AND (? OR service.timeTo IS NULL OR service.timeTo>=?)");
            
            // Without needNonActive, a row with a set timeTo must start before it. A period with
            // timeTo equal to timeFrom is therefore dropped, and so is a NULL timeFrom with a set
            // timeTo, because that comparison yields NULL.
            if (!needNonActive)
                sb.append("\n AND (service.timeTo IS NULL OR service.timeFrom<service.timeTo)");

            sb.append("\n ORDER BY service.timeFrom");

            PreparedStatement ps = con.prepareStatement(sb.toString());

            // Parameter indexes follow the placeholders in order, so adding a placeholder above
            // means renumbering every later set call.
            ps.setInt(1, contractId);
            ps.setBoolean(2, accountId <= 0);
            ps.setInt(3, accountId);
            // A moduleId of zero or less turns the module check off, so only a positive moduleId
            // restricts by spec.moduleId.
            ps.setBoolean(4, moduleId <= 0);
            ps.setInt(5, moduleId);
            ps.setBoolean(6, kernel);

            // When a date is null, its flag switches the clause off and the timestamp parameter
            // that follows has no effect.
            ps.setBoolean(7, timeFrom == null);
            ps.setTimestamp(8, TimeUtils.convertDateToTimestamp(timeFrom));
            ps.setBoolean(9, timeTo == null);
            ps.setTimestamp(10, TimeUtils.convertDateToTimestamp(timeTo));

            ps.setBoolean(11, timeFromIntersect == null);
            ps.setTimestamp(12, TimeUtils.convertDateToTimestamp(timeFromIntersect));

            ps.setBoolean(13, timeToIntersect == null);
            ps.setTimestamp(14, TimeUtils.convertDateToTimestamp(timeToIntersect));

            ResultSet rs = ps.executeQuery();

            while (rs.next())
                result.add(getFromRS(rs));

            // This statement is prepared for each call and closed here, unlike the cached ones.
            ps.close();

            return result;
        }
        catch (SQLException e)
        {
            throw new BGException(e);
        }
    }

    @Override
    protected Service getFromRS(ResultSet rs) throws SQLException, BGException
    {
        Service result = new Service();

        // Only the service table's own columns are read. TimeUtils turns the SQL timestamps into
        // java.util.Date values.
        result.setId(rs.getInt("id"));
        result.setContractId(rs.getInt("contractId"));
        result.setAccountId(rs.getInt("accountId"));
        result.setProductId(rs.getInt("productId"));
        result.setServiceSpecId(rs.getInt("serviceSpecId"));
        result.setTimeFrom(TimeUtils.convertTimestampToDate(rs.getTimestamp("timeFrom")));
        result.setTimeTo(TimeUtils.convertTimestampToDate(rs.getTimestamp("timeTo")));
        // getShort returns 0 for a SQL NULL, so a missing state reads back as STATE_DISABLED.
        result.setDeviceState(rs.getShort("deviceState"));

        return result;
    }
    
    @Override
    protected void updateImpl( Service b ) throws BGException, SQLException
    {
        PreparedStatement ps;

        // An id of zero or less marks a new row to insert; any positive id updates the existing
        // row.
        if ( b.getId() <= 0 ) {
            ps = insertPS;
            
            if (ps == null) {
                // Prepared with RETURN_GENERATED_KEYS so the new id can be read from this
                // statement after executeUpdate.
                ps = insertPS = con.prepareStatement(
                        new StringBuilder("INSERT INTO ").append(tableName)
                        .append(" (contractId, accountId, productId, serviceSpecId, timeFrom, timeTo, deviceState) VALUES (?,?,?,?,?,?,?)").toString(), Statement.RETURN_GENERATED_KEYS);
            }
            ps.setInt( 1, b.getContractId());
            ps.setInt( 2, b.getAccountId());
            ps.setInt( 3, b.getProductId());
            ps.setInt( 4, b.getServiceSpecId());
            ps.setTimestamp( 5, TimeUtils.convertDateToTimestamp(b.getTimeFrom()));
            ps.setTimestamp( 6, TimeUtils.convertDateToTimestamp(b.getTimeTo()));
            ps.setShort(7, b.getDeviceState());
        } else {
            // An update writes only timeFrom and timeTo. Changes to the contract, account,
            // product, spec or deviceState of an existing Service are not stored here; deviceState
            // has its own method.
            ps = updatePS;
            
            if (ps == null) {
                ps = updatePS = con.prepareStatement(
                        new StringBuilder("UPDATE ").append(tableName).append(" SET timeFrom=?, timeTo=? WHERE id=?").toString());
            }
            ps.setTimestamp( 1, TimeUtils.convertDateToTimestamp(b.getTimeFrom()));
            ps.setTimestamp( 2, TimeUtils.convertDateToTimestamp(b.getTimeTo()));
            ps.setInt( 3, b.getId());            
        }
        
        ps.executeUpdate();
        // b still holds its old id at this point, so the check matches the branch taken above. For
        // a new row, an id of 0 becomes the key generated by the insert.
        if ( b.getId() <= 0 )
            b.setId(ServerUtils.lastInsertId(ps));
    }

    /**
     * Сохраняет в БД состояние услуги:
     * <p> {@code -1}   - услуга не активирована, т.к. нет активной связи с продуктом</br>
     * <p> {@code 0}    - услуга деактивирована</br>
     * <p> {@code 1}    - услуга активирована</br>
     * 
     * @throws BGException
     */
    public void updateDeviceState( int contractId, int tvAccountId, int serviceId, short deviceState) throws BGException
    {
        try {
            // The deviceState!=? condition changes no row when the stored state already equals the
            // new one. The row is matched by both contractId and service id.
            PreparedStatement ps = updateDeviceStatePS;
            
            if(ps == null) {
                ps = updateDeviceStatePS = con.prepareStatement(
                        new StringBuilder("UPDATE ").append(tableName)
                                .append(" SET deviceState=? WHERE contractId=? AND id=? AND deviceState!=?").toString());
            }
            ps.setShort( 1, deviceState);
            ps.setInt( 2, contractId);
            ps.setInt( 3, serviceId);
            ps.setShort( 4, deviceState);
            
            ps.executeUpdate();
        } catch ( SQLException ex ) {
            throw new BGException(ex);
        }
    }

    public void delete( int contractId, int id )
        throws BGException
    {
        // The WHERE fragment always includes contractId, so an id that belongs to another contract
        // deletes nothing; deleteByProduct follows the same rule.
        delete( "contractId=? AND id=?", contractId, id );
    }

    public void deleteByProduct( int contractId, int productId )
        throws BGException
    {
        delete( "contractId=? AND productId=?", contractId, productId );
    }
    
    @Override
    public void recycle()
    {
        // Nulling each field makes the next insert or update prepare a fresh statement. A failed
        // close is logged, not thrown.
        try {
            if (insertPS != null) {
                insertPS.close();
                insertPS = null;
            }
            if (updatePS != null) {
                updatePS.close();
                updatePS = null;
            }
            if (updateDeviceStatePS != null) {
                updateDeviceStatePS.close();
                updateDeviceStatePS = null;
            }
        } catch ( SQLException ex ) {
            logger.error(ex.getMessage(), ex);
        }
    }
}
