/*
 * Returns the full mailing-list hierarchy as nested item elements with id, title and type. It
 * walks the table depth first, starting from the root level up=0.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.contract.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;

public class ActionGetEmailTree extends ActionBase
{
	@Override
	public void doAction()
            throws SQLException, BGException
    {
		
		Element tree = createElement(rootNode, "tree");
        // The table name is passed through each recursive call and placed into the query text.
        String table = "mail_list";

		addChilds(0, tree, table);
	}

	/**
	 * Adds one item for each row under the given parent, sorted by title. It recurses into rows
	 * with a non-zero type, using their id as the next parent. Each level opens its own statement
	 * and closes it after its rows are done.
	 */
	void addChilds(int up, Element mainNode, String table)
            throws SQLException
    {
		String query = "SELECT id, title, flag, type FROM ".concat(table).
                concat(" WHERE up=? ORDER BY title");
		PreparedStatement ps = con.prepareStatement(query);
		ps.setInt(1, up);
        ResultSet rs = ps.executeQuery();

		while(rs.next())
        {
			Element item = createElement(mainNode, "item");

			item.setAttribute("id", rs.getString(1));
			item.setAttribute("title", rs.getString(2));
            item.setAttribute("type", rs.getString(4));

			if (rs.getInt(4)!=0)
			    addChilds(rs.getInt(1), item, table);
		}

		rs.close();
		ps.close();
	}
}
