/*
 * Returns, for list parameter pid, each row of contract_parameter_type_7 with val below 1, joined
 * to contract for its title. Each output row carries the contract id and title, the custom value
 * and the parameter id.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.server.admin.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;

/**
 * Получение списка значений пользовательского параметра - список
 */
public class ActionGetCustomListValue extends ActionBase
{
    @Override
    public void doAction() throws SQLException, BGException {
        int pid = getIntParameter("pid",-1);
        // pid defaults to -1, so when it is missing no table element is written at all; pid 0 is
        // still accepted.
        if(pid > -1 )
        {
            Element table = createElement(rootNode, "table");
            Element data = createElement(table, "data");

            String sql = "SELECT cid, custom_value, pid, c.title FROM contract_parameter_type_7 LEFT JOIN contract AS c ON cid=c.id WHERE pid=? AND val<1";
            PreparedStatement ps = con.prepareStatement(sql);
            ps.setInt(1, pid);
            ResultSet rs = ps.executeQuery();

            while (rs.next())
            {
                Element row = createElement(data, "row");
                // Because of the LEFT JOIN, a cid with no matching contract still gives a row,
                // whose title from getString is null.
                row.setAttribute("contract_id", String.valueOf(rs.getInt(1)));
                row.setAttribute("contract_title", rs.getString(4));
                row.setAttribute("custom_value", rs.getString(2));
                row.setAttribute("param_id", String.valueOf(rs.getInt(3)));
            }
            rs.close();
            ps.close();
        }
    }
}
