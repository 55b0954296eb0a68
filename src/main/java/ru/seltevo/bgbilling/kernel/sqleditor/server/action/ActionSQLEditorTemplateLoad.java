/*
 * Returns the full SQL text of one template by id as the text attribute of a template element.
 * When no row matches, for example with the default id -1, no element is added and the reply is
 * empty. There is no user_id filter, so any template id can be loaded.
 */
package ru.seltevo.bgbilling.kernel.sqleditor.server.action;

import seltevo.billing.server.admin.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;

public class ActionSQLEditorTemplateLoad extends ActionBase
{
    @Override
    public void doAction() throws SQLException, BGException
    {
        int index = 1;
        int id = getIntParameter("id", -1);
        String query= "SELECT * FROM sql_template WHERE id=?";
        PreparedStatement ps = con.prepareStatement(query);
        ps.setInt(index++, id);
        ResultSet rs = ps.executeQuery();
        if(rs.next())
        {
            Element template = createElement(rootNode, "template");
            template.setAttribute("text", rs.getString("text"));
        }
        rs.close();
        ps.close();
    }
}
