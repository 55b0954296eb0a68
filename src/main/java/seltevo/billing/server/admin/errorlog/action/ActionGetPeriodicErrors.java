/*
 * Returns one page of logged periodic-process errors for a calculation month as an XML table,
 * optionally narrowed by registration period and by text found in the subject or body. Request
 * parameters are checked first, then passed to the manager, and each returned message becomes one
 * row element.
 */
package seltevo.billing.server.admin.errorlog.action;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.ActionBase;
import seltevo.billing.server.admin.errorlog.bean.PeriodicErrorManager;
import seltevo.billing.server.admin.errorlog.bean.PeriodicProcessErrorMessage;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.Period;

public class ActionGetPeriodicErrors
    extends ActionBase
{
	public void doAction()
		throws SQLException, BGException
	{
		Page page = getPage();
		Date month = getDateParameter("month");
		Period period = getPeriod();
		String contains = getParameter("contains");
		
		if (page == null || month == null)
			throw new BGIllegalArgumentException();
		
		// A period with either bound missing is dropped, so the query adds no registration-time
		// filter instead of one with a null bound.
		if(period.getDateFrom() == null || period.getDateTo() == null)
			period = null;
		
        PeriodicErrorManager manager = new PeriodicErrorManager(con);
		List<PeriodicProcessErrorMessage> messages = manager.getErrors(month, period, page, contains);
		
		Element table = createElement(rootNode, "table");
		Element data = createElement(table, "data");
		
		for( PeriodicProcessErrorMessage message : messages)
		{
			Element row = createElement(data, "row");
			
			row.setAttribute("id", String.valueOf(message.getId()));
			row.setAttribute("regdate", TimeUtils.formatDate(message.getRegistrationTime()));
			row.setAttribute("subject", message.getSubject());
			// Only month and year of the calculation date are shown, matching how the query
			// selects rows by month.
			row.setAttribute("calcdate", TimeUtils.format(message.getMonth(), "MM.yyyy"));
			row.setAttribute("comment", message.getText());
		}
	}
}
