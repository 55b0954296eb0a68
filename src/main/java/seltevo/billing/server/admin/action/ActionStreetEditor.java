/*
 * Saves nothing; it builds an XML response for editing one address directory record. It reads the
 * record id, directory mode and address type from the request and resolves the mode to a table.
 * For a positive id it writes the street's id and title into a data/param element, then passes the
 * address type, table and id to getComboBoxValue and getTableValueI. With no id, or an id of zero
 * or below, the response holds only an empty data/param pair.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.server.admin.bean.AddressItem;
import seltevo.billing.server.admin.bean.AddressManager;

import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;

public class ActionStreetEditor extends ActionDirectoryBase
{
    @Override
    public void doAction() throws SQLException, BGException
    {
        // получаем id строки для редактирования
        int streetId = getIntParameter("id", -1);

        // получаем код справочника
        int mode = getIntParameter("mode", -1);
        String addressType = getParameter("addressType", null);

        // на основе кода справочника получаем таблицу для редактирования данных
        String tableId = getTable(mode);
        // An unknown mode stops the action before any element is added to rootNode.
        if (tableId == null)
        {
            throw new BGMessageException("Not found table, mode=" + mode);
        }

        Element data = createElement(rootNode, "data");

        Element param = createElement(data, "param");

        AddressManager am = new AddressManager(con, setup);

        // The -1 default for a missing id skips this branch. The lookup below always reads
        // address_street, whatever mode resolved the table.
        if (streetId > 0)
        {
            // на основе id получаем адресс
            AddressItem addressStreet = am.getAddressItem(streetId, "address_street");

            param.setAttribute("id", String.valueOf(addressStreet.getId()));
            param.setAttribute("title", addressStreet.getTitle());

            getComboBoxValue(addressType, tableId, streetId, data);

            getTableValueI(addressType, tableId, streetId, rootNode);
        }
    }
}
