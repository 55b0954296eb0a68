/*
 * Returns the id and title of every row except id 0 from the directory table chosen by the mode
 * parameter, sorted by title. Each entry is written twice: as an f0/f1 row under table/data and as
 * an id/title item under country.
 */
package seltevo.billing.server.admin.action;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;

public class ActionGetAddressCountry extends ActionDirectoryBase
{
    @Override
    public void doAction() throws SQLException, BGException
    {
        Element country = createElement(rootNode, "country");
        int mode = getIntParameter("mode", -1);
        String table = getTable(mode);
        // getTable yields null for a mode it does not map, and the reply then holds only an empty
        // country element.
        if(table == null)
        {
            return;
        }
        String query = "SELECT id, title FROM " + table + " WHERE id!=0 ";
        query += "ORDER BY title";
            PreparedStatement ps = con.prepareStatement(query);
        ResultSet rs = ps.executeQuery();
        Element tableEl = createElement(rootNode, "table");
        Element dataEl = createElement(tableEl, "data");
        while(rs.next()){
            Element row = createElement(dataEl, "row");
            row.setAttribute("f0", rs.getString(1));
            row.setAttribute("f1", rs.getString(2));

            Element item = createElement(country, "item");
            item.setAttribute("id", rs.getString(1));
            item.setAttribute("title", rs.getString(2));
        }
    }
}
