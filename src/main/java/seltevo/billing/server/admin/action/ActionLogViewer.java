/*
 * Fills three selection lists for a log view, users, modules and module actions, each read from
 * its own table and written under the response root. Each query is read to the end and its
 * statement closed before the next one reuses the same variables.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.server.admin.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;

public class ActionLogViewer extends ActionBase {

    @Override
    public void doAction() throws SQLException, BGException{
        Element users = createElement(rootNode, "users");
        // The empty id marks the catch-all choice placed ahead of all users.
        addListItem(users, "", "Любой");
        // Each user's title is built in SQL as the login followed by the name in square brackets.
        String query = "SELECT id, concat( login, ' [ ', name, ' ]' ) FROM user ORDER BY login";
        PreparedStatement ps = con.prepareStatement(query);
        ResultSet rs = ps.executeQuery();
        while (rs.next()) {
            addListItem(users, rs.getString(1), rs.getString(2));
        }
        rs.close();
        ps.close();

        Element modules = createElement(rootNode, "modules");
        // Modules use "-" instead of an empty id for the catch-all, then four fixed names before
        // those read from the module table; a fixed name that is also stored in that table appears
        // twice.
        addListItem(modules, "-", "Любой");
        addListItem(modules, "admin", "admin");
        addListItem(modules, "tariff", "tariff");
        addListItem(modules, "service", "service");
        addListItem(modules, "contract","contract");
        query = "SELECT DISTINCT name, title FROM module ORDER BY title";
        ps = con.prepareStatement(query);
        rs = ps.executeQuery();
        while (rs.next()) {
            addListItem(modules, rs.getString(1), rs.getString(2));
        }
        rs.close();
        ps.close();

        query =
            "SELECT id, description, module, action FROM user_module_action" +
            " ORDER BY description";
        ps = con.prepareStatement(query);
        rs = ps.executeQuery();
        Element actions = createElement(rootNode, "actions");
        Element element;
        while (rs.next()) {
            element = createElement(actions, "item");
            element.setAttribute("id", rs.getString(1));
            // String.valueOf and append turn a null module or action into the text "null", so the
            // title itself is never null; e.g. module admin and action save give "admin + save".
            element.setAttribute("title", new StringBuilder(String.valueOf(rs.getString(3))).append(" + ").append(rs.getString(4)).toString());
            element.setAttribute("mod", rs.getString(3));
            element.setAttribute("des", rs.getString(2));
            element.setAttribute("act", rs.getString(4));
        }
        rs.close();
        ps.close();
    }

}
