/*
 * Loads one address area by id and returns its id and title together with the extra address
 * parameter data for it. The inherited getTable maps the mode request value to a table. An unknown
 * mode aborts with a message exception before any output is built.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.server.admin.bean.AddressItem;
import seltevo.billing.server.admin.bean.AddressManager;

import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;

public class ActionAreaEditor extends ActionDirectoryBase
{
    @Override
    public void doAction() throws SQLException, BGException
    {
        int areaId = getIntParameter("id", -1);
        int mode = getIntParameter("mode", -1);
        String tableId = getTable(mode);
        String addressType = getParameter("addressType", null);

        if (tableId == null)
            throw new BGMessageException("Not found table, mode=" + mode);

        Element data = createElement(rootNode, "data");
        Element param = createElement(data, "param");

        AddressManager addressManager = new AddressManager(con, setup);
        // An id of zero or less, including the default -1 for a missing id, leaves the param
        // element without attributes and skips both extra-parameter lookups.
        if (areaId > 0)
        {
            AddressItem addressArea = addressManager.getAddressItem(areaId, "address_area");
            param.setAttribute("id", String.valueOf(addressArea.getId()));
            param.setAttribute("title", addressArea.getTitle());

            getComboBoxValue(addressType, tableId, areaId, data);
            getTableValueI(addressType, tableId, areaId, rootNode);
        }
    }
}
