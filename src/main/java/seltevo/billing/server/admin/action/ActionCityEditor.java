/*
 * Loads one city by id and returns its id and title plus its extra address parameter data. The
 * inherited getTable maps the mode request value to a table. If nothing matches, a message
 * exception is thrown before any element is added.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.server.admin.bean.AddressCity;
import seltevo.billing.server.admin.bean.AddressManager;

import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;

public class ActionCityEditor extends ActionDirectoryBase
{
    @Override
    public void doAction() throws SQLException, BGException
    {
        int cityId = getIntParameter("id", -1);
        int mode = getIntParameter("mode", -1);
        String tableId = getTable(mode);
        String addressType = getParameter("addressType", null);

        if (tableId == null)
            throw new BGMessageException("Not found table, mode=" + mode);

        Element data = createElement(rootNode, "data");
        Element param = createElement(data, "param");

        AddressManager addressManager = new AddressManager(con, setup);
        // For ids of zero or less, including the default -1 when id is absent, the response holds
        // only an empty param element.
        if (cityId > 0)
        {
            AddressCity addressCity = addressManager.getCity(cityId);
            param.setAttribute("id", String.valueOf(addressCity.getId()));
            param.setAttribute("title", addressCity.getTitle());

            getComboBoxValue(addressType, tableId, cityId, data);
            getTableValueI(addressType, tableId, cityId, rootNode);
        }
    }
}
