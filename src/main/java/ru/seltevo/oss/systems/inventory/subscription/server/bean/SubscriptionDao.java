/*
 * Stores contract subscriptions in the inv_subscription table through AbstractIdDao and reads them
 * back joined with their type titles. A single save path, updateImpl, serves three cases chosen by
 * the bean: a new row when the id is not positive, a cancellation when timeTo is set, and a
 * restore when timeTo is null. The public update wraps SQLException in BGException. The list
 * methods build their SQL from flags and bind the time only when one is given, and getFromRS maps
 * each row, adding the type title only for the joined query.
 */
package ru.seltevo.oss.systems.inventory.subscription.server.bean;

import seltevo.billing.common.TimeUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.model.AbstractIdDao;
import ru.seltevo.oss.systems.inventory.subscription.common.bean.Subscription;

public class SubscriptionDao extends AbstractIdDao<Subscription>
{
    public SubscriptionDao(Connection connection, int mid, int userId)
    {
        super(connection, mid, "inv_subscription");
    }

    /**
     * Maps the current row to a Subscription; titleLoad is true only for rows from list, whose
     * LEFT JOIN supplies the type title, which is null when no type matches.
     */
    private Subscription getFromRS(ResultSet rs, boolean titleLoad) throws SQLException
    {
        Subscription result = new Subscription();
        result.setId(rs.getInt("id"));
        result.setContractId(rs.getInt("contractId"));
        result.setServId(rs.getInt("servId"));
        result.setTypeId(rs.getInt("typeId"));
        // NULL in timeTo and unsubscriptionTime marks a subscription still in force, which is what
        // the WHERE clauses of the cancel and restore branches test.
        result.setTimeFrom(TimeUtils.convertTimestampToDate(rs.getTimestamp("timeFrom")));
        result.setTimeTo(TimeUtils.convertTimestampToDate(rs.getTimestamp("timeTo")));
        result.setSubscribeMode(rs.getInt("subscribeMode"));
        result.setSubscribeTime(TimeUtils.convertTimestampToDate(rs.getTimestamp("subscriptionTime")));
        result.setUnsubscribeTime(TimeUtils.convertTimestampToDate(rs.getTimestamp("unsubscriptionTime")));
        result.setUserId(rs.getInt("userId"));

        if(titleLoad) {
            result.setTypeTitle(rs.getString("type.title"));
        }
        return result;
    }

    /**
     * Inherited read path; it skips the type title because only the query in list joins the type
     * table.
     */
    @Override
    protected Subscription getFromRS(ResultSet rs) throws SQLException
    {
        return getFromRS(rs, false);
    }

    /**
     * Lets callers choose checkDeactivated, which the inherited save path fixes at true; SQL
     * failures come back as BGException.
     */
    public void update(Subscription subscription, boolean checkDeactivated) throws BGException
    {
        try
        {
            updateImpl(subscription, checkDeactivated);
        }
        catch (SQLException ex)
        {
            throw new BGException(ex);
        }
    }

    /**
     * The inherited save path always refuses to cancel a subscription that already has an end
     * time.
     */
    @Override
    protected void updateImpl(Subscription subscription) throws BGException, SQLException
    {
        updateImpl(subscription, true);
    }

    protected void updateImpl(Subscription subscription, boolean checkDeactivated) throws BGException, SQLException
    {
        // A non-positive id means the subscription is not stored yet, so every column is inserted
        // and the generated key is written back into the bean, letting the caller see the new id.
        if (subscription.getId() <= 0) {
            // The mode goes to column subscribeMode, the name getFromRS reads it back under.
            String query = new StringBuilder("INSERT INTO ").append(tableName)
                    .append(" (contractId, servId, typeId, subscribeMode, timeFrom, timeTo, subscriptionTime, unsubscriptionTime, userId)")
                    .append(" VALUES (?,?,?,?,?,?,?,?,?)")
                    .toString();
            PreparedStatement ps = con.prepareStatement(query, Statement.RETURN_GENERATED_KEYS);
            ps.setInt(1, subscription.getContractId());
            ps.setInt(2, subscription.getServId());
            ps.setInt(3, subscription.getTypeId());
            ps.setInt(4, subscription.getSubscribeMode());
            ps.setTimestamp(5, TimeUtils.convertDateToTimestamp(subscription.getTimeFrom()));
            ps.setTimestamp(6, TimeUtils.convertDateToTimestamp(subscription.getTimeTo()));
            ps.setTimestamp(7, TimeUtils.convertDateToTimestamp(subscription.getSubscribeTime()));
            ps.setTimestamp(8, TimeUtils.convertDateToTimestamp(subscription.getUnsubscribeTime()));
            ps.setInt(9, subscription.getUserId());
            ps.executeUpdate();
            subscription.setId(ServerUtils.lastInsertId(ps));
            ps.close();
        } else if (subscription.getTimeTo() != null) {

            String query;
            // Cancel branch: both timeTo and unsubscriptionTime receive the bean's timeTo. With
            // checkDeactivated the WHERE also needs timeTo IS NULL, so cancelling a row that
            // already has an end matches no row and raises the message exception; without it the
            // end of a cancelled row is overwritten.
            if (checkDeactivated) {
                query = new StringBuilder("UPDATE ").append(tableName)
                        .append(" SET timeTo=?, unsubscriptionTime=? WHERE id=? AND timeTo IS NULL")
                        .toString();
            } else {
                query = new StringBuilder("UPDATE ").append(tableName)
                        .append(" SET timeTo=?, unsubscriptionTime=? WHERE id=?")
                        .toString();
            }
            PreparedStatement ps = con.prepareStatement(query);
            ps.setTimestamp(1, TimeUtils.convertDateToTimestamp(subscription.getTimeTo()));
            ps.setTimestamp(2, TimeUtils.convertDateToTimestamp(subscription.getTimeTo()));
            ps.setInt(3, subscription.getId());
            try {
                // No affected row also happens when the id does not exist, which produces the same
                // message.
                if (ps.executeUpdate() == 0) {
                    throw new BGMessageException("Подписка уже отменена.");
                }
            } finally {
                ps.close();
            }

        } else {

            // Restore branch, reached when timeTo is null: timeTo is written as the bean's null
            // and unsubscriptionTime as the bean's value, only on a row where both columns are
            // set, that is a cancelled one; otherwise nothing changes and the message says the
            // subscription cannot be restored.
            String query = new StringBuilder("UPDATE ").append(tableName)
                    .append(" SET timeTo=?, unsubscriptionTime=? WHERE id=? AND (timeTo IS NOT NULL AND unsubscriptionTime IS NOT NULL)")
                    .toString();
            PreparedStatement ps = con.prepareStatement(query);
            ps.setTimestamp(1, TimeUtils.convertDateToTimestamp(subscription.getTimeTo()));
            ps.setTimestamp(2, TimeUtils.convertDateToTimestamp(subscription.getUnsubscribeTime()));
            ps.setInt(3, subscription.getId());
            try {
                if (ps.executeUpdate() == 0) {
                    throw new BGMessageException("Эту подписку нельзя восстановить!");
                }
            } finally {
                ps.close();
            }
        }
    }

    /**
     * Shortcut with history off and non-active rows kept, so a subscription whose timeTo equals
     * its timeFrom is still listed if it ends at or after the time.
     */
    public List<Subscription> list(int contractId, Date time) throws BGException
    {
        return list(contractId, time, false, true);
    }

    /**
     * With a date, history picks rows that ended strictly before it, otherwise rows still open or
     * ending at or after it; a null date drops the time filter, and history then has no effect.
     */
    public List<Subscription> list(int contractId, Date date, boolean history, boolean needNonActive) throws BGException
    {
        try {
            List<Subscription> result = new ArrayList<Subscription>();

            StringBuilder sb = new StringBuilder();
            sb.append("SELECT subscription.*, type.title FROM ").append(tableName).append(" AS subscription");
            sb.append(" LEFT JOIN tariff_option as type ON subscription.typeId=type.id ");
            sb.append(" WHERE subscription.contractId=?");
            if (date != null) {
                if (history) {
                    sb.append("\n AND (subscription.timeTo IS NOT NULL AND ?>subscription.timeTo)");
                } else {
                    sb.append("\n AND (subscription.timeTo IS NULL OR ?<=subscription.timeTo)");
                }
            }
            if (!needNonActive) {
                // Drops rows whose timeFrom is not before timeTo; for example a subscription
                // cancelled at the moment it began has equal times and is excluded, while an open
                // one with timeTo NULL stays.
                sb.append("\n AND (subscription.timeTo IS NULL OR subscription.timeFrom<subscription.timeTo)");
            }
            // Results come out in ascending start time.
            sb.append("\n ORDER BY subscription.timeFrom");

            PreparedStatement ps = con.prepareStatement(sb.toString());
            ps.setInt(1, contractId);
            if (date != null) {
                // The date is placeholder 2 only because it is appended right after contractId;
                // any placeholder added before it must shift this index.
                ps.setTimestamp(2, TimeUtils.convertDateToTimestamp(date));
            }
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                result.add(getFromRS(rs, true));
            }
            ps.close();

            return result;
        } catch (SQLException e) {
            throw new BGException(e);
        }
    }
}
