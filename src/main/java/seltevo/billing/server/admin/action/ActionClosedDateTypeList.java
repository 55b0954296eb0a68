/*
 * Builds the list of closed date types, starting with a fixed first item with id 1 and followed by
 * id:title pairs taken from the closed.date.types setup value.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.server.admin.action.base.ActionBase;

import java.sql.SQLException;
import java.util.StringTokenizer;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.common.Utils;

public class ActionClosedDateTypeList extends ActionBase
{

    @Override
    public void doAction() throws SQLException, BGException
    {
        Element list = createElement(rootNode, "list");
        addListItem(list, 1, "Основной");

        // Tokens are separated by commas or semicolons, so "2:Extra;3:Other" yields items 2 and 3
        // after the fixed item.
        StringTokenizer st = new StringTokenizer(setup.get("closed.date.types", ""), ",;");
        while (st.hasMoreTokens())
        {
            String token = st.nextToken();
            String[] pair = token.split(":");

            if (pair.length != 2)
            {
                log.error("Incorrect closed date type token: " + token);
                continue;
            }

            int id = Utils.parseInt(pair[0]);
            // Id 1 is reserved for the fixed item, so a token such as "1:X" is logged and skipped
            // instead of being listed twice.
            if (id <= 1)
            {
                log.error("Closed date type id must be more when 1, skip: " + pair[0]);
                continue;
            }

            addListItem(list, id, pair[1]);
        }
    }

}
