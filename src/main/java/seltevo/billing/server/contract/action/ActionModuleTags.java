/*
 * Returns one module's tags as a "tags" list, read from a per-module table chosen by the mid
 * parameter and ordered by title.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.contract.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;

public class ActionModuleTags extends ActionBase
{
	@Override
	public void doAction() throws SQLException, BGException
	{
		int mid = getIntParameter("mid", -1);

		rootNode.appendChild(getListTags(mid));
	}

	protected Element getListTags(int mid) throws SQLException
	{
		Element tags = createElement(null, "tags");

		// The table name is built from mid, so mid 3 reads gorod_tag_3; when no mid is given it is
		// -1.
		String query = "SELECT * FROM gorod_tag_" + mid + " ORDER BY title";

		PreparedStatement ps = con.prepareStatement(query);
		ResultSet rs = ps.executeQuery();
		while (rs.next())
			addListItem(tags, rs.getString(1), rs.getString(2));
		rs.close();
		ps.close();

		return tags;
	}
}
