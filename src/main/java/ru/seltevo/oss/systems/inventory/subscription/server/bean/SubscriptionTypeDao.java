/*
 * Reads and writes subscription types in the tariff_option table, the same table
 * SubscriptionDao.list joins for type titles. getFromRS turns the string columns of tariff ids,
 * dependencies and incompatible types into integer sets with Utils, and updateImpl writes them
 * back as strings, inserting or updating by id. The list overloads call the inherited list ordered
 * by title, and one of them filters by date.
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
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.AbstractIdDao;
import ru.seltevo.oss.systems.inventory.subscription.common.bean.SubscriptionType;

public class SubscriptionTypeDao extends AbstractIdDao<SubscriptionType> implements Directory<SubscriptionType>
{
    public SubscriptionTypeDao(Connection con, int moduleId)
    {
        super(con, moduleId, " tariff_option ");
    }

    public List<SubscriptionType> list(Date date) throws BGException
    {
        java.sql.Date sqlDate = TimeUtils.convertDateToSqlDate(date);

        // Keeps types valid on the given date, with both bounds inclusive and NULL meaning open;
        // the date is bound twice, once for each bound.
        return list("(date1 IS NULL OR date1<=?) AND (date2 IS NULL OR ?<=date2)", "title",
                sqlDate, sqlDate);
    }

    @Override
    protected SubscriptionType getFromRS(ResultSet rs) throws SQLException
    {
        SubscriptionType result = new SubscriptionType();
        result.setId(rs.getInt("id"));
        result.setTitle(rs.getString("title"));
        result.setTariffIdSet(Utils.toIntegerSet(rs.getString("tariffIds")));
        result.setContractGroups(rs.getLong("contractGroups"));
        result.setComment(rs.getString("comment"));
        result.setDescription(rs.getString("description"));
        // The dates are read as java.sql.Date directly, while SubscriptionModeDao converts its
        // dates through TimeUtils.
        result.setDateFrom(rs.getDate("dateFrom"));
        result.setDateTo(rs.getDate("dateTo"));
        result.setDepends(Utils.toIntegerSet(rs.getString("depends")));
        result.setIncompatible(Utils.toIntegerSet(rs.getString("incompatible")));
        result.setHideForCustomer(rs.getBoolean("hideForCustomer"));
        result.setHideActivationForCustomer(rs.getBoolean("hideActivationForCustomer"));
        return result;
    }

    @Override
    protected void updateImpl(SubscriptionType option) throws BGException, SQLException
    {
        PreparedStatement ps;
        // Eleven placeholders for the insert, twelve for the update with the id last; positions 1
        // to 11 are shared, so both column lists must stay in the same order.
        if (option.getId() <= 0) {
            ps = con.prepareStatement(new StringBuilder()
                    .append("INSERT INTO ").append(tableName)
                    .append(" (title, tariffIds, contractGroups, comment, description, dateFrom, dateTo, depends, incompatible, hideForCustomer, hideActivationForCustomer)")
                    .append(" VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")
                    .toString(), Statement.RETURN_GENERATED_KEYS);
        } else {
            ps = con.prepareStatement(new StringBuilder()
                    .append("UPDATE ").append(tableName)
                    .append(" SET title=?, tariffIds=?, contractGroups=?, comment=?, description=?, dateFrom=?, dateTo=?, depends=?, incompatible=?, hideForCustomer=?, hideActivationForCustomer=?")
                    .append(" WHERE id=?")
                    .toString());
            ps.setInt(12, option.getId());
        }
        ps.setString(1, option.getTitle());
        // The sets are stored by Utils.toString and parsed back by Utils.toIntegerSet in
        // getFromRS, so these two must keep one format.
        ps.setString(2, Utils.toString(option.getTariffIdSet()));
        ps.setLong(3, option.getContractGroups());
        ps.setString(4, option.getComment());
        ps.setString(5, option.getDescription());
        ps.setDate(6, TimeUtils.convertDateToSqlDate(option.getDateFrom()));
        ps.setDate(7, TimeUtils.convertDateToSqlDate(option.getDateTo()));
        ps.setString(8, Utils.toString(option.getDepends()));
        ps.setString(9, Utils.toString(option.getIncompatible()));
        ps.setBoolean(10, option.isHideForCustomer());
        ps.setBoolean(11, option.isHideActivationForCustomer());
        ps.executeUpdate();
        // New rows get the generated key written into the bean, so the caller can see the new id.
        if (option.getId() <= 0) {
            option.setId(ServerUtils.lastInsertId(ps));
        }
        ps.close();
    }

    @Override
    public SubscriptionType get(String title) throws BGException
    {
        // A caller that looks a type up by title through Directory gets an unchecked exception,
        // not a BGException.
        throw new UnsupportedOperationException();
    }

    @Override
    public List<SubscriptionType> list() throws BGException
    {
        // Passes null as the condition to the inherited list, ordered by title like list(Date).
        return list(null, "title");
    }
}
