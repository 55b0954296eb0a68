/*
 * Returns the stored message body for one error-log entry inside a "message" element. It picks the
 * monthly table the same way the error list does, from mid and the month of date1 (or the current
 * month). The client must therefore send the same mid and date1 it used for the listing for the id
 * to be found.
 */
package seltevo.billing.server.service.action;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.service.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.XMLUtils;

/**
 * Возвращает текст сообщения по идентификатору.
 */
public class ActionErrorLogMsg extends ActionBase
{
	@Override
	public void doAction() throws SQLException, BGException
	{
		int id = getIntParameter("id", -1);
		int mid = getIntParameter("mid", -1);
		Date date1 = getDateParameter("date1", null);

		Element message = createElement(rootNode, "message");

		String yyyymm = TimeUtils.format(date1 == null ? new Date() : date1, "yyyyMM");
		// mid 0 selects contract errors; every other value, including the -1 default, selects the
		// data log table.
		String tableName = (mid == 0 ? "contract_error_" : "data_log_error_") + yyyymm;

		// If the month table does not exist, the "message" element is returned empty.
		if (ServerUtils.tableExists(con, tableName))
		{
			String query = "SELECT msg_data FROM " + tableName + " WHERE id=?";
			PreparedStatement ps = con.prepareStatement(query);
			ps.setInt(1, id);
			ResultSet rs = ps.executeQuery();
			while (rs.next())
			{
				XMLUtils.createTextNode(message, rs.getString(1));
			}
			rs.close();
			ps.close();
		}
	}
}
