/*
 * Builds a Source from the request parameters, checks the required fields and the closed-period
 * rule, then saves it through SourceManager.updateSource.
 */
package seltevo.billing.server.load.action;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.load.action.base.ActionBase;
import seltevo.billing.server.load.bean.Source;
import seltevo.billing.server.load.bean.SourceManager;

import java.sql.SQLException;
import java.util.Calendar;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.server.util.ClosedDateChecker;

public class ActionUpdateSource extends ActionBase {
	
	@Override
	public void doAction() throws SQLException, BGException {
        // id defaults to 0, which skips loading the old source for the closed-period check.
        int id = getIntParameter("id", 0);
        int mid = getIntParameter("mid", -1);
        String title = getParameter("title");
        String comment = getParameter("comment");
        int typeID = getIntParameter("type", 0);
        String host = getParameter("host");
        String path = getParameter("path");
        String user = getParameter("login");
        String pswd = getParameter("passwd");
        Calendar date1 = TimeUtils.convertDateToCalendar(getDateParameter("date1"));
        Calendar date2 = TimeUtils.convertDateToCalendar(getDateParameter("date2"));
        String config = getParameter("config", "");
        
        // mid, title, login and password are required, along with a host or a path and at least
        // one of the two dates; otherwise an illegal-argument error is thrown before anything is
        // read or written.
        if (mid == -1 || title == null 
          || user == null || pswd == null 
          || (host == null && path == null)
          || (date1 == null && date2 == null)) {
            throw new BGIllegalArgumentException();
        }
        Source source = new Source();
        source.setId(id);
        source.setMid(mid);
        // An empty title is replaced by a fixed default title; a null title never gets here.
        source.setTitle(title.length() == 0 ? "без названия" : title);
        source.setDate1(date1);
        source.setDate2(date2);
        source.setComment(comment == null ? "" : comment);
        source.setType(typeID);
        switch (typeID) {
            // this source type reads from a directory path rather than a host
            case 2:
                source.setHostOrDir(path);
                break;
            default:
                source.setHostOrDir(host);
                break;
        }       
        source.setUser(user);
        source.setPswd(pswd);
        source.setConfig(config);
		
        SourceManager manager = new SourceManager(con);
        
        Calendar closedDate = null;
        // The check applies only when a closed-period date is returned for this action, module and
        // user.
        if ((closedDate = ClosedDateChecker.getClosePeriodDateIfChecking("UpdateSource", mid, userID)) != null) {
            Calendar oldDateFrom = null;
            Calendar oldDateTo = null;
            // For an existing source its stored dates take part in the check; a new one passes
            // null old dates.
            if (id > 0) {
                Source oldSource = manager.getSource(id);
                oldDateFrom = oldSource.getDate1();
                oldDateTo = oldSource.getDate2();
            }
            ClosedDateChecker
                    .checkDatesForUpdate(closedDate, oldDateFrom, oldDateTo, date1, date2);
        }
        
        
        // Saving comes after the check, so an exception from checkDatesForUpdate leaves the stored
        // source unchanged.
        manager.updateSource(source);
	}
}
