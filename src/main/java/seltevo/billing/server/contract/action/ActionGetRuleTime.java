/*
 * Lists every rule in contract_delete_time under table/data, one "service" element per row (the
 * money rule list uses "row"). The two dates are merged into a period, and no money column is
 * read.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.contract.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;

public class ActionGetRuleTime extends ActionBase
{
	@Override
	public void doAction() throws SQLException, BGException
	{
		Element table = createElement(rootNode, "table");
		Element data = createElement(table, "data");

		// The column positions used below follow this select order, so adding a column means
		// renumbering the getString calls.
		String query = "SELECT id, name, date1, date2, time, gr, comment FROM contract_delete_time ";

		PreparedStatement ps = con.prepareStatement(query);
		ResultSet rs = ps.executeQuery();
		while (rs.next())
		{
			Element service = createElement(data, "service");
			service.setAttribute("id", rs.getString(1));
			service.setAttribute("name", rs.getString(2));
			service.setAttribute("period", TimeUtils.formatPeriod(rs.getDate(3), rs.getDate(4)));
			service.setAttribute("time", rs.getString(5));
			service.setAttribute("gr", rs.getString(6));
			service.setAttribute("comment", rs.getString(7));
		}
		rs.close();
		ps.close();
	}
}
