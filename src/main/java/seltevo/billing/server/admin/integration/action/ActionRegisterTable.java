/*
 * Lists registers of one type for the period given by the date1 and date2 parameters as an XML
 * table, one row per register with its date, pattern title, title, processed status, line count,
 * error count and total sum. Without a regtype parameter, type 1 is listed.
 */
package seltevo.billing.server.admin.integration.action;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.admin.integration.action.base.ActionBase;
import seltevo.billing.server.admin.integration.bean.Register;
import seltevo.billing.server.admin.integration.bean.RegisterManager;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.Iterator;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;

public class ActionRegisterTable
    extends ActionBase
{
	public void doAction()
		throws SQLException, BGException
	{
		int registerType = getIntParameter("regtype", 1);
		
        RegisterManager prm = new RegisterManager(con);

        // Both dates are converted to calendars because the manager takes Calendar bounds.
        Calendar date1 = TimeUtils.convertDateToCalendar(getDateParameter("date1"));
        Calendar date2 = TimeUtils.convertDateToCalendar(getDateParameter("date2"));
        
        Element table = createElement(rootNode, "table");
        Element data = createElement(table, "data");

        Register pr = null;
        Element row = null;
		Iterator<Register> it = prm.getRegisterList(date1, date2, 1000000,registerType).iterator();
        while (it.hasNext())
        {
        	pr = it.next();
			row = createElement(data, "row");
			row.setAttribute("id", String.valueOf(pr.getId()));
			row.setAttribute("date", TimeUtils.format(pr.getDate(), "dd.MM.yyyy"));
			row.setAttribute("pattern_title", pr.getPatternTitle());
			row.setAttribute("title", pr.getTitle());
			
			// Status is sent as Russian display text, processed or not processed, rather than as a
			// flag.
			String p = pr.isProcessed() ? "проведен" : "не проведен";

			row.setAttribute("status", p);
			row.setAttribute("count", String.valueOf(pr.getStringsCount()));
			row.setAttribute("errorCount", String.valueOf(pr.getErrorCount()));
			row.setAttribute("summa", String.valueOf(pr.getSumm()));
		}
	}
}
