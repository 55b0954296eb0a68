/*
 * Manages number resources: it reads, writes and queries the number table and the use table
 * number_resource_use_ suffixed with mid, which links resources to contracts and reservations.
 * Query methods build SQL in a StringBuilder, append category and number-range conditions through
 * addFilters, bind dates or ids, and map each row through getResourceFromRs or, when contract and
 * reservation columns are joined, through getResourceFromRsWithContract. Comma-separated id or
 * number lists pass through splitList and placeholders so that each value gets its own bound
 * parameter. syncResourceUse rebuilds the use table from phone item data and keeps the reservation
 * details. Methods that catch errors print them and return what they have gathered, except
 * syncResourceUse, which wraps them in BGException.
 */
package seltevo.billing.server.admin.resource.bean;

import seltevo.billing.common.TimeUtils;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.module.common.bean.User;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.UserMap;
import ru.seltevo.common.Utils;

public class NumberResourceManager extends ResourceManager<NumberResource> {

    public NumberResourceManager(Connection con, int mid) {
        super(con, mid);
    }

    @Override
    protected String getTableName() {
        return "number_resource";
    }

    /**
     * Fills the common fields through loadStandartResourceFromRs, then the number column. If
     * either step fails, the error is printed and the partly filled resource is still returned.
     */
    @Override
    protected NumberResource getResourceFromRs(ResultSet rs) {
        NumberResource result = new NumberResource();
        try {
            loadStandartResourceFromRs(rs, result);
            result.setNumber(rs.getString("number"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Row mapper for queries that join the use table and contract; it needs the title, comment,
     * date_reserve and ruse columns in the row. For a reserved row it rewrites the contract
     * comment shown to users.
     */
    protected NumberResource getResourceFromRsWithContract(ResultSet rs) {
        NumberResource result = new NumberResource();
        try {
            loadStandartResourceFromRs(rs, result);
            result.setNumber(rs.getString("number"));
            result.setContractTitle(rs.getString("title"));
            result.setContractComment(rs.getString("comment"));

            // date_reserve is null when no use row matched or the use is not reserved, and only a
            // non-null value triggers the comment rewrite below.
            Date dateReserve = rs.getDate("date_reserve");
            int userId = rs.getInt("ruse.reserve_user_id");

            if (dateReserve != null) {
                String comment = rs.getString("ruse.comment");
                StringBuilder contractComment = new StringBuilder();
                contractComment.append(new StringBuilder("[Резерв до ").append(dateReserve).append(" ] ").toString());

                String cComment = result.getContractComment();

                // The contract's own comment is kept only when the reservation has no comment.
                // Otherwise the reservation comment is appended, followed by the title of the user
                // who reserved it, looked up by reserve_user_id in UserMap.
                if (Utils.isEmptyString(comment) && !Utils.isEmptyString(cComment)) {
                    contractComment.append(cComment);
                } else {
                    contractComment.append(comment);
                    User user = UserMap.getUser(userId);
                    contractComment.append(new StringBuilder(" ( зарезервировал ").append(user.getTitle()).append(")").toString());
                }

                result.setContractComment(contractComment.toString());
                result.setReserveComment(comment);
            }
            // Set even when null, so callers can tell reserved rows apart by a non-null reserve
            // date.
            result.setDateReserve(dateReserve);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Inserts when the id is zero or negative and updates the row by id otherwise. Both statements
     * bind the same four columns in the same order, so only the update needs the fifth parameter.
     */
    @Override
    public void updateResource(NumberResource res) {
        try {
            String query = null;
            PreparedStatement ps = null;
            if (res.getId() <= 0) {
                query = new StringBuilder("INSERT INTO ").append(tableName).append(" (date1, date2, category_id, number) VALUES (?, ?, ?, ?)").toString();
                ps = con.prepareStatement(query, Statement.RETURN_GENERATED_KEYS);
            } else {
                query = new StringBuilder("UPDATE ").append(tableName).append(" SET date1=?, date2=?, category_id=?, number=? WHERE id=?").toString();
                ps = con.prepareStatement(query);
                // Only the UPDATE text has a fifth placeholder, for the WHERE id condition.
                ps.setInt(5, res.getId());
            }
            ps.setDate(1, TimeUtils.convertDateToSqlDate(res.getDateFrom()));
            ps.setDate(2, TimeUtils.convertDateToSqlDate(res.getDateTo()));
            ps.setInt(3, res.getCategoryId());
            ps.setString(4, res.getNumber());
            ps.executeUpdate();
            // After an insert the generated key is read back into the bean, so a later call with
            // the same object updates that row instead of inserting a duplicate.
            if (res.getId() <= 0) {
                res.setId(ServerUtils.lastInsertId(ps));
            }
            ps.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Отдает список ресурсов с заданным номером.
     */
    public List<NumberResource> getResourceList(String number) {
        List<NumberResource> result = new ArrayList<NumberResource>();
        try {
            String query = new StringBuilder("SELECT * FROM ").append(tableName).append(" WHERE number=?").toString();
            PreparedStatement ps = con.prepareStatement(query);
            ps.setString(1, number);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                result.add(getResourceFromRs(rs));
            }
            rs.close();
            ps.close();
            return result;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Возвращает список ресурсов, по данным id.
     *
     * @param ids - список id ресурсов
     * @return список ресурсов
     */
    public List<NumberResource> getResourceListByIds(String ids) {
        List<NumberResource> result = new ArrayList<NumberResource>();
        try {
            // Accepts ids such as "12, '15', ,7", which yields 12, 15 and 7. An empty or null
            // string yields no ids, and the query then becomes id IN (NULL) and returns nothing.
            List<String> idList = splitList(ids);
            String query = new StringBuilder("SELECT * FROM ").append(tableName).append(" WHERE id IN (").append(placeholders(idList.size())).append(")").toString();
            PreparedStatement ps = con.prepareStatement(query);
            int index = 1;
            for (String id : idList) {
                // A value that is not an integer throws here; the catch below prints it and the
                // still empty list is returned.
                ps.setInt(index++, Integer.parseInt(id));
            }
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                result.add(getResourceFromRs(rs));
            }
            rs.close();
            ps.close();
            return result;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Изменение периода действия ресурсов с заданными id на период date1 - date2
     */
    public void updateResourcePeriod(String ids, Calendar date1, Calendar date2) {
        try {
            List<String> idList = splitList(ids);
            // Example: ids "4,9" give IN(?,?). The two dates take parameters 1 and 2, so the ids
            // start at index 3.
            String query = new StringBuilder("UPDATE ").append(tableName).append(" SET date1=?, date2=? WHERE id IN(").append(placeholders(idList.size())).append(")").toString();

            PreparedStatement ps = con.prepareStatement(query);
            ps.setDate(1, TimeUtils.convertCalendarToSqlDate(date1));
            ps.setDate(2, TimeUtils.convertCalendarToSqlDate(date2));
            int index = 3;
            for (String id : idList) {
                ps.setInt(index++, Integer.parseInt(id));
            }
            ps.executeUpdate();
            ps.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Groups every row of the table by its number, so a number that has several rows, for example
     * with different periods, maps to a list of all of them.
     */
    public Map<String, List<NumberResource>> getNumberResourceMap() {
        Map<String, List<NumberResource>> result = new HashMap<String, List<NumberResource>>();
        try {
            String query = new StringBuilder("SELECT * FROM ").append(tableName).toString();
            PreparedStatement ps = con.prepareStatement(query);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                NumberResource res = getResourceFromRs(rs);
                String number = res.getNumber();
                List<NumberResource> resourceList = result.get(number);
                if (resourceList == null) {
                    // Lists are created only on the first row for a number. A null number becomes
                    // a null key, which HashMap allows.
                    resourceList = new ArrayList<NumberResource>(3);
                    result.put(number, resourceList);
                }
                resourceList.add(res);
            }
            rs.close();
            ps.close();
            return result;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Закрытие ресурсов с заданными номерами, date2=date
     */
    public void closeResources(String numbers, Calendar date) {
        try {
            List<String> numberList = splitList(numbers);
            // Only date2 is changed, to the given closing date, for every row whose number is in
            // the list. Numbers are bound as strings from parameter 2 on.
            String query = new StringBuilder("UPDATE ").append(tableName).append(" SET date2=? WHERE number IN (").append(placeholders(numberList.size())).append(")").toString();
            PreparedStatement ps = con.prepareStatement(query);
            ps.setDate(1, TimeUtils.convertCalendarToSqlDate(date));
            int index = 2;
            for (String number : numberList) {
                ps.setString(index++, number);
            }
            ps.executeUpdate();
            ps.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Возвращает список ресурсов по заданной категории включает ресурс
     * используемый и зарезервированный
     */
    public List<NumberResource> getResourceList(int categoryId, String fromNumber, String toNumber) {
        List<NumberResource> result = new ArrayList<NumberResource>();
        try {
            StringBuilder query = new StringBuilder();
            query.append("SELECT res.*, contract.title,contract.comment, ruse.date_reserve, ruse.comment, ruse.reserve_user_id FROM ");
            query.append(tableName);
            query.append(" AS res LEFT JOIN number_resource_use_");
            query.append(mid);
            // A use row joins when it started on or before today and has not ended, or ended today
            // or later, or holds a reservation that runs until today or later. A resource with
            // several such rows appears once for each of them.
            query.append(" AS ruse ON res.id=ruse.resource_id AND ruse.date1<= CURDATE() AND (ruse.date2 is null or ruse.date2>=CURDATE() or ruse.date_reserve>=CURDATE()) ");

            query.append(" LEFT JOIN contract ON contract.id=ruse.cid ");
            // The always-true condition lets addFilters append each of its conditions with a
            // leading AND.
            query.append(" WHERE 1>0 ");
            addFilters(categoryId, fromNumber, toNumber, query);
            query.append(" ORDER BY number");
            PreparedStatement ps = con.prepareStatement(query.toString());

            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                result.add(getResourceFromRsWithContract(rs));

            }
            rs.close();
            ps.close();
            return result;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Free numbers at the given date: resources with no matching use row. With reserved set,
     * reserved resources are included too.
     */
    public List<NumberResource> getFreeNumberList(int categoryId, Calendar date,
                                                  String numberFrom, String numberTo, boolean reserved) {
        return getNumberList(categoryId, date, numberFrom, numberTo, true, reserved);
    }

    /**
     * Busy numbers at the given date: resources with a matching use row. With reserved set,
     * reserved ones are excluded, so the flag works the opposite way here.
     */
    public List<NumberResource> getBusyNumberList(int categoryId, Calendar date,
                                                  String numberFrom, String numberTo, boolean reserved) {
        return getNumberList(categoryId, date, numberFrom, numberTo, false,
                reserved);
    }

    /**
     * The use row is joined when it is active at the date or reserved until that date or later,
     * and the HAVING clause then keeps free or busy rows. Example: a resource whose use row has a
     * reserve date is returned by the free list only with reserved true, and by the busy list only
     * with reserved false.
     */
    private List<NumberResource> getNumberList(int categoryId, Calendar date,
                                               String numberFrom, String numberTo, boolean free, boolean reserved) {
        List<NumberResource> result = new ArrayList<NumberResource>();
        try {
            StringBuilder query = new StringBuilder(200);
            query.append("SELECT res.*, ruse.resource_id, contract.title, contract.comment, ruse.date_reserve, ruse.comment, ruse.reserve_user_id  FROM ");
            query.append(tableName);
            query.append(" AS res ");
            query.append(" LEFT JOIN ");
            query.append("number_resource_use_");
            query.append(mid);
            query
                    .append(" AS ruse ON ruse.resource_id=res.id AND  (ruse.date1 IS NULL OR ruse.date1<=?) AND  ((ruse.date2 IS NULL OR ruse.date2>=?) OR ruse.date_reserve>=?)");
            query.append(" LEFT JOIN contract ON contract.id=ruse.cid ");
            query
                    .append(" WHERE (res.date1 IS NULL OR res.date1<=?)  AND (res.date2 IS NULL OR res.date2>=?)");
            addFilters(categoryId, numberFrom, numberTo, query);
            // HAVING without GROUP BY filters the joined rows after the join, so it can test the
            // ruse columns of the LEFT JOIN, which are null when no use matched.
            if (free) {
                query.append(" HAVING ruse.resource_id IS NULL ");
                if (reserved) {
                    query.append(" OR  ruse.date_reserve IS NOT NULL ");
                }
            } else {
                query.append(" HAVING ruse.resource_id IS NOT NULL ");
                if (reserved) {
                    query.append(" AND  ruse.date_reserve IS NULL ");
                }
            }
            query.append(" ORDER BY number");
            PreparedStatement ps = con.prepareStatement(query.toString());
            // The one date fills all five placeholders, in order: use start, use end, reserve
            // date, resource start and resource end.
            Date sqlDate = TimeUtils.convertCalendarToSqlDate(date);
            int index = 1;
            ps.setDate(index++, sqlDate);
            ps.setDate(index++, sqlDate);
            ps.setDate(index++, sqlDate);
            ps.setDate(index++, sqlDate);
            ps.setDate(index++, sqlDate);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                result.add(getResourceFromRsWithContract(rs));
            }
            rs.close();
            ps.close();
            return result;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * показывает когда номер был освобожден
     */
    public List<NumberResource> getLastUseNumberList(int categoryId,
                                                     Calendar date, String numberFrom, String numberTo, Calendar ldate) {
        List<NumberResource> result = new ArrayList<NumberResource>();
        try {
            StringBuilder query = new StringBuilder(200);
            query.append("SELECT res.*, outruse.ldate FROM ");
            query.append(tableName);
            query.append(" AS res ");
            // First branch: resources with no open-ended use, each with ldate, its latest use end
            // date. It keeps them only when that date is on or before the ldate argument, meaning
            // the number was freed by then.
            query.append(" RIGHT JOIN ");
            query
                    .append(new StringBuilder(
                            "( select resource_id, max(date2) as ldate from number_resource_use_")
                            .append(mid)
                            .append(" as ruse ")
                            .append(
                                    " where not exists (select * from number_resource_use_")
                            .append(mid)
                            .append(
                                    " as inruse where date2 is null and ruse.resource_id=inruse.resource_id) ")
                            .append(" group by resource_id ").append(
                                    " having ldate <= ?)").toString());
            // The right-hand side drives the join, so only resources present in the last-use
            // subquery appear in this branch.
            query.append(" AS outruse ON res.id = outruse.resource_id ");
            query
                    .append(" WHERE (res.date1 IS NULL OR res.date1<=?)    AND (res.date2 IS NULL OR res.date2>=?)");
            addFilters(categoryId, numberFrom, numberTo, query);
            // Second branch: resources that never had a use row, given a null ldate. The same
            // filters are appended again so both branches select within the same category and
            // number range.
            query.append(" UNION ALL ");
            query.append("SELECT res.*, null as ldate FROM  ");
            query.append(tableName);
            query.append(" AS res ");
            query.append(" WHERE NOT EXISTS ");
            query.append(new StringBuilder(" (select * from number_resource_use_").append(mid).append(" as inruse where res.id=inruse.resource_id) ").toString());
            query
                    .append(" AND (res.date1 IS NULL OR res.date1<=?)  AND (res.date2 IS NULL OR res.date2>=?)");
            addFilters(categoryId, numberFrom, numberTo, query);
            query.append(" ORDER BY number");
            PreparedStatement ps = con.prepareStatement(query.toString());

            // Parameter 1 is the ldate cut-off inside the subquery. Parameters 2 and 3 are the
            // resource period check of the first branch, and 4 and 5 that of the second branch.
            Date sqlDate = TimeUtils.convertCalendarToSqlDate(date);
            ps.setDate(1, TimeUtils.convertCalendarToSqlDate(ldate));
            ps.setDate(2, sqlDate);
            ps.setDate(3, sqlDate);
            ps.setDate(4, sqlDate);
            ps.setDate(5, sqlDate);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                result.add(getResourceFromRs(rs));
            }
            rs.close();
            ps.close();
            return result;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Возвращает зарезервированный список номеров по параметрам фильтра.
     */
    public List<NumberResource> getReservedNumberList(int categoryId, Calendar date, String numberFrom, String numberTo) {
        List<NumberResource> result = new ArrayList<NumberResource>();
        try {
            StringBuilder query = new StringBuilder(200);
            query.append("SELECT res.*, ruse.resource_id, contract.title, contract.comment, ruse.date_reserve, ruse.comment, ruse.reserve_user_id  FROM ");
            query.append(tableName);
            query.append(" AS res ");
            query.append(" LEFT JOIN ");
            query.append("number_resource_use_");
            query.append(mid);
            query.append(" AS ruse ON ruse.resource_id=res.id AND  (ruse.date1 IS NULL OR ruse.date1<=?) AND  ((ruse.date2 IS NULL OR ruse.date2>=?) OR ruse.date_reserve>=?)");
            query.append(" LEFT JOIN contract ON contract.id=ruse.cid ");
            query.append(" WHERE (res.date1 IS NULL OR res.date1<=?)  AND (res.date2 IS NULL OR res.date2>=?)");
            addFilters(categoryId, numberFrom, numberTo, query);

            // Keeps only resources that have a matching use row and a reserve date, the rows the
            // free list adds and the busy list drops when reserved is set.
            query.append(" HAVING ruse.resource_id IS NOT NULL AND ruse.date_reserve IS NOT NULL ");

            query.append(" ORDER BY number");
            PreparedStatement ps = con.prepareStatement(query.toString());
            Date sqlDate = TimeUtils.convertCalendarToSqlDate(date);
            int index = 1;
            ps.setDate(index++, sqlDate);
            ps.setDate(index++, sqlDate);
            ps.setDate(index++, sqlDate);
            ps.setDate(index++, sqlDate);
            ps.setDate(index++, sqlDate);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                result.add(getResourceFromRsWithContract(rs));
            }
            ps.close();
            return result;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    private void addFilters(int categoryId, String numberFrom, String numberTo,
                            StringBuilder query) {
        // A positive category id filters on that category and every category below it in the tree.
        // Zero or a negative value applies no category filter, and a blank id list also adds no
        // condition.
        if (categoryId > 0) {
            String list = ru.seltevo.common.Utils.toString(getSubCategories(categoryId));
            if (!ru.seltevo.common.Utils.isBlankString(list)) {
                query.append(new StringBuilder(" AND category_id IN (").append(
                        list).append(")").toString());
            }
        }
        // номера подставляются в запрос литералами, поэтому экранируются
        if (ru.seltevo.common.Utils.notBlankString(numberFrom)) {
            // Either bound may be omitted, which leaves that side of the range open.
            query.append(" AND number>='");
            query.append(numberFrom.replace("\\", "\\\\").replace("'", "''"));
            query.append("'");
        }
        if (ru.seltevo.common.Utils.notBlankString(numberTo)) {
            query.append(" AND number<='");
            query.append(numberTo.replace("\\", "\\\\").replace("'", "''"));
            query.append("'");
        }
    }

    @Override
    public void syncResourceUse() throws BGException {
        try {
            con.getAutoCommit();
            // Turns auto-commit off so the delete and the re-inserts below run as one transaction
            // on this connection.
            con.setAutoCommit(false);

            Statement st = con.createStatement();

            // Drops any temporary copy left on the same connection by an earlier call, so that the
            // CREATE below does not fail.
            st
                    .executeUpdate(new StringBuilder("DROP TEMPORARY TABLE IF EXISTS number_resource_use_temp_")
                            .append(mid).toString());

            // The temporary table has the same columns in the same order as the use table, which
            // the INSERT ... SELECT * statements below rely on in both directions.
            st.executeUpdate(new StringBuilder(
                    "CREATE TEMPORARY TABLE number_resource_use_temp_").append(mid)
                    .append(
                            " (").append(
                            "  resource_id int(11) NOT NULL,").append(
                            "  date1 date DEFAULT NULL,").append(
                            "  date2 date DEFAULT NULL,").append(
                            "  cid int(11) NOT NULL,").append(
                            "  date_reserve date DEFAULT NULL,").append(
                            "  comment varchar(255) DEFAULT NULL,").append(
                            "  reserve_user_id int(11) DEFAULT NULL,").append(
                            "  KEY resource_id (resource_id))").toString());

            // Reservation data must be saved before the DELETE below empties the use table, or it
            // would be lost.
            st
                    .executeUpdate(new StringBuilder(
                            "INSERT INTO number_resource_use_temp_").append(
                            mid).append(" SELECT * from number_resource_use_")
                            .append(mid).append(
                            " WHERE date_reserve IS NOT NULL ").toString());

            st.executeUpdate(new StringBuilder("DELETE FROM number_resource_use_").append(mid).toString());

            // Regenerates the use rows by matching resource numbers to phone item numbers and
            // taking the period and contract id from the client item. These rows carry no
            // reservation fields.
            st
                    .executeUpdate(new StringBuilder(
                            "INSERT INTO number_resource_use_").append(mid)
                            .append(" (resource_id,date1,date2,cid)").append(
                            " SELECT r.id, ci.date1, ci.date2, ci.cid from number_resource_").append(mid).append(" as r JOIN phone_item_number_").append(mid).append(" n on r.number=n.number JOIN phone_client_item_").append(mid).append(" ci on ci.id=n.item_id")
                            .toString());

            // Reservations without a contract, where cid is zero or less, have no regenerated row
            // to attach to, so they are copied back whole.
            st
                    .executeUpdate(new StringBuilder(
                            "INSERT INTO number_resource_use_").append(mid)
                            .append(" SELECT * from number_resource_use_temp_")
                            .append(mid).append(" WHERE cid <=0").toString());

            // Reservations that belong to a contract are merged into the regenerated row with the
            // same resource, start, end and contract.
            ResultSet rs = st
                    .executeQuery(new StringBuilder(
                            "SELECT date_reserve,comment,reserve_user_id, resource_id,date1,date2,cid FROM number_resource_use_temp_")
                            .append(mid).append(" WHERE cid >0 ").toString());

            // date2<=>? is null-safe equality, so an open-ended use with a null date2 still
            // matches a saved null date2.
            PreparedStatement ps = con
                    .prepareStatement(new StringBuilder(
                            "UPDATE number_resource_use_").append(mid).append(
                            " SET date_reserve=?,comment=?,reserve_user_id=?")
                            .append(" WHERE resource_id=? AND date1=? AND date2<=>? AND cid=? ").toString());

            // колонки выборки идут в том же порядке, что и параметры обновления
            while (rs.next()) {
                // Java evaluates index as the first argument before index++ in the second, so each
                // line binds parameter n from column n and then moves on. Example: the first line
                // binds parameter 1 from column 1 and leaves index at 2. A null reserve_user_id is
                // read by getInt as 0.
                int index = 1;
                ps.setDate(index, rs.getDate(index++));
                ps.setString(index, rs.getString(index++));
                ps.setInt(index, rs.getInt(index++));
                ps.setInt(index, rs.getInt(index++));
                ps.setDate(index, rs.getDate(index++));
                ps.setDate(index, rs.getDate(index++));
                ps.setInt(index, rs.getInt(index++));
                ps.executeUpdate();
            }

            st
                    .executeUpdate(new StringBuilder(
                            "DROP  TABLE number_resource_use_temp_").append(
                            mid).toString());

            st.close();
        } catch (SQLException e) {
            throw new BGException(e);
        }
    }

    /**
     * Splits a comma-separated list, trims each item and removes one pair of surrounding single
     * quotes, turning doubled quotes inside into single ones. Empty items are dropped. Example: "
     * 'a''b' , 5,," gives a'b and 5. Commas split items before quotes are checked, so a quoted
     * value cannot hold a comma.
     */
    private static List<String> splitList(String list) {
        List<String> result = new ArrayList<String>();
        if (list == null) {
            return result;
        }
        for (String item : list.split(",")) {
            String value = item.trim();
            if (value.length() >= 2 && value.startsWith("'") && value.endsWith("'")) {
                value = value.substring(1, value.length() - 1).replace("''", "'");
            }
            if (value.length() > 0) {
                result.add(value);
            }
        }
        return result;
    }

    /**
     * Example: a count of 3 gives "?,?,?". A count of zero gives NULL, so IN (NULL) keeps the SQL
     * valid and matches no row.
     */
    private static String placeholders(int count) {
        if (count <= 0) {
            return "NULL";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append('?');
        }
        return sb.toString();
    }

    /**
     * Loads the category tree and returns the given id plus the ids of all its descendants, in
     * tree order. It returns an empty list when the id is not in the tree.
     */
    private List<Integer> getSubCategories(int categoryId) {
        List<Integer> res = new ArrayList<Integer>();

        List<NumberResourceCategory> topLevelList = new NumberResourceCategoryManager(
                this.con, mid).getCategoryTree();

        getSub(res, topLevelList, categoryId, false);

        return res;
    }

    /**
     * The add flag passes down the recursion once the target category is found, and is reset to
     * the inherited value after each sibling so that siblings are not collected. Example: in a
     * tree 1 with children 2 (child 3) and 4, target 2 gives [2, 3]. Category 1 is not added, and
     * 4 is skipped because the flag returns to false after 2.
     */
    private void getSub(List<Integer> res,
                        List<NumberResourceCategory> topLevelList, int categoryId,
                        boolean add) {
        boolean inherited = add;
        for (NumberResourceCategory category : topLevelList) {
            if (category.getId() == categoryId) {
                add = true;
            }
            if (add) {
                res.add(category.getId());
            }
            if (category.getSubCategories() != null) {
                getSub(res, category.getSubCategories(), categoryId, add);
            }
            add = inherited;
        }
    }

    /**
     * проверка номера на использование а заданый период.
     *
     * @return список используемых номеров, переданный номер, или пуст
     */
    public String checkResource(String number, Date dateFrom, Date dateTo) {
        StringBuilder result = new StringBuilder();
        try {
            StringBuilder query = new StringBuilder(200);
            query.append("SELECT res.*, ruse.resource_id FROM ");
            query.append(tableName);
            query.append(" AS res ");
            query.append(" LEFT JOIN ");
            query.append("number_resource_use_");
            query.append(mid);
            // Both placeholder pairs let a null bound skip its condition. dateTo is bound to the
            // first pair and dateFrom to the rest, so a use overlaps when it started on or before
            // dateTo and has no end, ended on or after dateFrom, or is reserved on or after dateFrom.
            query.append(" AS ruse ON ruse.resource_id=res.id   AND (? IS NULL OR ruse.date1 IS NULL OR ?>=ruse.date1)  AND (? IS NULL OR ruse.date2 IS NULL OR ?<=ruse.date2 OR ?<=ruse.date_reserve)");
            // The number test sits inside the LEFT JOIN condition, so every resource produces a
            // row. HAVING then keeps only those whose use matched both the number and the period.
            query.append(" AND number=?");
            query.append(" HAVING ruse.resource_id IS NOT NULL ");
            query.append(" ORDER BY number");
            PreparedStatement ps = con.prepareStatement(query.toString());
            Date date1 = TimeUtils.convertDateToSqlDate(dateFrom);
            Date date2 = TimeUtils.convertDateToSqlDate(dateTo);

            int index = 1;
            ps.setDate(index++, date2);
            ps.setDate(index++, date2);
            ps.setDate(index++, date1);
            ps.setDate(index++, date1);
            ps.setDate(index++, date1);
            ps.setString(index++, number);
            ResultSet rs = ps.executeQuery();
            // Each overlapping use adds one copy of the number, joined with "; ". Example: two
            // overlapping uses of 5551 give "5551; 5551". No overlap, or an error, gives an empty
            // string.
            while (rs.next()) {
                if (result.length() != 0) result.append("; ");
                result.append(rs.getString("number"));
            }
            rs.close();
            ps.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result.toString();
    }
}
