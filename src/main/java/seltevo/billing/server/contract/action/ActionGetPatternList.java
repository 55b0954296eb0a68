/*
 * Returns all contract patterns as id and title items, sorted by title.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.contract.action.base.ActionBase;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;

public class ActionGetPatternList extends ActionBase
{
    @Override
    public void doAction()
            throws SQLException, BGException
    {
        Element patterns = createElement(rootNode, "patterns");

		// Unless the request carries a nondef parameter, with any value, a default entry with id 0
		// is added first.
		if (request.getParameter("nondef")==null)
            addListItem(patterns, "0", "По умолчанию");

		String query = "SELECT id, title FROM contract_pattern ORDER BY title";
		Statement st = con.createStatement();
		ResultSet rs = st.executeQuery(query);

		while (rs.next())
        {
		    addListItem(patterns, rs.getString(1), rs.getString(2));
		}

		rs.close();
		st.close();
	}
}
