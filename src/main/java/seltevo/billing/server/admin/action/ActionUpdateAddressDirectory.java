/*
 * Saves one record of an address directory (country, city, street, area or quarter), with the
 * directory chosen by the mode parameter. Each mode branch builds an UPDATE when an id is given
 * and an INSERT otherwise, and binds title plus that level's own columns. On insert it takes the
 * new id from ServerUtils.lastInsertId on the same connection. The record's extra key=value
 * parameters are then written through updateAddressParams. For every mode except country, a change
 * notification is sent through AddressUtils with the final id.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.common.KernelConst;
import seltevo.billing.server.admin.bean.AddressManager;
import seltevo.billing.server.admin.bean.AddressUtils;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.server.util.ServerUtils;

public class ActionUpdateAddressDirectory extends ActionDirectoryBase
{
    @Override
    public void doAction() throws SQLException, BGException
    {
        int id = getIntParameter("id", -1);

        String title = getParameter("title");
        String flag = getParameter("flag", "");

        // Only title is checked. The other columns fall back to their defaults or are bound
        // exactly as read.
        if (title == null)
        {
            throw new BGMessageException("Недостаточно параметров для выполнения запроса");
        }

        int mode = getIntParameter("mode", -1);

        AddressManager addressManager = new AddressManager(con, setup);
        // The table name is concatenated into the SQL rather than bound, so it comes from this
        // mode lookup and not from a request string.
        String table = getTable(mode);
        if (table == null)
        {
            throw new BGMessageException("Not found table, mode=" + mode);
        }

        // A mode that resolves to a table but matches none of the five branches writes nothing and
        // sends no notification.
        if (mode == KernelConst.DIRECTORY_ADDRESS_COUNTRY_MODE)
        {
            String query;

            // An id of -1, the default when the parameter is absent, selects INSERT. Any other
            // value, including 0, updates that row.
            if (id != -1)
            {
                query = "UPDATE " + table + " SET title=?  WHERE id=?";
            }
            else
                query = "INSERT INTO " + table + " SET title=?";

            PreparedStatement ps = con.prepareStatement(query);
            // ind is a running placeholder index, so id lands on the last placeholder only when a
            // WHERE clause exists. For example, an UPDATE binds title at 1 and id at 2.
            int ind = 1;
            ps.setString(ind++, title);

            if (id != -1)
                ps.setInt(ind++, id);

            ps.executeUpdate();
            // The key is read right after the insert on the same connection so that it belongs to
            // this row. updateAddressParams and the notification both need it.
            if (id == -1)
                id = ServerUtils.lastInsertId(con);

            ps.close();

            updateAddressParams(id, flag, addressManager, "address_country");
        }
        else
        if (mode == KernelConst.DIRECTORY_ADDRESS_CITY_MODE)
        {
            // pos defaults to 1 and countryId to -1 when they are absent, and both are written as
            // they are.
            int pos = getIntParameter("pos", 1);
            int countryId = getIntParameter("countryId", -1);

            String query;

            if (id != -1)
            {
                query = "UPDATE " + table + " SET title=?, pos=?, country_id=? WHERE id=?";
            }
            else
                query = "INSERT INTO " + table + " SET title=?, pos=?, country_id=? ";

            PreparedStatement ps = con.prepareStatement(query);
            int ind = 1;
            ps.setString(ind++, title);
            ps.setInt(ind++, pos);
            ps.setInt(ind++, countryId);

            if (id != -1)
                ps.setInt(ind++, id);

            ps.executeUpdate();
            if (id == -1)
                id = ServerUtils.lastInsertId(con);

            ps.close();

            updateAddressParams(id, flag, addressManager, "address_city");
        }
        else
        if (mode == KernelConst.DIRECTORY_ADDRESS_STREET_MODE)
        {
            // index and cityid are passed through as strings without parsing.
            String index = getParameter("index");
            String cityid = getParameter("cityid");

            String query;

            if (id != -1)
            {
                query = "UPDATE " + table + " SET title=?, p_index=?, cityid=? WHERE id=?";
            }
            else
                query = "INSERT INTO " + table + " SET title=?, p_index=?, cityid=? ";

            PreparedStatement ps = con.prepareStatement(query);
            int ind = 1;
            ps.setString(ind++, title);
            // For a record flagged new, the postal index from the request is replaced with an
            // empty string before binding.
            if (flag.equals("new"))
            {
                index = "";
            }
            ps.setString(ind++, index);
            ps.setString(ind++, cityid);

            if (id != -1)
                ps.setInt(ind++, id);

            ps.executeUpdate();
            if (id == -1)
                id = ServerUtils.lastInsertId(con);

            ps.close();

            updateAddressParams(id, flag, addressManager, "address_street");
        }
        else
        if (mode == KernelConst.DIRECTORY_ADDRESS_AREA_MODE)
        {
            String cityid = getParameter("cityid");

            String query;

            if (id != -1)
            {
                query = "UPDATE " + table + " SET title=?, cityid=? WHERE id=?";
            }
            else
                query = "INSERT INTO " + table + " SET title=?, cityid=? ";

            PreparedStatement ps = con.prepareStatement(query);
            int ind = 1;
            ps.setString(ind++, title);
            ps.setString(ind++, cityid);

            if (id != -1)
                ps.setInt(ind++, id);

            ps.executeUpdate();
            if (id == -1)
                id = ServerUtils.lastInsertId(con);

            ps.close();

            updateAddressParams(id, flag, addressManager, "address_area");
        }
        else
        if (mode == KernelConst.DIRECTORY_ADDRESS_QUARTER_MODE)
        {
            // gid defaults to 0 when absent.
            int gid = getIntParameter("gid", 0);
            String cityid = getParameter("cityid");

            String query;

            if (id != -1)
            {
                query = "UPDATE " + table + " SET title=?, gid=?, cityid=? WHERE id=?";
            }
            else
                query = "INSERT INTO " + table + " SET title=?, gid=?, cityid=?";

            PreparedStatement ps = con.prepareStatement(query);
            int ind = 1;
            ps.setString(ind++, title);
            ps.setInt(ind++, gid);
            ps.setString(ind++, cityid);

            if (id != -1)
                ps.setInt(ind++, id);

            ps.executeUpdate();
            if (id == -1)
                id = ServerUtils.lastInsertId(con);

            ps.close();

            updateAddressParams(id, flag, addressManager, "address_quarter");
        }

        // оповещение об изменении записи в справочнике
        switch (mode)
        {
            // Country has no case here, so saving a country sends no notification. Each other mode
            // passes the id, which after an insert is the newly generated key.
            case KernelConst.DIRECTORY_ADDRESS_CITY_MODE:
            {
                AddressUtils.onUpdateAddressCity(setup, id);
                break;
            }
            case KernelConst.DIRECTORY_ADDRESS_AREA_MODE:
            {
                AddressUtils.onUpdateAddressArea(setup, id);
                break;
            }
            case KernelConst.DIRECTORY_ADDRESS_STREET_MODE:
            {
                AddressUtils.onUpdateAddressStreet(setup, id);
                break;
            }
            case KernelConst.DIRECTORY_ADDRESS_QUARTER_MODE:
            {
                AddressUtils.onUpdateAddressQuarter(setup, id);
                break;
            }
        }
    }

    /**
     * Reads the config parameter itself rather than taking it as an argument. An absent or empty
     * config writes nothing, whatever the flag is.
     */
    private void updateAddressParams(int id, String flag, AddressManager addressManager, String tableName)
    {
        if (flag.equals("new"))
        {
            // do nothing
        }

        String config = getParameter("config");

        // One key=value pair per line, with lines split on "\r\n". "a=1\r\nb=2" gives two updates.
        // In "a=b=c" only "b" is stored. A line "key=" stores an empty value; a line with no "="
        // throws ArrayIndexOutOfBoundsException.
        if (config != null && !config.isEmpty())
        {
            /* Каждый параметр записан в отдельной строке,
               в качестве разделителя используем "\r\n"
            */
            String[] params = config.split("\r\n");

            // Lines are written in order, one AddressManager call per line, all against the same
            // table and record id.
            for (int i = 0; i < params.length; i++)
            {
                /* Параметры вида key=value
                   в качестве разделителя используем "="
                */
                String[] keyValue = params[i].split("=", -1);
                addressManager.updateAddressParams(tableName, id, keyValue[0], keyValue[1]);
            }
        }
    }
}
