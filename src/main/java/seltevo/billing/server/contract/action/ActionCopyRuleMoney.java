/*
 * Returns the contract_delete_money record whose id is the tcid parameter as XML. It adds a rule
 * element to rootNode and fills it with one service element per matching row.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.contract.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;

public class ActionCopyRuleMoney
	extends ActionBase
{
	@Override
	public void doAction()
		throws SQLException, BGException
	{
		PreparedStatement ps;
		ResultSet rs;
		int tcid;
		String query;
		Element rule, service;

		tcid = getIntParameter("tcid", -1);

		// A missing tcid defaults to -1, which skips the query, so no rule element is added.
		if (tcid > -1) {
			rule = createElement(rootNode, "rule");

			query =
				"SELECT id, name, date1, date2, time, gr, comment, money FROM contract_delete_money WHERE id=?";

			ps = con.prepareStatement(query);
			ps.setInt(1, tcid);
			rs = ps.executeQuery();

			// Each matching row becomes a service element. The two dates are formatted with
			// TimeUtils.formatDate, and the other columns, including money, are copied as strings.
			while (rs.next()) {
				service = createElement(rule, "service");
				service.setAttribute("id", rs.getString(1));
				service.setAttribute("name", rs.getString(2));
				service.setAttribute("date1", TimeUtils.formatDate(rs.getDate(3)));
				service.setAttribute("date2", TimeUtils.formatDate(rs.getDate(4)));
				service.setAttribute("time", rs.getString(5));
				service.setAttribute("gr", rs.getString(6));
				service.setAttribute("comment", rs.getString(7));
				service.setAttribute("money", rs.getString(8));
			}

			rs.close();
			ps.close();
		}
	}
}
