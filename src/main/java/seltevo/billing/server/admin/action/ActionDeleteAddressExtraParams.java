/*
 * Removes one extra address parameter, identified by key, from a record and then returns the
 * record's remaining extra values. Houses always use address_house and need no mode. Other address
 * types need mode so getTable can find their table.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.server.admin.bean.AddressManager;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;

public class ActionDeleteAddressExtraParams extends ActionDirectoryBase
{
    @Override
    public void doAction() throws SQLException, BGException
    {
        String key = getParameter("key", null);
        int mode = getIntParameter("mode", -1);
        String recordId = getParameter("recordId", null);
        String addressType = getParameter("addressType", null);

        AddressManager addressManager = new AddressManager(con, setup);

        String tableId;
        if (!addressType.equals("house"))
        {
            // A missing key or recordId, or the default -1 mode, rejects the request before
            // anything is deleted.
            if (key == null || mode == -1 || recordId == null)
                throw new BGIllegalArgumentException();
            tableId = getTable(mode);
            if (tableId == null)
                throw new BGMessageException("Table not found, mode=" + mode);
        }
        else
        {
            if (key == null || recordId == null)
                throw new BGIllegalArgumentException();
            tableId = "address_house";
        }

        addressManager.deleteExctraAddressParams(tableId, recordId, key);

        // recordId must parse as an integer here, while the delete above received it as text.
        getTableValueI(addressType, tableId, Integer.valueOf(recordId), rootNode);
    }
}
