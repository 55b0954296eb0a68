/*
 * Builds a per-destination call report for login ids over a period. Sessions are grouped by
 * dest_code, and each group gets its count, time, rounded time and cost, plus asr and acd values
 * coloured from ranges in the module setup; the totals go on the data element. doAction takes the
 * period and the id parameter from the request. The public direct overloads run the same report
 * for one login, for the month of a Calendar, or for a list. Without a request, the overridden
 * getters read parameters from a map set through setParameterMap.
 */
package seltevo.billing.server.call.action;

import seltevo.billing.server.call.action.base.ActionBase;
import seltevo.billing.server.call.bean.ReportUtils;
import seltevo.billing.server.call.bean.VoiceUtils;

import java.awt.Color;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Period;

public class ActionLoginDirect extends ActionBase
{
    /**
     * This map is used only when request is null, and it stays null until setParameterMap is
     * called; while null, every lookup returns its default.
     */
    private HashMap<String, String> parameterMap;

    /**
     * Compares destination titles as plain strings, so the sort is case-sensitive and
     * lexicographic.
     */
    private class ItemSort implements Comparator<Map<String, String>>
    {
        @Override
        public int compare(Map<String, String> o1, Map<String, String> o2)
        {
            return o1.get("dest").compareTo(o2.get("dest"));
        }
    }

    @Override
    public void doAction() throws SQLException, BGException
    {
        direct(getPeriod(), Utils.toIntegerList(getParameter("id")));
    }

    /**
     * Parses setup text such as "0-30:#FF0000; 31-100:00FF00". Entries split on ';', each entry's
     * bounds and colour on ':', and the bounds on '-'. The colour is read as hex after an optional
     * '#', so "#FF0000" gives 16711680, and a colour that fails to parse gives
     * Color.WHITE.getRGB(), which is -1. An entry without exactly one ':' is dropped, and a single
     * bound gives a one-value range. The empty default yields an empty list.
     */
    private List<Range> loadColorRanges(String name, String def)
    {
        List<Range> result = new ArrayList<Range>();

        String asr = moduleSetup.get(name, def);
        String[] ranges = asr.split("\\s*;\\s*");
        for (String _range : ranges)
        {
            String[] range = _range.split("\\s*:\\s*");
            if (range.length == 2)
            {
                String[] r = range[0].split("\\s*-\\s*");
                String[] color = range[1].split("#");
                if (color.length == 1 || color.length == 2)
                {
                    int col;
                    try
                    {
                        col = Integer.parseInt(color[color.length - 1], 16);
                    }
                    catch (Exception ex)
                    {
                        col = Color.WHITE.getRGB();
                    }

                    if (r.length == 2)
                        result.add(new Range(Utils.parseInt(r[0], 0), Utils.parseInt(r[1], 0), col));
                    else if (r.length == 1)
                        result.add(new Range(Utils.parseInt(r[0], 0), Utils.parseInt(r[0], 0), col));
                }
            }
        }

        return result;
    }

    /**
     * Returns the colour of the first range that holds value, with both bounds inclusive, so
     * overlapping ranges resolve in setup order. When nothing matches, including an empty list, it
     * returns white.
     */
    private int getColor(List<Range> list, int value)
    {
        for (Range r : list)
            if (r.from <= value && r.until >= value)
                return r.color;
        return Color.WHITE.getRGB();
    }

    public void direct(Period period, int lid) throws SQLException, DOMException,
            BGException
    {
        direct(period, Collections.singletonList(lid));
    }

    public void direct(Calendar now, int loginId) throws DOMException, SQLException, BGException
    {
        // Covers day 1 to the last day of now's month; Calendar.MONTH is zero-based and is passed
        // to Period unchanged.
        Period period = new Period(now.get(Calendar.YEAR), now.get(Calendar.MONTH), 1,
                now.getActualMaximum(Calendar.DAY_OF_MONTH));

        direct(period, Collections.singletonList(loginId));
    }

    public void direct(Period period, List<Integer> lids) throws SQLException, DOMException,
            BGException
    {
        String output = getParameter("output");

        // output=csv switches the lookup to xslt.3.csv; when that key is not configured, no xslt
        // attribute is set.
        String xslSetupName = "xslt.3";
        if (output != null && output.equals("csv"))
            xslSetupName += ".csv";
        String xsl = moduleSetup.get(xslSetupName, null);
        if (xsl != null)
            rootNode.setAttribute("xslt", xsl);

        Element table = createElement(rootNode, "table");
        Element data = createElement(table, "data");

        String whatSelect = " dest_code, SUM(session_time) AS time , SUM(round_session_time), SUM(session_cost) AS sum, COUNT(id) AS count ";
        String group = " GROUP BY dest_code";
        // The value "name" never reaches SQL; it is applied later by sorting the rows in memory by
        // destination title.
        String order = getParameter("order", ""), orderStr = null;
        // сортировка подставляется в запрос как есть, поэтому допускаются только имена столбцов
        if (!Utils.isEmptyString(order) && !order.equals("name") && order.matches("[\\w\\s,.]+"))
            orderStr = " ORDER BY " + order;

        VoiceUtils vu = getVoiceUtils();
        ReportUtils lu = getReportUtils();
        // This form of the filter is kept for the per-destination query, which appends a cost
        // condition and a dest_code condition to it.
        String filter = getVoice_VoipFilter(false);

        PreparedStatement ps = lu.selectSomethingFromSessions(lids, period, whatSelect,
                getVoice_VoipFilter(),
                group, orderStr, null);

        // A null statement ends the report with an empty data element, and no totals, report
        // parameters or title are added.
        if (ps == null)
            return;

        ResultSet rs = ps.executeQuery();

        int _count = 0, _time = 0, _round_time = 0;
        BigDecimal _money = BigDecimal.ZERO;

        List<Range> asrRanges = loadColorRanges("color.asr", "");
        List<Range> acdRanges = loadColorRanges("color.acd", "");

        List<Map<String, String>> rows = new ArrayList<Map<String, String>>();

        if (rs != null)
            while (rs.next())
            {
                Map<String, String> item = new HashMap<String, String>();

                int time = rs.getInt(2);
                _time += time;

                int round_time = rs.getInt(3);
                _round_time += round_time;

                BigDecimal money = rs.getBigDecimal(4);
                _money = _money.add(money);

                int count = rs.getInt(5);
                _count += count;

                int destId = rs.getInt(1);

                item.put("dest", vu.getDestTitle(destId));
                item.put("count", String.valueOf(count));
                item.put("time", Utils.formatSessionTime(time));
                item.put("round_time", Utils.formatSessionTime(round_time));
                item.put("cost", money.toPlainString());
                item.put("dest_code", String.valueOf(destId));

                int noFreeCount = 0;

                // Each destination triggers one more grouped query, which counts its sessions with
                // non-zero cost.
                PreparedStatement ps2 = lu.selectSomethingFromSessions(lids, period,
                        "dest_code, COUNT(id)", filter + " AND session_cost!=0 AND dest_code=" + destId, " GROUP BY dest_code", null, null);

                ResultSet rs2 = ps2.executeQuery();
                if (rs2 != null && rs2.next())
                    noFreeCount = rs2.getInt(2);
                rs2.close();
                ps2.close();

                // For example, 7 non-zero-cost sessions out of 20 give round(0.35 * 100) = 35; the
                // attribute is stored only when count is non-zero.
                int asr = Math.round((float) noFreeCount / count * 100);
                if (count != 0)
                {
                    item.put("asr", getColor(asrRanges, asr) + ";" + String.valueOf(asr) + "%");
                }

                // For example, a rounded time of 600 over 4 sessions gives 150, which is then
                // coloured and formatted.
                int acd = Math.round((float) round_time / count);
                item.put("acd", getColor(acdRanges, acd) + ";" + Utils.formatSessionTime(acd));

                rows.add(item);
            }

        rs.close();
        ps.close();

        // Rows are sorted after loading because titles come from getDestTitle, not from the query.
        if (order.equals("name"))
            Collections.sort(rows, new ItemSort());

        for (Map<String, String> item : rows)
        {
            Element row = createElement(data, "row");
            row.setAttribute("dest", item.get("dest"));
            row.setAttribute("count", item.get("count"));
            row.setAttribute("time", item.get("time"));
            row.setAttribute("round_time", item.get("round_time"));
            row.setAttribute("cost", item.get("cost"));
            row.setAttribute("dest_code", item.get("dest_code"));
            row.setAttribute("asr", item.get("asr"));
            row.setAttribute("acd", item.get("acd"));
        }

        data.setAttribute("count_amount", String.valueOf(_count));
        // The bracketed figure is the total divided by 60 in float and rounded, so 150 gives 3.
        float time = _time;
        data.setAttribute("time_amount",
                Utils.formatSessionTime(_time) + " [" + Math.round(time / 60) + "]");
        time = _round_time;
        data.setAttribute("round_time_amount",
                Utils.formatSessionTime(_round_time) + " [" + Math.round(time / 60) + "]");
        data.setAttribute("money_amount", Utils.formatCost(_money));

        // Report parameters and the title are added only after the data has been filled.
        addReportParams(period, lu, lids, table);

        String reportTitle = moduleSetup.get("reportTitle.3", "Отчет по направлениям VoiceIP");
        table.setAttribute("reportTitle", reportTitle);
    }

    public void setParameterMap(HashMap<String, String> parameterMap)
    {
        this.parameterMap = parameterMap;
    }

    /**
     * Without an HTTP request, as when this is called directly, parameters come from parameterMap.
     * A key that is missing there yields the default.
     */
    @Override
    protected String getParameter(String name, String defaultValue)
    {
        if (request != null)
            return super.getParameter(name, defaultValue);

        String value = defaultValue;
        if (parameterMap != null)
        {
            String mapped = parameterMap.get(name);
            if (mapped != null)
                value = mapped;
        }
        return value;
    }

    @Override
    protected int getIntParameter(String name, int defaultValue)
    {
        if (request != null)
            return super.getIntParameter(name, defaultValue);

        int value = defaultValue;
        if (parameterMap != null)
        {
            // A missing key yields the default; a non-numeric value makes parseInt throw.
            String mapped = parameterMap.get(name);
            if (mapped != null)
                value = Integer.parseInt(mapped);
        }
        return value;
    }

    /**
     * Holds inclusive bounds and the RGB colour parsed by loadColorRanges.
     */
    private class Range
    {
        private int from, until, color;

        public Range(int from, int until, int color)
        {
            this.from = from;
            this.until = until;
            this.color = color;
        }
    }

}
