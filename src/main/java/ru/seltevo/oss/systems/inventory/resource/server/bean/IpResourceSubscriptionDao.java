/*
 * Reads and writes IP address range assignments of pools to subscribers in one table, and searches
 * the pools for a range that is free or already held. Row mapping (getFromRS) and saving
 * (updateImpl) plug into the inherited AbstractIdDao operations, which the filtered list, delete
 * and get helpers also call. listRuntime reads only ids and address bounds. findFree and
 * findSubscribed share one private search. It left-joins pools with their subscriptions, groups
 * the joined rows per pool, and drops any pool that another subscriber holds.
 */
package ru.seltevo.oss.systems.inventory.resource.server.bean;

import seltevo.billing.common.TimeUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.AbstractIdDao;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.Result;
import ru.seltevo.oss.systems.inventory.resource.common.bean.IpResource;
import ru.seltevo.oss.systems.inventory.resource.common.bean.IpResourceSubscription;

/**
 * The table name is kept in the inherited tableName field and pasted into every SQL text. The pool
 * table name in find is built from mid instead.
 */
public class IpResourceSubscriptionDao
    extends AbstractIdDao<IpResourceSubscription>
{
    public IpResourceSubscriptionDao(Connection con, int mid)
    {
        // The public constructor fixes the table name; the protected one lets a subclass run the
        // same SQL against another table with the same columns.
        this(con, mid, "inv_ip_resource_subscription");
    }

    protected IpResourceSubscriptionDao(Connection con, int mid, String tableName)
    {
        super(con, mid, tableName);
    }

    @Override
    protected IpResourceSubscription getFromRS(ResultSet rs)
        throws SQLException
    {
        // Reads unqualified column labels, so it fits queries over this table alone; the joined
        // query in find uses getSubscriptionFromRS instead. Dates go through TimeUtils to become
        // java.util.Date values.
        final IpResourceSubscription result = new IpResourceSubscription();

        result.setId(rs.getInt("id"));
        result.setIpResourseId(rs.getInt("ipResourceId"));
        result.setAddressFrom(rs.getBytes("addressFrom"));
        result.setAddressTo(rs.getBytes("addressTo"));
        result.setDateFrom(TimeUtils.convertSqlDateToDate(rs.getDate("dateFrom")));
        result.setDateTo(TimeUtils.convertSqlDateToDate(rs.getDate("dateTo")));
        result.setSubscriberId(rs.getInt("subscriberId"));
        result.setSubscriberTitle(rs.getString("subscriberTitle"));

        return result;
    }

    /**
     * List of subscription that cross specified dates interval.
     */
    public List<IpResourceSubscription> list(int ipResourceId, Date dateFrom, Date dateTo)
        throws BGException
    {
        // Each date is bound twice: once for the "? IS NULL" test, which turns a null bound into
        // no limit, and once for the comparison. A subscription crosses the interval when it ends
        // on or after dateFrom and starts on or before dateTo, and a null end counts as open.
        // Example: for a request of 1 to 31 March, a subscription from 15 February with no end
        // matches, but one ending 28 February does not.
        java.sql.Date sqlDateFrom = TimeUtils.convertDateToSqlDate(dateFrom);
        java.sql.Date sqlDateTo = TimeUtils.convertDateToSqlDate(dateTo);

        return list("ipResourceId=?"
                    +" AND (dateTo IS NULL OR ? IS NULL OR dateTo>=?)"
                    +" AND (dateFrom IS NULL OR ? IS NULL OR dateFrom<=?)",
                    "addressFrom", ipResourceId, sqlDateFrom, sqlDateFrom, sqlDateTo, sqlDateTo);
    }

    /**
     * List of addresses ranges (from - to) that cross specified dates interval.
     */
    public List<IpResourceSubscriptionRuntime> listRuntime(int ipResourceId, Date dateFrom, Date dateTo)
        throws BGException
    {
        try {
            List<IpResourceSubscriptionRuntime> result = new ArrayList<>(100);

            // Uses the same crossing test as list but selects only id and both address bounds,
            // ordered by addressFrom. The loop below reads columns 1 to 3 by position, so the
            // SELECT order must stay as it is.
            PreparedStatement ps = con.prepareStatement(
                    new StringBuilder("SELECT id, addressFrom, addressTo")
                        .append(" FROM ").append(tableName)
                        .append(" WHERE ipResourceId=?")
                        .append(" AND (dateTo IS NULL OR ? IS NULL OR dateTo>=?)")
                        .append(" AND (dateFrom IS NULL OR ? IS NULL OR dateFrom<=?)")
                        .append(" ORDER BY addressFrom").toString());

            java.sql.Date dateFromSql = TimeUtils.convertDateToSqlDate(dateFrom);
            java.sql.Date dateToSql = TimeUtils.convertDateToSqlDate(dateTo);
            int k = 1;
            // Bind order follows the placeholders: the resource id, then dateFrom twice (null
            // test, then comparison), then dateTo twice.
            ps.setInt(k++, ipResourceId);
            ps.setDate(k++, dateFromSql);
            ps.setDate(k++, dateFromSql);
            ps.setDate(k++, dateToSql);
            ps.setDate(k++, dateToSql);
            ResultSet rs = ps.executeQuery();
            while(rs.next()) {
                result.add(new IpResourceSubscriptionRuntime(rs.getInt(1), rs.getBytes(2), rs.getBytes(3)));
            }
            rs.close();
            ps.close();

            return result;
        } catch (SQLException ex) {
            throw new BGException(ex);
        }
    }

    /**
     * List of subscription that cross specified dates interval.
     */
    public Result<IpResourceSubscription> list(int ipResourceId, Date dateFrom, Date dateTo, Page page)
        throws BGException
    {
        // Paged variant: it uses the same filter and bindings as the list above and hands the Page
        // to the inherited paged list.
        java.sql.Date sqlDateFrom = TimeUtils.convertDateToSqlDate(dateFrom);
        java.sql.Date sqlDateTo = TimeUtils.convertDateToSqlDate(dateTo);

        return list(page, "ipResourceId=?"
                    +" AND (dateTo IS NULL OR ? IS NULL OR dateTo>=?)"
                    +" AND (dateFrom IS NULL OR ? IS NULL OR dateFrom<=?)",
                    "addressFrom", ipResourceId, sqlDateFrom, sqlDateFrom, sqlDateTo, sqlDateTo);
    }

    @Override
    protected void updateImpl(IpResourceSubscription b)
        throws BGException, SQLException
    {
        PreparedStatement ps;

        // A non-positive id means a new row, which is inserted with generated keys requested.
        // Otherwise the row with that id is updated, and the id goes to parameter 8 after the
        // seven shared columns.
        if (b.getId() <= 0) {
            ps = con.prepareStatement(new StringBuilder("INSERT INTO").append(" ").append(tableName)
                    .append(" (ipResourceId, addressFrom, addressTo, ") // 1 2 3
                    .append(" dateFrom, dateTo, subscriberId, subscriberTitle )") // 4 5 6 7
                    .append(" VALUES (?,?,?,?,?,?,?)").toString(), Statement.RETURN_GENERATED_KEYS);
        } else {
            ps = con.prepareStatement(new StringBuilder("UPDATE").append(" ").append(tableName)
                    .append(" SET ipResourceId=?, addressFrom=?, addressTo=?,") // 1 2 3
                    .append(" dateFrom=?, dateTo=?, subscriberId=?, subscriberTitle = ?") // 4 5 6 7
                    .append(" WHERE id=?").toString());

            ps.setInt(8, b.getId());
        }
        // Parameters 1 to 7 are bound after the branch for both statements, so the column order in
        // the INSERT and UPDATE texts must stay identical.
        ps.setInt(1, b.getIpResourseId());
        ps.setBytes(2, b.getAddressFrom());
        ps.setBytes(3, b.getAddressTo());
        ps.setDate(4, TimeUtils.convertDateToSqlDate(b.getDateFrom()));
        ps.setDate(5, TimeUtils.convertDateToSqlDate(b.getDateTo()));
        ps.setInt(6, b.getSubscriberId());
        ps.setString(7, b.getSubscriberTitle());
        ps.executeUpdate();

        // b still holds its old id here, so this test detects the insert case and copies the
        // generated key into the bean.
        if (b.getId() <= 0) {
            b.setId(ServerUtils.lastInsertId(ps));
        }
        ps.close();
    }

    public int deleteBySubsciberId(int subscriberId)
        throws BGException
    {
        // Deletes the rows matching the subscriber id through the inherited delete and returns its
        // int result.
        return delete("subscriberId=?", subscriberId);
    }

    public IpResourceSubscription findSubscribed(int subscriberId)
        throws BGException
    {
        // Looks up a subscription by subscriber id through the inherited get.
        return get("subscriberId=?", subscriberId);
    }

    /**
     * Поиск пула содержащего не назначеный адрес.
     * @param ipResourceCategoryIds фильтр по списку категорий (если не указан учитываются все категории).
     * @param ipResourceId фильтр по конкретному ресурсу (если не указан, учитываются все ресурсы).
     * @param addressFrom начало диапазона.
     * @param addressTo конец диапазона.
     * @param dateFrom дата начала назначения.
     * @param dateTo дата конца назначения.
     * @param subscriberId код подписчика чей адрес не должен учитываться.
     * @return  массив из двух объектов {@link IpResource} описывающий пул в котором найден свободный адрес
     *          и {@link IpResourceSubscription} содержащий занятый адрес или его часть (т.к. в пуле ещё могут быть свободные).
     */
    public Object[] findFree(Collection<Integer> ipResourceCategoryIds,
                             int ipResourceId, byte[] addressFrom, byte[] addressTo,
                             Date dateFrom, Date dateTo, int subscriberId)
        throws BGException
    {
        // Overlap mode: any subscription that crosses the requested range blocks its pool unless
        // it belongs to subscriberId.
        return find(ipResourceCategoryIds, ipResourceId, addressFrom, addressTo, dateFrom, dateTo, subscriberId, true);
    }

    /**
     * Поиск пула содержащего назначенный адрес.
     * @param ipResourceCategoryIds фильтр по списку категорий (если не указан учитываются все категории).
     * @param ipResourceId фильтр по конкретному ресурсу (если не указан, учитываются все ресурсы).
     * @param addressFrom начало диапазона.
     * @param addressTo конец диапазона.
     * @param dateFrom дата начала назначения.
     * @param dateTo дата конца назначения.
     * @param subscriberId код подписчика чей адрес не должен учитываться.
     * @return  массив из двух объектов {@link IpResource} описывающий пул в котором найден назначеный адрес
     *          и {@link IpResourceSubscription} содержащий назначенный адрес.
     */
    public Object[] findSubscribed(Set<Integer> ipResourceCategoryIds,
                                   int ipResourceId, byte[] addressFrom, byte[] addressTo,
                                   Date dateFrom, Date dateTo, int subscriberId)
            throws BGException
    {
        // Exact mode: only subscriptions whose two bounds equal the requested range are joined,
        // and a positive subscriberId must own them.
        return find(ipResourceCategoryIds, ipResourceId, addressFrom, addressTo, dateFrom, dateTo, subscriberId, false);
    }

    private Object[] find(Collection<Integer> ipResourceCategoryIds,
                          int ipResourceId, byte[] addressFrom, byte[] addressTo,
                          Date dateFrom, Date dateTo, int subscriberId, boolean free)
            throws BGException
    {
        try {
            StringBuilder sb = new StringBuilder(100);
            // The subscription conditions sit in the ON clause, so the LEFT JOIN still yields a
            // row with null subscription columns for a pool with nothing matching; such a pool
            // counts as free. Only the subscription start test lets a null requested dateTo mean
            // no limit.
            sb.append(new StringBuilder("SELECT resource.*, subscription.*")
                    .append(" FROM inv_ip_resource_").append(mid).append(" as resource")
                    .append(" LEFT JOIN ").append(tableName).append(" as subscription")
                    .append(" ON subscription.ipResourceId=resource.id")
                    .append(" AND (subscription.dateFrom IS NULL OR ? IS NULL OR subscription.dateFrom<=?)")
                    .append(" AND (subscription.dateTo IS NULL OR subscription.dateTo>=?)").toString());
            if(free) {
                 // A subscription overlaps the request when it starts at or before addressTo and
                 // ends at or after addressFrom, which is why addressTo is bound first below.
                 sb.append(" AND (subscription.addressFrom IS NULL OR subscription.addressFrom<=?)" )
                   .append(" AND (subscription.addressTo IS NULL OR subscription.addressTo>=?)");
            } else {
                 sb.append(" AND (subscription.addressFrom=?)" )
                   .append(" AND (subscription.addressTo=?)");
            }
            sb.append(" WHERE 1=1");
            // Category ids, subscriber id and resource id are appended as literals, not
            // placeholders, so they do not shift the parameter indexes bound below. A null or
            // empty category collection adds no filter.
            if (ipResourceCategoryIds != null && ipResourceCategoryIds.size() > 0) {
                sb.append(" AND resource.categoryId IN (").append(Utils.toString(ipResourceCategoryIds)).append(")");
            }
            // This test sits in WHERE rather than ON, so in exact mode it removes pool rows that
            // lack a subscription of that subscriber.
            if(!free && subscriberId > 0) {
                sb.append(" AND subscription.subscriberId=").append(subscriberId);
            }
            if(ipResourceId > 0) {
                 sb.append(" AND resource.id=").append(ipResourceId);
            }
            // Учитывать только те пулы, срок действия которых охватывает запрашиваемый интервал дат
            sb.append(" AND (resource.dateFrom IS NULL OR resource.dateFrom<=?)")
                .append(" AND (resource.dateTo IS NULL OR (? IS NOT NULL AND resource.dateTo>=?))");
            // The pool must contain the whole requested range. Addresses are compared by the
            // database as byte values.
            sb.append(" AND (resource.addressFrom IS NULL OR resource.addressFrom<=?)"
                    +" AND (resource.addressTo IS NULL OR resource.addressTo>=?)");
            // Ordering by pool id keeps all rows of one pool together, which the loop relies on to
            // notice a change of pool.
            sb.append(" ORDER BY resource.id");

            PreparedStatement ps = con.prepareStatement(sb.toString());

            java.sql.Date dateFromSql = TimeUtils.convertDateToSqlDate(dateFrom);
            java.sql.Date dateToSql = TimeUtils.convertDateToSqlDate(dateTo);

            // Binding follows placeholder order. Parameters 1 and 2 take the requested dateTo for
            // the subscription start test, and 3 takes dateFrom for its end. Parameters 4 and 5
            // take the two addresses, 6 to 8 take dateFrom, dateTo and dateTo for the pool period,
            // and 9 and 10 take addressFrom and addressTo for pool containment.
            int k = 1;
            ps.setDate(k++, dateToSql); // проверка что есть пересечение интервалами дат от (или до) и назапрашиваемым диапазоном
            ps.setDate(k++, dateToSql);
            ps.setDate(k++, dateFromSql);
            if(free) {
                ps.setBytes(k++, addressTo);
                ps.setBytes(k++, addressFrom);
            }
            else {
                ps.setBytes(k++, addressFrom);
                ps.setBytes(k++, addressTo);
            }
            // поиск пулов, в которые попадает заданный диапазон ip адресов
            ps.setDate(k++, dateFromSql);
            ps.setDate(k++, dateToSql);
            ps.setDate(k++, dateToSql);
            ps.setBytes(k++, addressFrom);
            ps.setBytes(k++, addressTo);

            // currentIpResourceId starts at -1 so that the first row opens a pool. skip marks a
            // pool that was already rejected, so its remaining rows are ignored.
            int currentIpResourceId = -1;
            boolean skip = false;
            IpResource currentResource = null;
            Map<IpResource, List<IpResourceSubscription>> map = new HashMap<>();
            ResultSet rs = ps.executeQuery();
            String conflictsubscriberTitle = null;
            while (rs.next()) {

                int oldIpResourceId = rs.getInt("resource.id");
                // A new pool id resets skip and builds the pool object once from this row's
                // columns.
                if (currentIpResourceId != oldIpResourceId) {
                    skip = false;
                    currentIpResourceId = oldIpResourceId;
                    currentResource = IpResourceDao.getIpResourceFromRS(rs);
                } else if (skip) {
                    continue;
                }

                IpResource resource = currentResource;
                // The same IpResource object is used as the key for every row of one pool, so
                // lookup and removal find the entry stored for it.
                List<IpResourceSubscription> list = map.get(resource);
                if(list == null) {
                    map.put(resource, list = new ArrayList<IpResourceSubscription>());
                }
                // getInt returns 0 for SQL NULL, so 0 means the LEFT JOIN found no subscription
                // for this row.
                if (rs.getInt("subscription.id") != 0) {
                    // A subscription of the given subscriber is kept. Any other holder records its
                    // title, removes the pool and skips the pool's remaining rows. Example: pool 5
                    // joins subscriptions of subscribers 7 and 9, and the call passes 7. The first
                    // row is kept, and the second removes pool 5 and remembers subscriber 9's
                    // title.
                    if(subscriberId == rs.getInt("subscription.subscriberId")) {
                        list.add(getSubscriptionFromRS(rs));
                    } else {
                        conflictsubscriberTitle = rs.getString("subscription.subscriberTitle");
                        map.remove(resource);
                        skip = true;
                    }
                }
            }
            rs.close();
            ps.close();

            // Returns on the first map entry reached: the pool plus its first kept subscription,
            // or null as the second element when the pool had none.
            for(Map.Entry<IpResource, List<IpResourceSubscription>> e : map.entrySet()) {
                List<IpResourceSubscription> list = e.getValue();
                return new Object[]{e.getKey(), list.size() > 0 ? list.get(0) : null};
            }

            // This is reached only when no pool survived. In free mode a recorded conflict becomes
            // an error naming the other subscriber; otherwise null means nothing was found.
            if(free && conflictsubscriberTitle != null) {
                throw new BGException(new StringBuilder("Данный диапазон ip пересекается с подписчиком: ")
                        .append(conflictsubscriberTitle).toString());
            }

            return null;

        } catch (SQLException ex) {
            throw new BGException(ex);
        }
    }

    /**
     * Same mapping as getFromRS, but with labels qualified by the subscription alias. The joined
     * query needs this because pool and subscription columns share names such as id, dateFrom and
     * addressFrom.
     */
    protected static IpResourceSubscription getSubscriptionFromRS(ResultSet rs)
        throws SQLException
    {
        final IpResourceSubscription result = new IpResourceSubscription();

        result.setId(rs.getInt("subscription.id"));
        result.setIpResourseId(rs.getInt("subscription.ipResourceId"));
        result.setAddressFrom(rs.getBytes("subscription.addressFrom"));
        result.setAddressTo(rs.getBytes("subscription.addressTo"));
        result.setDateFrom(TimeUtils.convertSqlDateToDate(rs.getDate("subscription.dateFrom")));
        result.setDateTo(TimeUtils.convertSqlDateToDate(rs.getDate("subscription.dateTo")));
        result.setSubscriberId(rs.getInt("subscription.subscriberId"));
        result.setSubscriberTitle(rs.getString("subscription.subscriberTitle"));

        return result;
    }
}
