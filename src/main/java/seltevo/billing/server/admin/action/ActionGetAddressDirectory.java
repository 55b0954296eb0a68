/*
 * Builds a directory element of items for one address directory picked by the mode parameter:
 * cities, streets, areas or quarters. getTable from ActionDirectoryBase maps the mode to a table
 * name. The city table is looked up as well, since street and area items carry their city's title.
 * Streets, areas and quarters can be narrowed to one city by a positive city parameter, and cities
 * are also written as table rows. Any other mode leaves the directory element empty.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.common.KernelConst;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;

public class ActionGetAddressDirectory extends ActionDirectoryBase
{
    @Override
    public void doAction() throws SQLException, BGException
    {
        Element directory = createElement(rootNode, "directory");
        int mode = getIntParameter("mode", -1);
        int cityId = getIntParameter("city",-1);
        String table = getTable(mode);
        String cityTable = getTable(KernelConst.DIRECTORY_ADDRESS_CITY_MODE);
        // This check comes after cityTable is looked up, so a mode with no table returns with only
        // an empty directory element.
        if(table == null){
            return;
        }
        if(mode == KernelConst.DIRECTORY_ADDRESS_CITY_MODE){
            // The country table name is fixed here instead of coming from getTable.
            String query = "SELECT city.id, city.title, city.pos, country.id, country.title FROM "
                    + table + " AS city " +
                    "LEFT JOIN address_country AS country ON city.country_id=country.id WHERE city.id!=0 ";
            // Cities sort by pos first, and title only breaks ties.
            query += "ORDER BY city.pos, city.title";
            PreparedStatement ps =con.prepareStatement(query);
            ResultSet rs = ps.executeQuery();
            Element tableEl = createElement(rootNode, "table");
            Element dataEl = createElement(tableEl, "data");
            while(rs.next()){
                Element row = createElement(dataEl, "row");
                // The row attributes are f0 id, f1 pos, f2 title, f3 country title and f4 country
                // id, so the names do not follow the column order.
                row.setAttribute("f0", rs.getString(1));
                row.setAttribute("f2", rs.getString(2));
                row.setAttribute("f1", rs.getString(3));
                row.setAttribute("f3", rs.getString(5));
                row.setAttribute("f4", rs.getString(4));

                Element item = createElement(directory, "item");
                item.setAttribute("id", rs.getString(1));
                item.setAttribute("title", rs.getString(2));
            }
            return;
        } else if(mode == KernelConst.DIRECTORY_ADDRESS_STREET_MODE){
            String query = "SELECT a.id, a.title, a.p_index, a.cityid, b.title FROM " + table + " AS a "
                    + "LEFT JOIN " + cityTable + " AS b ON a.cityid=b.id "
                    + "WHERE a.id!=0 ";
            // cityId defaults to -1, so zero or a negative value means all cities; being an int,
            // it is concatenated instead of bound.
            if(cityId > 0){
                query +=" AND a.cityid=" + cityId;
            }
            query += " ORDER BY a.title";
            PreparedStatement ps = con.prepareStatement(query);
            ResultSet rs = ps.executeQuery();
            while(rs.next()){
                Element item = createElement(directory, "item");
                item.setAttribute("id", rs.getString(1));
                item.setAttribute("title", rs.getString(2));
                item.setAttribute("index", rs.getString(3));
                item.setAttribute("cityid", rs.getString(4));
                item.setAttribute("city_name", rs.getString(5));
            }
            return;
        } else if(mode == KernelConst.DIRECTORY_ADDRESS_AREA_MODE){
            String query = "SELECT a.id, a.title, a.cityid,b.title FROM " + table + " AS a "
                    + "LEFT JOIN "+cityTable+" AS b ON a.cityid=b.id WHERE a.id!=0 ";
            if(cityId > 0){
                query +=" AND a.cityid=" + cityId ;
            }
            query += " ORDER BY a.title";
            PreparedStatement ps = con.prepareStatement(query);
            ResultSet rs = ps.executeQuery();
            while(rs.next()){
                Element item = createElement(directory, "item");
                item.setAttribute("id", rs.getString(1));
                item.setAttribute("title", rs.getString(2));
                item.setAttribute("cityid", rs.getString(3));
                item.setAttribute("city_name", rs.getString(4));
            }
            return;
        } else if(mode == KernelConst.DIRECTORY_ADDRESS_QUARTER_MODE) {
            // The register_group join is used only when the "ufanet" setting is not blank and that
            // table exists; otherwise the plain quarter query below runs.
            if(Utils.notBlankString(setup.get("ufanet",null)) && ServerUtils.tableExists(con,"register_group"))
            {
                String query = "SELECT quarter.id, quarter.title, quarter.gid,quarter.cityid, gr.title as group_title FROM "
                        + table+" as quarter LEFT JOIN register_group as gr" +
                        " ON quarter.gid=gr.id " +
                        "WHERE quarter.id!=0 ";
                if(cityId > 0){
                    query += " AND cityid=" + cityId;
                }
                query += " ORDER BY title";
                PreparedStatement ps = con.prepareStatement(query);
                ResultSet rs = ps.executeQuery();
                while(rs.next()){
                    Element item = createElement(directory, "item");
                    item.setAttribute("id", rs.getString(1));
                    item.setAttribute("title", rs.getString(2));
                    // getInt returns 0 for SQL NULL, so a quarter with no group or city gets "0"
                    // instead of an empty value.
                    item.setAttribute("gid", String.valueOf(rs.getInt(3)));
                    item.setAttribute("cityid", String.valueOf(rs.getInt(4)));
                    item.setAttribute("group_title", rs.getString(5));
                }
                return;
            }
            else
            {
                // This branch has no id!=0 condition, and WHERE is added only when a city filter
                // applies.
                String query = "SELECT id, title, cityid FROM " + table;
                if (cityId > 0)
                {
                    query += " WHERE cityid=" + cityId;
                }
                query += " ORDER BY title";
                PreparedStatement ps = con.prepareStatement(query);
                ResultSet rs = ps.executeQuery();
                while (rs.next())
                {
                    Element item = createElement(directory, "item");
                    item.setAttribute("id", rs.getString(1));
                    item.setAttribute("title", rs.getString(2));
                    item.setAttribute("cityid", String.valueOf(rs.getInt(3)));
                }
                return;
            }
        }
    }
}
