/*
 * Returns one object type as a type element with its title, getNameMakros value, linked module
 * ids, comment and hidden flag. Non-positive ids are rejected. An unknown id yields a response
 * without the element.
 */
package seltevo.billing.server.contract.object.action;

import seltevo.billing.server.contract.object.action.base.ActionBase;
import seltevo.billing.server.contract.object.bean.ObjectType;
import seltevo.billing.server.contract.object.bean.ObjectTypeManager;

import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.common.Utils;

public class ActionTypeGet extends ActionBase {
    @Override
    public void doAction() throws SQLException, BGException {
        int id = getIntParameter("id", -1);
        if (id <= 0) {
            throw new BGIllegalArgumentException();
        }

        ObjectType type = new ObjectTypeManager(con).getType(id);

        if (type != null) {
            Element typeEl = createElement(rootNode, "type");
            typeEl.setAttribute("title", type.getTitle());
            typeEl.setAttribute("macros", type.getNameMakros());
            // The module id list is flattened into one attribute string by Utils.toString.
            typeEl.setAttribute("mids", Utils.toString(type.getModuleList()));
            typeEl.setAttribute("comment", type.getComment());
            // hidden is sent as "1" or "0", unlike the "true"/"false" flags in the parameter
            // actions.
            typeEl.setAttribute("hidden", type.isHidden() ? "1" : "0");
        }
    }
}
