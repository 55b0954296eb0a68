/*
 * Lists the tariff plans linked to the current contract as XML. It reads contract_tariff rows for
 * cid, joined with tariff_plan to get the title, limited to one entity scope. Each row becomes a
 * row element under table/data in rootNode. Every row carries its values twice: once under named
 * attributes and once as the columns f0 to f5.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.contract.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;

public class ActionContractTariffPlans
	extends ActionBase
{
	@Override
	public void doAction()
		throws SQLException, BGException
	{
		PreparedStatement ps;
		ResultSet rs;
		int emid, eid;
		String query;
		Element table, data, row;

		// When entityMid is missing or negative, only rows with emid and eid both zero are
		// selected. Otherwise both values go into the WHERE clause; for example, entityMid=3 and
		// entityId=17 gives t1.emid=3 AND t1.eid=17.
		emid = getIntParameter("entityMid", -1);
		eid = getIntParameter("entityId", -1);

		table = createElement(rootNode, "table");
		data = createElement(table, "data");

		query = new StringBuilder(
			"SELECT t1.id, t1.tpid, t2.title, t1.date1, t1.date2, t1.comment, t1.pos FROM contract_tariff AS t1 LEFT JOIN tariff_plan AS t2 ON t1.tpid=t2.id WHERE t1.cid=? AND ")
			.append(
				(
					emid >= 0 ?
					(new StringBuilder(
						"t1.emid=").append(emid).append(" AND t1.eid=").append(eid)).toString()
						:
						"t1.emid=0 AND t1.eid=0"
				)
			)
			.append(" ORDER BY pos, date1, date2").toString();

		ps = con.prepareStatement(query);
		ps.setInt(1, cid);
		rs = ps.executeQuery();

		// Rows arrive ordered by pos, then date1, then date2. The f attributes skip the separate
		// dates and keep only the formatted period, in f3.
		while (rs.next()) {
			row = createElement(data, "row");
			row.setAttribute("id", rs.getString(1));
			row.setAttribute("tpid", rs.getString(2));
			row.setAttribute("title", rs.getString(3));
			row.setAttribute("date1", TimeUtils.formatDate(rs.getDate(4)));
			row.setAttribute("date2", TimeUtils.formatDate(rs.getDate(5)));
			row.setAttribute("period", TimeUtils.formatPeriod(rs.getDate(4), rs.getDate(5)));
			row.setAttribute("comment", rs.getString(6));
			row.setAttribute("pos", rs.getString(7));

			row.setAttribute("f0", rs.getString(1));
			row.setAttribute("f1", rs.getString(2));
			row.setAttribute("f2", rs.getString(3));
			row.setAttribute("f3", TimeUtils.formatPeriod(rs.getDate(4), rs.getDate(5)));
			row.setAttribute("f4", rs.getString(6));
			row.setAttribute("f5", rs.getString(7));
		}

		rs.close();
		ps.close();
	}
}
