/*
 * Builds the editor response for one quarter. It resolves a table name from the mode parameter and
 * creates a data element with a param child. For a positive quarter id, it fills param with the
 * quarter's id and title and passes the address type, table name and quarter id to two inherited
 * helpers. Without a positive id the response holds only the empty data and param elements.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.server.admin.bean.AddressItem;
import seltevo.billing.server.admin.bean.AddressManager;

import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;

public class ActionQuarterEditor extends ActionDirectoryBase
{
    @Override
    public void doAction() throws SQLException, BGException
    {
        int quarterId = getIntParameter("id", -1);
        
        int mode = getIntParameter("mode", -1);
        String addressType = getParameter("addressType", null);
        
        String tableId = getTable(mode);
        // An unknown mode gives no table name, so the request ends with a message before any
        // element is created.
        if (tableId == null)
            throw new BGMessageException("Not found table, mode="+mode);
        
        Element data = createElement(rootNode, "data");
        Element param = createElement(data, "param");
        
        AddressManager addressManager = new AddressManager(con, setup);
        
        if (quarterId > 0)
        {
            AddressItem addressQuarter = addressManager.getAddressItem(quarterId, "address_quarter");
            param.setAttribute("id", String.valueOf(addressQuarter.getId()));
            param.setAttribute("title", addressQuarter.getTitle());
            
            getComboBoxValue(addressType, tableId, quarterId, data);
            getTableValueI(addressType, tableId, quarterId, rootNode);
        }
    }
}
