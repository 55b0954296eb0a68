/*
 * Lists one page of address quarters with their city names, narrowed by a title substring and by
 * city id when these are given. When the "ufanet" setting is not blank and a register_group table
 * exists, it also adds each quarter's group id and title. A second query with the same title and
 * city filters counts all matches for the page attributes and allRecord.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.server.admin.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Page;

public class ActionGetAddressQuarter extends ActionBase
{
    @Override
    public void doAction() throws SQLException, BGException
    {
        // Both conditions must hold, so the group join and columns are added only when the table
        // they read is present.
        boolean isUfanet = false;

        if(Utils.notBlankString(setup.get("ufanet",null)))
        {
            if(ServerUtils.tableExists(con, "register_group"))
            {
                isUfanet = true;
            }
        }
        Page page = getPage();
        Element table = createElement(rootNode, "table");
        Element data = createElement(table, "data");
        String query = "SELECT a.id, a.title ,a.cityid, b.title ";

        if(isUfanet)
        {
            // The group columns come after b.title as columns 5 and 6, so the base columns keep
            // their positions in both query variants.
            query += ", gr.id, gr.title ";
        }
        query += "FROM address_quarter AS a ";

        if(isUfanet)
        {
            query += " LEFT JOIN register_group as gr ON a.gid=gr.id ";
        }
        // The WHERE clause follows the optional join, so both variants share the same filter text.
        query += "LEFT JOIN address_city AS b ON a.cityid=b.id WHERE a.id!=0 ";
        String qname = getParameter("qname");
        int cityid = getIntParameter("cityid", -1);
        boolean filterByName = qname != null && !qname.isEmpty();
        if(filterByName){
            query += " AND a.title LIKE ? " ;
        }
        if(cityid > 0){
            query += " AND a.cityid=" + cityid ;
        }
        query += " ORDER BY a.title LIMIT ?,?";
        PreparedStatement ps = con.prepareStatement(query);
        // Placeholder positions shift with the name filter: LIKE is 1 and the limits are 2 and 3
        // when qname is given, otherwise the limits are 1 and 2.
        int index = 1;
        if(filterByName){
            ps.setString(index++, "%" + qname + "%");
        }
        ps.setInt(index++, page.getPageFirstRecordNumber());
        ps.setInt(index, page.getPageSize());
        ResultSet rs = ps.executeQuery();
        while (rs.next())
        {
            Element row = createElement(data, "row");
            row.setAttribute("f0", rs.getString(1));
            row.setAttribute("f1", rs.getString(2));
            row.setAttribute("f2", rs.getString(4));
            row.setAttribute("f3", rs.getString(3));
            if(isUfanet)
            {
                // f4 gets the group title (column 6) and f5 gets the group id (column 5).
                row.setAttribute("f4", rs.getString(6));
                row.setAttribute("f5", rs.getString(5));
            }
        }
        rs.close();
        ps.close();
        int records = 100;
        // The count repeats the title and city filters of the page query, so allRecord and the
        // page count cover the same matches.
        query = "SELECT count(a.id) FROM address_quarter AS a LEFT JOIN address_city AS b ON a.cityid=b.id WHERE a.id!=0 ";
        if(filterByName){
            query += " AND a.title LIKE ? " ;
        }
        if(cityid > 0){
            query += " AND a.cityid=" + cityid ;
        }
        ps = con.prepareStatement(query);
        if(filterByName){
            ps.setString(1, "%" + qname + "%");
        }
        rs = ps.executeQuery();
        while (rs.next())
        {
            records = rs.getInt(1);
        }
        rs.close();
        ps.close();
        page.setRecordCount(records);
        setPageAttribute(table, page);
        table.setAttribute("allRecord", String.valueOf(records));
    }
}
