/*
 * Deletes an area, quarter, street or city from its address table after checking that no house
 * depends on it. Area, quarter and street are each checked with one count on address_house by
 * their own id column. A city is checked through its area, quarter and street tables, and deleting
 * it also removes those child rows.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.common.KernelConst;
import seltevo.billing.server.admin.bean.AddressManager;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;

public class ActionDeleteAddressDirectory extends ActionDirectoryBase
{
    @Override
    public void doAction() throws SQLException, BGException
    {
        int id = getIntParameter("id", -1);
        String flag = getParameter("flag");

        if (id < 0)
            throw new BGIllegalArgumentException();

        int mode = getIntParameter("mode", -1);
        String table = getTable(mode);

        // An unmapped mode returns quietly with nothing deleted, while the editor actions throw in
        // this case.
        if (table == null)
            return;

        boolean fl = false;
        StringBuilder query = new StringBuilder();
        if (mode == KernelConst.DIRECTORY_ADDRESS_AREA_MODE || mode == KernelConst.DIRECTORY_ADDRESS_QUARTER_MODE || mode == KernelConst.DIRECTORY_ADDRESS_STREET_MODE)
        {
            query.append("SELECT count(*) FROM address_house WHERE ");
            if (mode == KernelConst.DIRECTORY_ADDRESS_AREA_MODE)
                query.append("areaid");
            else if (mode == KernelConst.DIRECTORY_ADDRESS_QUARTER_MODE)
                query.append("quarterid");
            else if (mode == KernelConst.DIRECTORY_ADDRESS_STREET_MODE)
                query.append("streetid");
            query.append("=");
            query.append(id);

            fl = check(query.toString());
        }
        else if (mode == KernelConst.DIRECTORY_ADDRESS_CITY_MODE)
        {
            // Because fl starts false, this equals the area check, and the non-short-circuit &
            // still runs the quarter and street queries after one of them finds houses.
            fl = !fl & cityCheck(id, "area");
            fl = fl & cityCheck(id, "quarter");
            fl = fl & cityCheck(id, "street");
        }

        // Any other mapped mode leaves fl false, so it ends in the message exception below.
        if (fl)
        {
            if (flag != null && flag.equals("new"))
            {
                AddressManager addressManager = new AddressManager(con, setup);
                addressManager.deleteAddressParams(table, id);
            }

            query = new StringBuilder();
            query.append("DELETE FROM ");
            query.append(table);
            query.append(" WHERE id=?");

            delete(query.toString(), id);

            // The city row is deleted first, then its areas, streets and quarters, after the
            // checks above confirmed that none of them has houses.
            if (mode == KernelConst.DIRECTORY_ADDRESS_CITY_MODE)
            {
                delete("DELETE FROM address_area WHERE cityid=?", id);
                delete("DELETE FROM address_street WHERE cityid=?", id);
                delete("DELETE FROM address_quarter WHERE cityid=?", id);
            }
        }
        else
        {
            throw new BGMessageException(
                    "Удаление не возможно, есть дома использующие этот параметр. Удалите сначала их.");
        }
    }

    /**
     * For name "street" and id 7 the query is SELECT count(*) FROM address_house AS h LEFT JOIN
     * address_street AS c ON c.id=h.streetid WHERE c.cityid=7, which counts houses on that city's
     * streets.
     */
    private boolean cityCheck(int id, String name) throws SQLException
    {
        StringBuilder query = new StringBuilder();
        query.append("SELECT count(*) FROM address_house AS h LEFT JOIN address_");
        query.append(name);
        query.append(" AS c ON c.id=h.");
        query.append(name);
        query.append("id WHERE c.cityid=");
        query.append(id);

        return check(query.toString());
    }

    /**
     * Returns true only when the first column of the last row read is 0, and returns false when
     * the query yields no rows.
     */
    private boolean check(String query) throws SQLException
    {
        boolean fl = false;

        Statement st = con.createStatement();
        ResultSet rs = st.executeQuery(query);
        while (rs.next())
            fl = (rs.getInt(1) == 0);

        rs.close();
        st.close();

        return fl;
    }

    private void delete(String query, int id) throws SQLException
    {
        PreparedStatement ps = con.prepareStatement(query);
        ps.setInt(1, id);
        ps.executeUpdate();
        ps.close();
    }
}
