/*
 * Swaps the contents of two time rules in contract_delete_time. Both rows are selected, then each
 * id is updated with the other row's name, dates, time, group and comment. Ids stay in place.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.contract.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;

public class ActionMoveRuleTime extends ActionBase
{
	@Override
	public void doAction() throws SQLException, BGException
	{

		int id1 = getIntParameter("id1", -1);
		int id2 = getIntParameter("id2", -1);

		// Zero passes this check; only a missing (-1) or negative id stops the swap, without any
		// error.
		if (id1 < 0 || id2 < 0)
			return;

		String query = "SELECT name, date1, date2, time, gr, comment FROM contract_delete_time  WHERE id=?";

		PreparedStatement ps = con.prepareStatement(query);
		ps.setInt(1, id1);
		ResultSet rs1 = ps.executeQuery();

		ps = con.prepareStatement(query);

		ps.setInt(1, id2);
		ResultSet rs2 = ps.executeQuery();

		query = "UPDATE contract_delete_time SET name=?, date1=?, date2=?, time=?, gr=?, comment=? WHERE id=?";

		PreparedStatement ps2 = con.prepareStatement(query);

		// When one of the ids has no row, both updates come to nothing: one has no source data and
		// the other targets a missing id.
		if (rs1.next())
		{

			ps2.setString(1, rs1.getString(1));
			ps2.setDate(2, rs1.getDate(2));
			ps2.setDate(3, rs1.getDate(3));
			ps2.setString(4, rs1.getString(4));
			ps2.setString(5, rs1.getString(5));
			ps2.setString(6, rs1.getString(6));
			// Parameter 7 is the WHERE id, so id2 gets id1's data here and id1 gets id2's below.
			ps2.setInt(7, id2);
			ps2.executeUpdate();
		}
		rs1.close();

		if (rs2.next())
		{

			ps2.setString(1, rs2.getString(1));
			ps2.setDate(2, rs2.getDate(2));
			ps2.setDate(3, rs2.getDate(3));
			ps2.setString(4, rs2.getString(4));
			ps2.setString(5, rs2.getString(5));
			ps2.setString(6, rs2.getString(6));
			ps2.setInt(7, id1);
			ps2.executeUpdate();
		}
		rs2.close();

		ps.close();
		ps2.close();
	}
}
