/*
 * Sets one extra key/value parameter on an address record, then passes the table and record to
 * getTableValueI for the response. For addressType "house" the table is fixed to address_house and
 * mode is not needed. For any other type, the mode must resolve through getTable. With flag "new"
 * the value is stored as an empty string; otherwise the request's value is used.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.server.admin.bean.AddressManager;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;

public class ActionUpdateAddressExtraParams extends ActionDirectoryBase
{
    @Override
    public void doAction() throws SQLException, BGException
    {
        String key = getParameter("key", null);
        int mode = getIntParameter("mode", -1);
        int recordId = getIntParameter("recordId",  -1);
        String flag = getParameter("flag", null);
        String addressType = getParameter("addressType", null);
        String tableId;
        String value;

        AddressManager am = new AddressManager(con, setup);

        // addressType and flag are read with a null default and then compared with equals, so the
        // request must carry both.
        if (!addressType.equals("house"))
        {
                if (key == null || mode == -1 || recordId == -1)
                    throw new BGIllegalArgumentException();

            tableId = getTable(mode);
            if (tableId == null)
                throw new BGMessageException("Table not found, mode=" + mode);
        }
        else
        {
            // Houses skip the mode check because their table is fixed rather than looked up.
            if (key == null || recordId == -1)
                    throw new BGIllegalArgumentException();

                 tableId = "address_house";
        }

        if (flag.equals("new"))
        {
            value = "";

            am.updateAddressParams(tableId, recordId, key, value);
        }
        else
        {
            value = getParameter("value", null);

            am.updateAddressParams(tableId, recordId, key, value);
        }

        getTableValueI(addressType, tableId, recordId, rootNode);
    }
}
