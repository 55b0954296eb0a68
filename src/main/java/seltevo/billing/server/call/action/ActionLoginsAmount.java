/*
 * Builds a report of amounts per login for cid over a period. The unit, stylesheet and title come
 * from the request and the module setup. Rows are added by ReportUtils.addLoginsAmounts, and
 * subclasses can supply an extra filter by overriding getFilter.
 */
package seltevo.billing.server.call.action;

import seltevo.billing.server.call.action.base.ActionBase;
import seltevo.billing.server.call.bean.ReportUtils;

import java.sql.SQLException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;

import ru.seltevo.common.model.Period;

public class ActionLoginsAmount extends ActionBase
{

	@Override
	public void doAction() throws SQLException 
	{
		amounts(getPeriod(), cid);
	}

	public void amounts(Period period, int cid) throws SQLException, DOMException
	{
		ReportUtils lu = getReportUtils();
		
		String output = getParameter("output");
		
		int unit = getIntParameter("unit", 1);
		lu.setUnit(unit);
		
		String xslConfName = "xslt.2";
		// output=csv switches the lookup to xslt.2.csv; when no key is configured, no xslt
		// attribute is set.
		if (output != null && output.equals("csv"))
			xslConfName += ".csv";
		String xsl = moduleSetup.get(xslConfName, null);
		if (xsl != null)
		{
			rootNode.setAttribute("xslt", xsl);
		}
		
		Element table = createElement(rootNode,"table");
		// Unlike the session reports, this passes 0 in place of login ids.
		addReportParams(period, lu, 0, table);
		
		Element data = createElement(table,"data");
		
		lu.addLoginsAmounts(period, cid, data, module, getFilter());

		String reportTitle = moduleSetup.get("reportTitle.2", "Отчет по наработке на логины");
		table.setAttribute("reportTitle", reportTitle);
	}

	/**
	 * Returning null passes no extra filter to addLoginsAmounts.
	 */
	protected String getFilter() 
	{
		return null;
	}
}
