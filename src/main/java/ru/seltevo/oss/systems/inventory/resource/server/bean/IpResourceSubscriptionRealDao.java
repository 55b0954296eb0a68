/*
 * Stores address ranges assigned to subscribers, without a pool reference, through the inherited
 * AbstractIdDao operations, and finds a subscriber's assignment that still holds on a date.
 * getFromRS maps one row, and updateImpl inserts or updates depending on the id. findFromDate
 * builds its own query and maps the first row returned with getFromRS.
 */
package ru.seltevo.oss.systems.inventory.resource.server.bean;

import seltevo.billing.common.TimeUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.model.AbstractIdDao;
import ru.seltevo.oss.systems.inventory.resource.common.bean.IpResourceSubscriptionReal;

public class IpResourceSubscriptionRealDao
        extends AbstractIdDao<IpResourceSubscriptionReal> {

    public IpResourceSubscriptionRealDao(Connection con, int mid) {
        super(con, mid, "inv_ip_resource_subscription_real");
    }

    @Override
    protected IpResourceSubscriptionReal getFromRS(ResultSet rs)
            throws SQLException, BGException {
        final IpResourceSubscriptionReal result = new IpResourceSubscriptionReal();

        // No ipResourceId column is read, since the table holds only the range, the dates and the
        // subscriber.
        result.setId(rs.getInt("id"));
        result.setAddressFrom(rs.getBytes("addressFrom"));
        result.setAddressTo(rs.getBytes("addressTo"));
        result.setDateFrom(TimeUtils.convertSqlDateToDate(rs.getDate("dateFrom")));
        result.setDateTo(TimeUtils.convertSqlDateToDate(rs.getDate("dateTo")));
        result.setSubscriberId(rs.getInt("subscriberId"));
        result.setSubscriberTitle(rs.getString("subscriberTitle"));

        return result;
    }

    @Override
    protected void updateImpl(IpResourceSubscriptionReal b)
            throws BGException, SQLException {

        PreparedStatement ps;

        // A non-positive id inserts the row and requests generated keys. Otherwise the id goes to
        // parameter 7 after the six shared columns, which are bound after the branch, so both
        // column lists must keep the same order.
        if (b.getId() <= 0) {
            ps = con.prepareStatement(new StringBuilder("INSERT INTO").append(" ").append(tableName)
                    .append(" (addressFrom, addressTo, ") // 1 2
                    .append(" dateFrom, dateTo, subscriberId, subscriberTitle )") // 3 4 5 6
                    .append(" VALUES (?,?,?,?,?,?)").toString(), Statement.RETURN_GENERATED_KEYS);
        } else {
            ps = con.prepareStatement(new StringBuilder("UPDATE").append(" ").append(tableName)
                    .append(" SET  addressFrom=?, addressTo=?,") // 1 2
                    .append(" dateFrom=?, dateTo=?, subscriberId=?, subscriberTitle = ?") // 3 4 5 6
                    .append(" WHERE id=?").toString());

            ps.setInt(7, b.getId());
        }
        ps.setBytes(1, b.getAddressFrom());
        ps.setBytes(2, b.getAddressTo());
        ps.setDate(3, TimeUtils.convertDateToSqlDate(b.getDateFrom()));
        ps.setDate(4, TimeUtils.convertDateToSqlDate(b.getDateTo()));
        ps.setInt(5, b.getSubscriberId());
        ps.setString(6, b.getSubscriberTitle());
        ps.executeUpdate();

        // The id is still the old one here, so only an insert copies the generated key into the
        // bean.
        if (b.getId() <= 0) {
            b.setId(ServerUtils.lastInsertId(ps));
        }
        ps.close();
    }

    /**
     * Поиск назначения адресов подписчику, действующего на дату.
     *
     * @param subscriberId код подписчика.
     * @param addressFrom  начало диапазона.
     * @param addressTo    конец диапазона.
     * @param dateFrom     дата начала назначения.
     * @return {@link IpResourceSubscriptionReal} содержащий назначенный адрес или null
     */
    public IpResourceSubscriptionReal findFromDate(int subscriberId, byte[] addressFrom, byte[] addressTo, Date dateFrom)
            throws BGException {
        // A null addressTo turns the search into one for the single address addressFrom.
        if (addressTo == null) {
            addressTo = addressFrom;
        }
        IpResourceSubscriptionReal result = null;
        try {
            StringBuilder sb = new StringBuilder(100);
            sb.append(new StringBuilder("SELECT *")
                    .append(" FROM ").append(tableName).append(" as subscription")
                    .append(" WHERE 1=1")
                    .append(" AND ").append("(subscription.dateTo IS NULL OR subscription.dateTo>=?)").toString());
            // A row matches when its range overlaps the requested one, starting at or before
            // addressTo and ending at or after addressFrom. Only the end date is checked, so an
            // assignment that starts after dateFrom also matches. The subscriber id is appended as
            // a literal.
            sb.append(" AND (subscription.addressFrom<=?)"
                    + " AND (subscription.addressTo>=?)");
            sb.append(new StringBuilder(" AND subscription.subscriberId = ").append(subscriberId).toString());

            PreparedStatement ps = con.prepareStatement(sb.toString());

            java.sql.Date todaySql = TimeUtils.convertDateToSqlDate(dateFrom);

            int k = 1;
            ps.setDate(k++, todaySql); // назначение не должно истечь раньше заданной даты
            ps.setBytes(k++, addressTo);
            ps.setBytes(k++, addressFrom);

            ResultSet rs = ps.executeQuery();
            // Only the first row is mapped. The query has no ORDER BY, so when several rows match,
            // the database decides which one comes first.
            if (rs.next()) {
                result = getFromRS(rs);
            }
            rs.close();
            ps.close();

            return result;

        } catch (SQLException ex) {
            throw new BGException(ex);
        }
    }
}
