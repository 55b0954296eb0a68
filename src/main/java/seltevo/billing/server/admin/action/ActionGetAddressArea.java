/*
 * Lists one page of address areas with their city names into table rows. The list can be narrowed
 * by a substring of the area title and by a city id. A second query with the same filters counts
 * all matches, so the page info and the allRecord attribute describe the whole result rather than
 * just this page.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.server.admin.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.common.model.Page;

public class ActionGetAddressArea extends ActionBase
{
    @Override
    public void doAction() throws SQLException, BGException
    {
        Page page = getPage();
        Element table = createElement(rootNode, "table");
        Element data = createElement(table, "data");
        String query = "SELECT a.id, a.title ,a.cityid,b.title FROM address_area AS a LEFT JOIN address_city AS b ON a.cityid=b.id WHERE a.id!=0 ";
        String areaname = getParameter("areaname");
        int cityid = getIntParameter("cityid", -1);
        // An empty areaname counts as no name filter, the same as a missing one.
        boolean filterByName = areaname != null && !areaname.isEmpty();
        if(filterByName){
            query += " AND a.title LIKE ? " ;
        }
        // cityid defaults to -1, so only a positive id narrows the list to one city; being an int,
        // it is appended as text instead of bound.
        if(cityid > 0){
            query += " AND a.cityid=" + cityid ;
        }
        query += " ORDER BY a.title LIMIT ?,?";
        PreparedStatement ps = con.prepareStatement(query);
        // Placeholders are numbered by position: with a name filter the LIKE is 1 and the limits
        // are 2 and 3, without it the limits are 1 and 2.
        int index = 1;
        if(filterByName){
            // The % on both sides matches the text anywhere in the title, e.g. "len" finds
            // "Lenina".
            ps.setString(index++, "%" + areaname + "%");
        }
        ps.setInt(index++, page.getPageFirstRecordNumber());
        ps.setInt(index, page.getPageSize());
        ResultSet rs = ps.executeQuery();
        while (rs.next())
        {
            Element row = createElement(data, "row");
            row.setAttribute("f0", rs.getString(1));
            row.setAttribute("f1", rs.getString(2));
            // The city title (column 4) goes to f2 and the city id (column 3) goes to f3, so the
            // attribute order differs from the column order.
            row.setAttribute("f2", rs.getString(4));
            row.setAttribute("f3", rs.getString(3));
        }
        rs.close();
        ps.close();
        int records = 100;
        // The count has to repeat exactly the filters of the page query, or the record count would
        // not match the listed rows.
        query = "SELECT count(a.id) FROM address_area AS a LEFT JOIN address_city AS b ON a.cityid=b.id WHERE a.id!=0 ";
        if(filterByName){
            query += " AND a.title LIKE ? " ;
        }
        if(cityid > 0){
            query += " AND a.cityid=" + cityid ;
        }
        ps = con.prepareStatement(query);
        if(filterByName){
            ps.setString(1, "%" + areaname + "%");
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
