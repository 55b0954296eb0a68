/*
 * Deletes a country from address_country, and refuses while any city in address_city still points
 * to it.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.server.admin.action.base.ActionBase;
import seltevo.billing.server.admin.bean.AddressManager;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;

public class ActionDeleteAddressCountry extends ActionBase
{
    @Override
    public void doAction() throws SQLException, BGException
    {
        int id = getIntParameter("id", -1);
        String flag = getParameter("flag");

        // Zero passes this check, and only negative ids are rejected, including the default -1 for
        // a missing id.
        if (id < 0)
            throw new BGIllegalArgumentException();

        String query = "SELECT * FROM address_city WHERE country_id=?";
        PreparedStatement ps = con.prepareStatement(query);
        ps.setInt(1, id);
        ResultSet rs = ps.executeQuery();
        // One matching city is enough to block the delete, and the result set and statement are
        // closed before the message exception is thrown.
        if (rs.next())
        {
            rs.close();
            ps.close();
            throw new BGMessageException(
                    "Удаление не возможно, есть города, использующие этот параметр. Удалите сначала их.");
        }

        // The country's extra address parameters are removed only when flag is "new", and this
        // happens before the row itself is deleted.
        if (flag != null && flag.equals("new"))
        {
            AddressManager addressManager = new AddressManager(con, setup);
            addressManager.deleteAddressParams("address_country", id);
        }

        ps.close();

        query = "DELETE FROM address_country" + " WHERE id=?";
        ps = con.prepareStatement(query);
        ps.setInt(1, id);
        ps.executeUpdate();

        rs.close();
        ps.close();
    }
}
