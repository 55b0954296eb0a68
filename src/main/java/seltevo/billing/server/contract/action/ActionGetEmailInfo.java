/*
 * Returns the mailing-list tree with a per-node flag showing whether subscriber eid is on that
 * list. doAction first loads the eid's mail ids into the mail set. addChilds then walks mail_list
 * recursively from up=0, so the set must be filled before the walk starts.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.contract.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;

@Deprecated
public class ActionGetEmailInfo extends ActionBase
{

    /**
     * Shared by doAction, which fills it, and addChilds, which reads it to set each node's sel
     * flag.
     */
    private Set<Integer> mail = new HashSet<Integer>();

	@Override
	public void doAction() throws SQLException, BGException
	{
		int eid = getIntParameter("eid", -1);
		 
		Element directory=createElement(rootNode, "directory");

		 String query = "SELECT mailid FROM contract_parameter_type_3_mail WHERE eid=?";
		 PreparedStatement ps = con.prepareStatement(query);
		 ps.setInt(1, eid);
		 ResultSet rs = ps.executeQuery();
		 while (rs.next())
		    mail.add(new Integer(rs.getInt(1)));
		 rs.close();
		 ps.close();
		 
		// A mail id of 0 stands for a subscription to all lists, so all is true only when 0 is in
		// the set.
		directory.setAttribute("all", String.valueOf(mail.contains(new Integer(0))));
		addChilds(0, directory);
	}

    private void addChilds(int up, Element mainNode)
            throws SQLException
    {
        ResultSet rs = null;
        String query = "SELECT id, title, flag, type FROM mail_list WHERE up=? ORDER BY title";
        PreparedStatement ps = con.prepareStatement(query);
        ps.setInt(1, up);
        rs = ps.executeQuery();
        while (rs.next())
        {
            Element item = createElement(mainNode, "item");
            item.setAttribute("id", rs.getString(1));
            item.setAttribute("title", rs.getString(2));
            item.setAttribute("edit", rs.getString(3));
            item.setAttribute("type", rs.getString(4));
            Integer key = new Integer(rs.getInt(1));
            item.setAttribute("sel", String.valueOf(mail.contains(key)));

            // Rows with a non-zero type are expanded by querying the rows whose up equals this
            // row's id, depth first. Rows with type 0 get no child lookup.
            if (rs.getInt(4)!=0)
                addChilds(rs.getInt(1), item);
        }
        rs.close();
        ps.close();
    }
}
