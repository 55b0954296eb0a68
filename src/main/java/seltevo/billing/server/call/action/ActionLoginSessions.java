/*
 * Abstract base for session reports. It picks a stylesheet, builds a table with report parameters
 * and a data element, and fills that element with sums and session rows through ReportUtils for a
 * period and login ids. Subclasses supply the default stylesheet names and may narrow the rows by
 * overriding getFilter. doAction reads ids, period, unit and paging from the request, while the
 * sessions overloads run one login for a given period or for the month of a Calendar.
 */
package seltevo.billing.server.call.action;

import seltevo.billing.server.call.action.base.ActionBase;
import seltevo.billing.server.call.bean.ReportUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.Period;

public abstract class ActionLoginSessions extends ActionBase
{
	@Override
	public void doAction() throws SQLException, BGException
	{
		String output = getParameter("output");
		int unit = getIntParameter("unit", 1);
		
		String xslConfName = "xslt.1";
		String defaultXslt = getDefaultXslt();
		if (output != null && output.equals("csv"))
		{
			xslConfName += ".csv";
			defaultXslt = getDefaultXsltCsv();
		}
		// The subclass default is passed to the setup lookup, so the xslt attribute is set
		// whenever either the setup or the subclass provides a value.
		String xsl = moduleSetup.get(xslConfName, defaultXslt);
		if (xsl != null)
		{
			rootNode.setAttribute("xslt", xsl);
		}
		
		// With no id parameter, the empty-string default is handed to toIntegerList.
		List<Integer> ids = Utils.toIntegerList(getParameter("id", ""));
		
		Period period = getPeriod();
		
		ReportUtils lu = getReportUtils();
		lu.setUnit(unit);

		Element table = createElement(rootNode,"table");
		addReportParams(period, lu, ids, table);
		
		Element data = createElement(table,"data");
		
		Page page = getPage();

		int show_all = getIntParameter("show_all", -1);
		
		String filter = getFilter();
		// Without show_all, the count returned by addSums sets the record total and the paging
		// attributes. With show_all, that count is discarded and addSessions receives false.
		if (show_all < 0)
		{
			page.setRecordCount(lu.addSums(data, ids, period, filter));
			setPageAttribute(table, page);
		}
		else
		{
			lu.addSums(data, ids, period, filter);			
		}
		
		lu.addSessions(data, ids, period, show_all < 0, page,  " * ", filter);
		
		String reportTitle = moduleSetup.get("reportTitle.1", "Отчет по сессиям");
		table.setAttribute("reportTitle", reportTitle);

		ServerUtils.prepareElementToSerialize(rootNode);
	}


	public void sessions(Period period, int lid) throws SQLException
	{
		Page page = new Page();
		
		String xsl = moduleSetup.get("xslt.1", getDefaultXslt());
		if (xsl != null)
		{
			rootNode.setAttribute("xslt", xsl);
		}

		ReportUtils lu = getReportUtils();
		
		Element table = createElement(rootNode,"table");
		Element data = createElement(table,"data");
		
		// The page is fixed at index 0 and size 0, and this path passes false to addSessions.
		page.setPageIndex(0);
		page.setPageSize(0);
		
		addReportParams(period, lu, lid, table);		
		
		List<Integer> lids = new ArrayList<Integer>();
		lids.add(lid);
		// This path passes null instead of getFilter(), so a subclass filter does not apply here.
		lu.addSums(data, lids, period, null);
		lu.addSessions(data, lids, period, false, page, " * ", null);

		String reportTitle = moduleSetup.get("reportTitle.1", "Отчет по сессиям");
		table.setAttribute("reportTitle", reportTitle);

		ServerUtils.prepareElementToSerialize(rootNode);
	}
	
	public void sessions(Calendar now, int loginId) throws SQLException
	{
		// Covers day 1 to the last day of now's month, with zero-based Calendar.MONTH passed
		// unchanged.
		Period period = new Period(now.get(Calendar.YEAR), 
				now.get(Calendar.MONTH),1,
				now.getActualMaximum(Calendar.DAY_OF_MONTH));
		
		sessions(period, loginId);
	}
	
	/**
	 * Дополнительный фильтр по строке запроса.
	 */
	protected String getFilter()
	{
		return null;
	}
	
	protected abstract String getDefaultXslt();
	protected abstract String getDefaultXsltCsv();
}
