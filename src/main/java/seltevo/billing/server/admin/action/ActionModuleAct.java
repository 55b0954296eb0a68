/*
 * Lists module actions from user_module_action sorted by description, limited to one module when
 * the mod request parameter is present. Each row becomes an item whose title joins module and
 * action with " + ", alongside the separate mod, act and des attributes.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.server.admin.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;

public class ActionModuleAct extends ActionBase {

    @Override
    public void doAction() throws SQLException, BGException {
        String mod = getParameter("mod");

        Element actions = createElement(rootNode, "actions");
        String query;
        // The query text and the parameter binding below both depend on mod being null, so the
        // placeholder is bound only when the WHERE clause contains it.
        if (mod == null) {
            query = "SELECT id, description, module, action"
                    + " FROM user_module_action ORDER BY description";
        } else {
            query = "SELECT id, description, module, action"
                    + " FROM user_module_action WHERE module=? ORDER BY description";
        }

        PreparedStatement ps = con.prepareStatement(query);
        if (mod != null) {
            ps.setString(1, mod);
        }
        ResultSet rs = ps.executeQuery();
        Element element;
        while (rs.next()) {
            element = createElement(actions, "item");
            element.setAttribute("id", rs.getString(1));
            element.setAttribute("title", rs.getString(3) + " + " + rs.getString(4));
            element.setAttribute("mod", rs.getString(3));
            element.setAttribute("act", rs.getString(4));
            element.setAttribute("des", rs.getString(2));
        }

        rs.close();
        ps.close();
    }
}
