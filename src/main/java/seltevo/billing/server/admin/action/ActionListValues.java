/*
 * Lists the entries of contract_parameter_type_7_values that belong to the parameter given by the
 * pid request parameter, sorted by title, as id/title list items.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.server.admin.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;

public class ActionListValues extends ActionBase {

    @Override
    public void doAction() throws SQLException, BGException{
        Element values = createElement(rootNode, "values");
        int pid = getIntParameter("pid", -1);
        // A missing, zero or negative pid runs no query and leaves the values element empty.
        if (pid > 0) {

            String query = "SELECT id, title FROM contract_parameter_type_7_values WHERE pid=? ORDER BY title";
            PreparedStatement ps = con.prepareStatement(query);
            ps.setInt(1, pid);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                addListItem(values, rs.getString(1), rs.getString(2));
            }
            rs.close();
            ps.close();
        } 
    }
}
