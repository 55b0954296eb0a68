/*
 * Loads one country by id and returns its id and title with the extra address parameter data
 * attached to it. The inherited getTable maps mode to a table. An unmapped mode throws a message
 * exception before output starts.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.server.admin.bean.AddressCountry;
import seltevo.billing.server.admin.bean.AddressManager;

import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;

public class ActionCountryEditor extends ActionDirectoryBase
{
    @Override
    public void doAction() throws SQLException, BGException
    {
        int countryId = getIntParameter("id", -1);
        int mode = getIntParameter("mode", -1);
        String tableId = getTable(mode);
        String addressType = getParameter("addressType", null);

        if (tableId == null)
            throw new BGMessageException("Not found table, mode=" + mode);

        Element data = createElement(rootNode, "data");
        Element param = createElement(data, "param");

        AddressManager addressManager = new AddressManager(con, setup);
        // Ids of zero or less, including the -1 default, leave param without attributes and skip
        // both lookups.
        if (countryId > 0)
        {
            AddressCountry addressCountry = addressManager.getCountry(countryId);
            param.setAttribute("id", String.valueOf(addressCountry.getId()));
            param.setAttribute("title", addressCountry.getTitle());

            getComboBoxValue(addressType, tableId, countryId, data);
            getTableValueI(addressType, tableId, countryId, rootNode);
        }
    }
}
