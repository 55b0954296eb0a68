/*
 * Reads and writes subscription modes in the inv_subscription_mode table through AbstractIdDao and
 * exposes them as a Directory. getFromRS maps one row per mode, and updateImpl inserts or updates
 * by id, binding the shared columns once for both statements. The list overloads call the
 * inherited list with a condition and order by id. Lookup by title is not supported.
 */
package ru.seltevo.oss.systems.inventory.subscription.server.bean;

import seltevo.billing.common.TimeUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.directory.api.common.Directory;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.model.AbstractIdDao;
import ru.seltevo.oss.systems.inventory.subscription.common.bean.SubscriptionMode;

public class SubscriptionModeDao extends AbstractIdDao<SubscriptionMode> implements Directory<SubscriptionMode>
{
    public SubscriptionModeDao(Connection con, int mid)
    {
        super(con, mid, "inv_subscription_mode");
    }

    @Override
    protected SubscriptionMode getFromRS(ResultSet rs) throws SQLException, BGException
    {
          SubscriptionMode result = new SubscriptionMode();
          result.setId(rs.getInt("id"));
          result.setTitle(rs.getString("title"));
          result.setTypeId(rs.getInt("typeId"));
          // dateFrom and dateTo are SQL DATE columns; a NULL bound leaves the period open on that
          // side, as the filter in list reads it.
          result.setDateFrom(TimeUtils.convertSqlDateToDate(rs.getDate("dateFrom")));
          result.setDateTo(TimeUtils.convertSqlDateToDate(rs.getDate("dateTo")));
          result.setPeriodMode(rs.getInt("periodMode"));
          result.setPeriodValue(rs.getInt("periodValue"));
          result.setUnsubscribeMode(rs.getInt("unsubscribeMode"));
          return result;
    }

    @Override
    protected void updateImpl(SubscriptionMode subscriptionMode) throws BGException, SQLException
    {
        PreparedStatement ps;
        // The INSERT has seven placeholders and the UPDATE eight; the id is bound at 8 only for
        // the update, and positions 1 to 7 are set below for either statement, so both column
        // lists must keep the same order.
        if (subscriptionMode.getId() <= 0) {
            ps = con.prepareStatement(new StringBuilder()
                    .append("INSERT INTO ").append(tableName)
                    .append(" (title, typeId, dateFrom, dateTo, periodMode, periodValue, unsubscribeMode)")
                    .append(" VALUES (?, ?, ?, ?, ?, ?, ?)")
                    .toString(), Statement.RETURN_GENERATED_KEYS);
        } else {
            ps = con.prepareStatement(new StringBuilder()
                    .append("UPDATE ").append(tableName)
                    .append(" SET title=?, typeId=?, dateFrom=?, dateTo=?, periodMode=?, periodValue=?, unsubscribeMode=?")
                    .append(" WHERE id=?")
                    .toString());
            ps.setInt(8, subscriptionMode.getId());
        }
        ps.setString(1, subscriptionMode.getTitle());
        ps.setInt(2, subscriptionMode.getTypeId());
        ps.setDate(3, TimeUtils.convertDateToSqlDate(subscriptionMode.getDateFrom()));
        ps.setDate(4, TimeUtils.convertDateToSqlDate(subscriptionMode.getDateTo()));
        ps.setInt(5, subscriptionMode.getPeriodMode());
        ps.setInt(6, subscriptionMode.getPeriodValue());
        ps.setInt(7, subscriptionMode.getUnsubscribeMode());
        ps.executeUpdate();
        // The id is still non-positive after a new row is inserted, so this check picks inserts
        // and stores the generated key in the bean.
        if (subscriptionMode.getId() <= 0) {
            subscriptionMode.setId(ServerUtils.lastInsertId(ps));
        }
        ps.close();
    }

    @Override
    public SubscriptionMode get(String title) throws BGException
    {
        // A caller that looks a mode up by title through Directory gets an unchecked exception,
        // not a BGException.
        throw new UnsupportedOperationException();
    }

    @Override
    public List<SubscriptionMode> list() throws BGException
    {
        // Passes null as the condition to the inherited list, sorted by id.
        return list(null, "id");
    }

    public List<SubscriptionMode> list(int subsriptionTypeId, Date date) throws BGException
    {
        // The four placeholders take, in order, the type id, the no-date flag and the date twice;
        // both period bounds are inclusive, so a mode whose dateTo equals the date is still
        // listed.
        java.sql.Date sqlDate = TimeUtils.convertDateToSqlDate(date);
        // without a date the boolean parameter switches the period filter off
        return list("typeId=? AND (? OR ((dateFrom IS NULL OR dateFrom<=?) AND (dateTo IS NULL OR ?<=dateTo)))", "id",
                subsriptionTypeId, sqlDate == null, sqlDate, sqlDate);
    }
}
