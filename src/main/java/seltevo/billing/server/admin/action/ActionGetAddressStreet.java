/*
 * Lists one page of streets with their city. The list can be filtered by a street-title substring,
 * a city id and a city-title substring. A street name of "*" instead lists cities alone, with
 * placeholder street columns. Both queries use SQL_CALC_FOUND_ROWS, and processFoundRows runs on
 * the same connection right after, so the page's record count comes from this query.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.server.admin.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.common.model.Page;

public class ActionGetAddressStreet extends ActionBase
{

    @Override
    public void doAction() throws SQLException, BGException
    {
        String stname = getParameter("stname", "");
        String cityTitle = getParameter("city_title","");
        int cityid = getIntParameter("cityid",-1);
        Page page = getPage();
        Element table = createElement(rootNode, "table");
        Element data = createElement(table, "data");
        StringBuffer query = new StringBuffer();
        // In "*" mode the select yields 0, '*', 0, city id and city title, so the shared row
        // mapping below gives f0 0, f1 "*", f2 city title, f3 city id and f4 0.
        boolean allCities = "*".equals(stname);
        if(allCities){
            query.append("SELECT SQL_CALC_FOUND_ROWS 0, '*', 0, id, title ");
            query.append("FROM address_city WHERE 1=1");
            if(!cityTitle.isEmpty()){
                query.append(" AND title LIKE ? ");
            }
            query.append(" ORDER BY title LIMIT ?, ?");
        } else {
            query.append("SELECT SQL_CALC_FOUND_ROWS a.id, a.title, a.p_index, a.cityid, b.title ");
            query.append("FROM address_street AS a LEFT JOIN address_city AS b ON a.cityid=b.id WHERE a.id<>0");
            if(cityid > 0){
                query.append(" AND a.cityid=");
                query.append(cityid);
            }
            if(!stname.isEmpty()){
                query.append(" AND a.title LIKE ?");
            } else
                page.setPageSize(setup.getInt("contract.filter.address.result", 100));
            if(!cityTitle.isEmpty()){
                query.append(" AND b.title LIKE ? ");
            }
            query.append(" ORDER BY a.title, b.title LIMIT ?, ?");
        }

        PreparedStatement ps = con.prepareStatement(query.toString(), Statement.RETURN_GENERATED_KEYS);
        // parameters are bound in the order they appear in the query
        int index = 1;
        // In "*" mode stname is not empty, but the query has no LIKE for it, so it must not be
        // bound; e.g. stname "*" with cityTitle "Mos" binds "%Mos%" at 1 and the limits at 2 and
        // 3.
        if(!allCities && !stname.isEmpty()){
            ps.setString(index++, "%" + stname + "%");
        }
        if(!cityTitle.isEmpty()){
            ps.setString(index++, "%" + cityTitle + "%");
        }
        ps.setInt(index++, page.getPageFirstRecordNumber());
        ps.setInt(index, page.getPageSize());
        ResultSet rs = ps.executeQuery();

        while (rs.next())
        {
            Element row = createElement(data, "row");
            row.setAttribute("f0", rs.getString(1));
            row.setAttribute("f1", rs.getString(2));
            row.setAttribute("f2", rs.getString(5));
            row.setAttribute("f3", rs.getString(4));
            // f4 takes p_index (column 3), while f2 and f3 take the city title and city id.
            row.setAttribute("f4", rs.getString(3));
        }
        rs.close();
        ps.close();
        page.processFoundRows(con);
        setPageAttribute(table, page);
    }

}
