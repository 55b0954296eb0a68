/*
 * Gates a tariff subtree by date: init parses the optional bounds date1 and date2 in dd.MM.yyyy
 * form, and processRequest passes the request to the children only when its "time" lies between
 * them inclusive, with a missing bound left open. A request with no "time" fails the check and
 * only adds a history message, as does any other date outside the bounds.
 */
package seltevo.billing.server.tariff;

import seltevo.billing.common.TimeUtils;

import java.util.Calendar;
import java.util.Map;

/**
 * Пропускает расчет в дочерние ноды, если текущее время попадает в указанный период.
 * В параметрах задаются date1 и/или date2. Текущая дата сравнивается по дню (HH:mm не учитывается).
 */
public class PeriodTariffTreeNode
    extends DefaultTariffTreeNode
{
    private Calendar date1;
    private Calendar date2;

    /**
     * When false, a "reset" request reaches the children whatever its date; when true, reset gets
     * the same period check as normal requests.
     */
    protected boolean needCheckPeriodOnReset = false;

    @Override
    public void init(String dataStr, int deep, int nodeID)
    {
        super.init(dataStr, deep, nodeID);
        Map<String, String> map = getDataInHash();
        date1 = TimeUtils.parseCalendar(map.get("date1"), "dd.MM.yyyy");
        date2 = TimeUtils.parseCalendar(map.get("date2"), "dd.MM.yyyy");
    }

    @Override
    public void processRequest(TariffRequest request)
    {
        Calendar date = (Calendar)request.getRequestParam("time");
        String action = (String)request.getRequestParam("action");

        if (action != null && action.equals("reset"))
        {
            if (!needCheckPeriodOnReset
                || (date != null
                && (date1 == null || TimeUtils.dateBeforeOrEq(date1, date))
                && (date2 == null || TimeUtils.dateBeforeOrEq(date, date2))))
            {
                processForChilds(request);
            }
        }
        else if (date != null
            && (date1 == null || TimeUtils.dateBeforeOrEq(date1, date))
            && (date2 == null || TimeUtils.dateBeforeOrEq(date, date2)))
        {
            processForChilds(request);
        }
        else
        {
            request.addHistoryMsg("Not accepted on period 2 date=" +
                TimeUtils.formatDate(date) + "; date1=" + TimeUtils.formatDate(date1) + "; date2=" + TimeUtils.formatDate(date2) + "\n");
        }
    }
}
