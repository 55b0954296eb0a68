/*
 * Builds queries and totals over monthly session log tables named log_session_<mid>_<yyyymm>.
 * Module-specific row handling is left to subclasses, which getReportUtils creates by name. The
 * selectSomethingFromSessions overloads build a SELECT for one login id or a list of ids, binding
 * the first and last day of the period. The aggregate and paging methods call them and read the
 * results. Octet totals are scaled by unit and unit_scale, which setUnit sets, so setUnit must be
 * called before those totals are requested.
 */
package seltevo.billing.server.call.bean;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.server.util.ModuleSetup;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Preferences;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.Period;

public abstract class ReportUtils {
    protected Connection con;
    protected int mid;
    protected Preferences moduleSetup;
    protected LoginManager loginManager;

    /**
     * Divisor applied to octet counts; 1 leaves them as raw octets.
     */
    protected int unit = 1;
    /**
     * Decimal places kept after dividing by unit; 0 while unit is 1.
     */
    protected int unit_scale = 0;

    public static ReportUtils getReportUtils(String module, Connection con,
            int mid, ModuleSetup moduleSetup) {
        ReportUtils result = null;
        Class<?> clazz = null;

        try {
            // Only dialup and voiceip map to a class; any other module name returns null.
            if (module.equals("dialup")) {
                clazz = Class
                        .forName("seltevo.billing.server.dialup.bean.DialUpReportUtils");
            } else if (module.equals("voiceip")) {
                clazz = Class
                        .forName("seltevo.billing.server.voiceip.bean.VoiceIpReportUtils");
            }

            if (clazz != null) {
                // con, mid and moduleSetup are passed to the first public constructor that
                // reflection returns. Any failure during loading or construction is printed and
                // yields null.
                result = (ReportUtils) clazz.getConstructors()[0].newInstance(
                        con, mid, moduleSetup);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    public void setUnit(int unit) {
        this.unit = unit;
        // Any unit other than 1 switches to two decimal places, so unit 1024 reports traffic such
        // as 1.95 rather than whole units.
        if (unit != 1) {
            unit_scale = 2;
        }
    }

    public ReportUtils(Connection con, int mid, Preferences moduleSetup) {
        this.con = con;
        this.mid = mid;
        this.moduleSetup = moduleSetup;
    }

    public LoginManager getLoginManager() {
        return loginManager;
    }

    /**
     * Стандартный запрос к таблице сессий. Возвращает подготовленный
     * PreparedStatement.
     */
    public PreparedStatement selectSomethingFromSessions(int lid,
            Period period, String whatSelect, String filter, String group,
            String order, String limits) {
        PreparedStatement ps = null;
        // Only the month of the period start picks the table. Calendar months are zero-based,
        // hence the +1.
        String tableName = getSessionTableName(
                period.getDateFromCalendar().get(Calendar.YEAR),
                period.getDateFromCalendar().get(Calendar.MONTH) + 1);

        // With a null column list or a missing month table, no statement is prepared and null is
        // returned.
        if (whatSelect != null) {
            try {
                if (ServerUtils.tableExists(con, tableName)) {
                    StringBuilder query = new StringBuilder();
                    query.append("SELECT ");
                    query.append(whatSelect);
                    query.append(" FROM ");
                    query.append(tableName);
                    // Days are compared by day of month inside the single monthly table, so the
                    // period is read as a day range within that month.
                    query.append(" WHERE lid=? AND DAYOFMONTH( session_start )>=? ");
                    query.append(" AND DAYOFMONTH( session_start )<=? ");
                    // These fragments are appended verbatim, so each must supply its own leading
                    // space and keyword, such as " AND ..." or " ORDER BY ...".
                    if (filter != null) {
                        query.append(filter);
                    }
                    if (group != null) {
                        query.append(group);
                    }
                    if (order != null) {
                        query.append(order);
                    }
                    if (limits != null) {
                        query.append(limits);
                    }

                    ps = con.prepareStatement(query.toString());
                    // Binding follows the placeholder order: login id, then first day, then last
                    // day.
                    ps.setInt(1, lid);
                    ps.setInt(2, period.getDateFromCalendar().get(
                            Calendar.DAY_OF_MONTH));
                    ps.setInt(3, period.getDateToCalendar().get(
                            Calendar.DAY_OF_MONTH));
                }
            } catch (SQLException ex) {
                ex.printStackTrace();
            }
        }

        return ps;
    }

    @Deprecated
    public ResultSet selectSomthFromSessions(int lid, Period period,
            String whatSelect, String filter, String group, String order,
            String limits) {
        // Runs the statement built by the overload above and returns its result set. Returns null
        // when no statement was built or execution failed.
        PreparedStatement ps = selectSomethingFromSessions(lid, period,
                whatSelect, filter, group, order, limits);
        ResultSet rs = null;
        if (ps != null) {
            try {
                rs = ps.executeQuery();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return rs;
    }

    /**
     * Стандартный запрос к таблице сессий для авторизации по списку
     *
     * @param lids
     *          лист ID авторизаций
     * @param period
     *          период запроса
     * @param whatSelect
     *          что выбирать; строка подставляется в запрос как есть
     * @param filter
     *          фильтр, уточняющий строки среди всех "sessions"
     * @param group
     *          группы
     * @param order
     *          сортировка
     * @param limits
     *          постраничность
     *
     * @return поготовленный PreparedStatement с запросом к таблице сессий
     *          или null, если таблицы нет.
     */
    public PreparedStatement selectSomethingFromSessions(List<Integer> lids,
            Period period, String whatSelect, String filter, String group,
            String order, String limits) {
        PreparedStatement ps = null;
        String tableName = getSessionTableName(
                period.getDateFromCalendar().get(Calendar.YEAR),
                period.getDateFromCalendar().get(Calendar.MONTH) + 1);

        // An empty id list returns null, so a query with an empty IN list is never built.
        if (whatSelect != null && lids.size() > 0) {
            try {
                if (ServerUtils.tableExists(con, tableName)) {
                    StringBuilder query = new StringBuilder();
                    query.append("SELECT ");
                    query.append(whatSelect);
                    query.append(" FROM ");
                    query.append(tableName);
                    query.append(" WHERE lid IN (");
                    // Ids are written into the query text rather than bound, which leaves only the
                    // two day placeholders, at positions 1 and 2.
                    query.append(Utils.toString(lids));
                    query.append(") AND DAYOFMONTH( session_start )>=? ");
                    query.append(" AND DAYOFMONTH( session_start )<=? ");
                    if (filter != null) {
                        query.append(filter);
                    }
                    if (group != null) {
                        query.append(group);
                    }
                    if (order != null) {
                        query.append(order);
                    }
                    if (limits != null) {
                        query.append(limits);
                    }

                    ps = con.prepareStatement(query.toString());
                    ps.setInt(1, period.getDateFromCalendar().get(
                            Calendar.DAY_OF_MONTH));
                    ps.setInt(2, period.getDateToCalendar().get(
                            Calendar.DAY_OF_MONTH));
                }
            } catch (SQLException ex) {
                ex.printStackTrace();
            }
        }
        return ps;
    }

    @Deprecated
    public ResultSet selectSomthFromSessions(List<Integer> lids, Period period,
            String whatSelect, String filter, String group, String order,
            String limits) {
        // Same as the single-id wrapper, but for a list of ids.
        PreparedStatement ps = selectSomethingFromSessions(lids, period,
                whatSelect, filter, group, order, limits);
        ResultSet rs = null;
        if (ps != null) {
            try {
                rs = ps.executeQuery();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return rs;
    }

    protected String getSessionTableName(int year, int month) {
        // For example, mid 3, a year Y and month 4 give log_session_3_Y04. The zero pad keeps the
        // month at two digits.
        StringBuffer sb = new StringBuffer("log_session_");
        sb.append(new StringBuilder(String.valueOf(mid)).append("_").toString());
        sb.append(year);
        if (month < 10) {
            sb.append("0");
        }
        sb.append(month);
        return sb.toString();
    }

    public abstract void addLoginsAmounts(Period period, int lid, Element data,
            String columns, String filter) throws SQLException;

    public abstract int addSums(Element data, List<Integer> lids,
            Period period, String filter) throws SQLException;

    /**
     * Empty here, so the paging addSessions below reads no rows unless a subclass overrides this
     * method.
     */
    public void addSessions(ResultSet rs, Element data) {
    }

    public abstract void addLoginsAmounts(Period period, int lid,
            Map<String, Object> data, String columns, String filter)
            throws SQLException;

    public List<Object> getSessionsColSumTimeTinTout(int lid, Period period,
            String filter) throws SQLException {
        List<Object> result = new ArrayList<Object>();
        // The slots are count, cost, time, input octets and output octets, and they stay zero when
        // no statement is built.
        result.add(new Integer(0));
        result.add(new Float(0));
        result.add(new Integer(0));
        result.add(new Long(0));
        result.add(new Long(0));

        // The aggregates make the query return one row, and SQL NULL sums read as 0 through the
        // JDBC getters.
        String whatSelect = " COUNT(id),"
                + " SUM(session_cost), SUM(session_time),"
                + " SUM(input_octets), SUM(output_octets)";
        PreparedStatement ps = selectSomethingFromSessions(lid, period,
                whatSelect, filter, null, null, null);
        if (ps != null) {
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                result.set(0, new Integer(rs.getInt(1)));
                result.set(1, new Float(rs.getFloat(2)));
                result.add(2, new Integer(rs.getInt(3)));
                result.add(3, new Long(rs.getLong(4)));
                result.add(4, new Long(rs.getLong(5)));
            }
            rs.close();
            ps.close();
        }
        return result;
    }

    /** Параметры в результирующем листе: количество, сумма, время, вход, выход */
    public List<Object> getSessionsColSumTimeTinTout(List<Integer> lids,
            Period period, String filter) throws SQLException {
        List<Object> result = new ArrayList<Object>();
        result.add(new Integer(0));
        result.add(new Float(0));
        result.add(new Integer(0));
        result.add(new BigDecimal(0));
        result.add(new BigDecimal(0));

        String whatSelect = null;

        // With report.round.before.sum on (the default), each session's octets are divided by unit
        // and rounded in SQL before summing. With it off, raw octets are summed here and divided
        // once at the end. For example, with unit 1024, scale 2 and two sessions of 1000 octets
        // each, rounding first gives 0.98 + 0.98 = 1.96, while dividing the sum gives 2000 / 1024,
        // rounded half up, = 1.95.
        boolean roundBeforeSumm = moduleSetup.getBoolean(
                "report.round.before.sum", true);
        if (roundBeforeSumm) {
            whatSelect = new StringBuilder(" id, session_cost, session_time, ")
                    .append("ROUND(input_octets/")
                    .append(unit)
                    .append(",")
                    .append(unit_scale)
                    .append("), ROUND(output_octets/")
                    .append(unit)
                    .append(",")
                    .append(unit_scale)
                    .append(")")
                    .toString();
        } else {
            whatSelect = " id, session_cost, session_time, input_octets, output_octets";
        }

        PreparedStatement ps = selectSomethingFromSessions(lids, period,
                whatSelect, filter, null, null, null);
        if (ps != null) {
            ResultSet rs = ps.executeQuery();
            int countId = 0;
            float costSum = 0;
            int timeSum = 0;
            BigDecimal input = BigDecimal.ZERO;
            BigDecimal output = BigDecimal.ZERO;

            // Rows are not grouped, so counting them gives the session count, while cost and time
            // are summed in Java.
            while (rs.next()) {
                countId++;
                costSum += rs.getFloat(2);
                timeSum += rs.getInt(3);
                BigDecimal amount = rs.getBigDecimal(4);
                // A null octet value adds nothing rather than failing.
                input = input.add(amount != null ? amount : BigDecimal.ZERO);
                amount = rs.getBigDecimal(5);
                output = output.add(amount != null ? amount : BigDecimal.ZERO);
            }
            rs.close();
            ps.close();

            result.set(0, new Integer(countId));
            result.set(1, new Float(costSum));
            result.add(2, new Integer(timeSum));

            // Only the unrounded path divides here, because the rounded path already divided each
            // row in SQL.
            if (!roundBeforeSumm) {
                BigDecimal divisor = new BigDecimal(unit);
                input = input.divide(divisor, unit_scale, BigDecimal.ROUND_HALF_UP);
                output = output.divide(divisor, unit_scale, BigDecimal.ROUND_HALF_UP);
            }
            result.add(3, input);
            result.add(4, output);

            return result;

        }
        // Zeros are returned when no statement could be built.
        return result;
    }

    public void addSessions(Element sessions, List<Integer> lids,
            Period period, boolean break_on_pages, Page page, String columns,
            String filter) {
        // An empty id list adds nothing.
        if (lids.size() > 0) {
            StringBuilder limit = new StringBuilder();
            // LIMIT takes the offset and count from the page. Without paging, the empty string
            // appended adds nothing to the query.
            if (break_on_pages) {
                limit.append(" LIMIT ");
                limit.append(page.getPageFirstRecordNumber());
                limit.append(", ");
                limit.append(page.getPageSize());
            }

            PreparedStatement ps = selectSomethingFromSessions(lids, period,
                    columns, filter, null, " ORDER BY session_start ",
                    limit.toString());

            if (ps != null) {
                try {
                    // Rows are handed to addSessions before the statement is closed, because
                    // closing the statement also closes its result set.
                    addSessions(ps.executeQuery(), sessions);
                    ps.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
