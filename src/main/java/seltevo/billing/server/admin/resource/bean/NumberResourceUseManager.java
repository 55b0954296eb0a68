/*
 * Reads and writes the phone-number use rows of one module instance, adding a reserve date and a
 * comment to the fields the generic use manager handles. Rows are mapped from joined result sets,
 * grouped by number, checked against a period, inserted one by one after updateResourceUse in the
 * base class has cleared the resource's old rows, and closed with an optional reserve date taken
 * from the module setup.
 */
package seltevo.billing.server.admin.resource.bean;

import seltevo.billing.common.TimeUtils;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.seltevo.bgbilling.server.util.Setup;

public class NumberResourceUseManager extends ResourceUseManager<NumberResourceUse> {
    public NumberResourceUseManager(Connection con, int mid) {
        super(con, mid);
    }

    @Override
    protected String getTableName() {
        return "number_resource_use";
    }

    @Override
    protected NumberResourceUse getResourceUseFromRs(ResultSet rs) {
        // Expects a result set shaped like the one from getResourceUse, whose columns carry the
        // ruse and contract prefixes. A read failure is only printed, so the caller may get a
        // partly filled object.
        NumberResourceUse result = new NumberResourceUse();
        try {
            loadStandartResourceUseFromRs(result, rs);
            result.setDateReserve(rs.getDate("ruse.date_reserve"));
            result.setComment(rs.getString("ruse.comment"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    // получаем map[номер, список использований]
    public Map<String, List<NumberResourceUse>> getResourceUseMap() {
        // Keys are the number strings from number_resource_ plus the module id. A use whose
        // resource row is missing gets a null number from the LEFT JOIN, and HashMap keeps all
        // such uses under the null key. Only the three dates are filled; contract fields stay
        // unset.
        Map<String, List<NumberResourceUse>> result = new HashMap<String, List<NumberResourceUse>>();
        try {
            String query =  new StringBuilder("SELECT resource.number, ruse.date1, ruse.date2, ruse.date_reserve ")
                .append("FROM ").append(tableName).append(" AS ruse ")
                .append("LEFT JOIN number_resource_").append(mid).append(" AS resource ON ruse.resource_id=resource.id")
                .toString();
            PreparedStatement ps = con.prepareStatement(query);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                String number = rs.getString(1);
                NumberResourceUse use = new NumberResourceUse();
                use.setDateFrom(rs.getDate("date1"));
                use.setDateTo(rs.getDate("date2"));
                use.setDateReserve(rs.getDate("date_reserve"));
                // Each number gets one list, created the first time the number is seen. Later rows
                // for the same number are appended in result-set order, which this query does not
                // fix.
                List<NumberResourceUse> useList = result.get(number);
                if (useList == null) {
                    useList = new ArrayList<NumberResourceUse>();
                    result.put(number, useList);
                }
                useList.add(use);
            }
            rs.close();
            ps.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // On a database failure the map holds whatever rows were read before it, possibly none.
        return result;
    }

    // проверка периодов использования номера с переданным периодом
    public boolean checkResourceOutRange(int resourceId, Calendar date1, Calendar date2) {
        // Counts uses of the resource that go beyond the passed period: they start before its
        // start or end after its end (an open start or end of a use goes beyond a set bound); a null
        // bound leaves that side open. Example: a use from day 10 to day 20 counts for the period
        // 12..18 but not for 1..31 or 10..20.
        boolean result = false;
        try {
            Date sqlDate1 = TimeUtils.convertCalendarToSqlDate(date1);
            Date sqlDate2 = TimeUtils.convertCalendarToSqlDate(date2);
            String query = new StringBuilder("SELECT COUNT(*) FROM ").append(tableName).append(" WHERE")
                .append(" resource_id=? AND ")
                .append("((? IS NOT NULL AND (date1 IS NULL OR date1<?)) OR")
                .append("(? IS NOT NULL AND (date2 IS NULL OR date2>?)))")
                .toString();
            PreparedStatement ps = con.prepareStatement(query);
            ps.setInt(1, resourceId);
            // Each bound is set twice, once for its IS NOT NULL test and once for the comparison,
            // so the parameter order must follow the placeholders in the query text.
            ps.setDate(2, sqlDate1);
            ps.setDate(3, sqlDate1);
            ps.setDate(4, sqlDate2);
            ps.setDate(5, sqlDate2);
            ResultSet rs = ps.executeQuery();
            // A failed query leaves false, so an error reads the same as a period that covers
            // every use.
            result = rs.next() && rs.getInt(1) > 0;
            rs.close();
            ps.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    protected void insertResourceUseList(int resourceId, List<NumberResourceUse> resourceUseList) throws Exception {
        // The INSERT ... SET form names each column, so placeholders 1 to 7 follow the order of
        // the SET list.
        String query = new StringBuilder().append("INSERT INTO ").append(tableName)
            .append(" SET resource_id=?, cid=?, date1=?, date2=?, ")
            .append("date_reserve=?, comment=?, reserve_user_id=?").toString();
        PreparedStatement psInsert = con.prepareStatement(query);
        // resource_id is set once, outside the loop, because a PreparedStatement keeps its
        // parameters between executions. The other six are reset for each item, and each use is
        // its own executeUpdate, not a batch.
        psInsert.setInt(1, resourceId);
        for (NumberResourceUse ruse : resourceUseList) {
            psInsert.setInt(2, ruse.getContractId());
            psInsert.setDate(3, TimeUtils.convertDateToSqlDate(ruse.getDateFrom()));
            psInsert.setDate(4, TimeUtils.convertDateToSqlDate(ruse.getDateTo()));
            psInsert.setDate(5, TimeUtils.convertDateToSqlDate(ruse.getDateReserve()));
            psInsert.setString(6, ruse.getComment());
            psInsert.setInt(7, ruse.getUserId());
            psInsert.executeUpdate();
        }
        // Exceptions from any insert propagate to updateResourceUse, which rolls back to its
        // savepoint, so a partly written list is undone.
        psInsert.close();
    }

    @Override
    public void closeResourceUse(int cid, java.util.Date date) {
        try {
            // Overrides the base version: only open uses of the contract (date2 null) are closed,
            // and the reserve date is written in the same update.
            PreparedStatement ps = con.prepareStatement(new StringBuilder()
                .append("UPDATE ").append(tableName).append(" SET date2=?, date_reserve=? WHERE cid=? AND date2 is null")
                .toString());
            ps.setDate(1, TimeUtils.convertDateToSqlDate(date));
            // The reserve date stays null unless phone.resource.reserve is true in the module
            // setup. In that case it is the close date plus phone.resource.reserve.month.count
            // months, default 1. For example, a count of 2 with a close date in March gives a
            // reserve date in May.
            Date dateReserve = null;
            if (Setup.getSetup().getModuleSetup(mid).getBoolean("phone.resource.reserve", false)) {
                int reserveMothCount = Setup.getSetup().getModuleSetup(mid).getInt("phone.resource.reserve.month.count", 1);
                dateReserve = TimeUtils.convertDateToSqlDate(TimeUtils.plusPeriod(date, Calendar.MONTH, reserveMothCount));
            }
            ps.setDate(2, dateReserve);
            ps.setInt(3, cid);
            ps.executeUpdate();
            ps.close();
        } catch(SQLException e) {
            e.printStackTrace();
        }
    }
}
