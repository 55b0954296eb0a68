/*
 * Serves the house lookup page. It always lists streets for a drop-down. When a street and house
 * number are given, it also reports whether that house exists on that street. Both queries run on
 * the same connection, and each statement is closed before the next opens.
 */
package seltevo.billing.server.admin.action.pub;

import seltevo.billing.server.admin.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;

/**
 * Проверяем наличие дома по улице в справочнике домов.
 */
public class ActionCheckHouse extends ActionBase {

    @Override
    public void doAction() throws SQLException, BGException {
        int street = getIntParameter("street", -1);
        int house = getIntParameter("house", -1);
        String frac = getParameter("frac");

        rootNode.setAttribute("xslt", "findhouse.xsl");

        //Список улиц для заполнения выпадающего списка
        Element streetList = createElement(rootNode, "street_list");
        // The inner join with DISTINCT lists only streets that have at least one house, each once,
        // sorted by title.
        String sql = "SELECT DISTINCT t1.id, t1.title " +
    		"FROM address_street AS t1 " +
    		"INNER JOIN address_house AS t2 ON t1.id=t2.streetid " +
    		"ORDER BY t1.title";
        PreparedStatement ps = con.prepareStatement(sql);
        ResultSet rs = ps.executeQuery();
        while (rs.next()) {
            Element item = createElement(streetList, "item");
            item.setAttribute("id", rs.getString(1));
            item.setAttribute("title", rs.getString(2));
        }
        rs.close();
        ps.close();

        //Проверка введенного дома
        createElement(rootNode, "houses");
        // The -1 defaults, and zero, skip the check, leaving only the street list and the empty
        // houses element.
        if (street > 0 && house > 0) {
            Element houseEl = createElement(rootNode, "house");

            StringBuffer query = new StringBuffer("SELECT * FROM address_house AS t1 ");
            query.append(" INNER JOIN address_street AS t2 ON t1.streetid=t2.id");
            query.append(" WHERE t1.house=");
            // House and street are parsed ints, so they are concatenated directly; only frac, a
            // free string, is bound.
            query.append(house);
            if(frac == null || frac.length() == 0){
                // A missing fraction is bound as an empty string, so it matches only houses stored
                // with an empty frac, not any fraction.
                frac = "";
            }
            query.append(" AND frac=?");
            query.append(" AND t1.streetid=");
            query.append(street);

            ps = con.prepareStatement(query.toString());
            ps.setString(1, frac);
            rs = ps.executeQuery();

            houseEl.setAttribute("street", String.valueOf(street));
            houseEl.setAttribute("house", String.valueOf(house));
            houseEl.setAttribute("frac", frac);
            // One matching row is enough; its columns are never read.
            if (rs.next()) {
                houseEl.setAttribute("connect", "ok");
            } else {
                houseEl.setAttribute("connect", "no");
            }

            rs.close();
            ps.close();
        }
    }
}
