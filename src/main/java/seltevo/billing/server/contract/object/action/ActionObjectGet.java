/*
 * Returns one contract object's title, period dates and type id as attributes of an object element
 * under the response root. A non-positive id is rejected. An id with no stored object yields a
 * response without the object element.
 */
package seltevo.billing.server.contract.object.action;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.contract.object.action.base.ActionBase;
import seltevo.billing.server.contract.object.bean.ContractObject;
import seltevo.billing.server.contract.object.bean.ObjectManager;

import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

public class ActionObjectGet extends ActionBase {
    @Override
    public void doAction() throws SQLException, BGException {
        int id = getIntParameter("id", -1);

        if (id <= 0) {
            throw new BGIllegalArgumentException();
        }

        ContractObject object = new ObjectManager(con).getObject(id);
        if (object != null) {
            Element objectEl = createElement(rootNode, "object");
            objectEl.setAttribute("title", object.getTitle());
            // Both dates go through TimeUtils.formatDate before being written as attributes.
            objectEl.setAttribute("date1", TimeUtils.formatDate(object.getDate1()));
            objectEl.setAttribute("date2", TimeUtils.formatDate(object.getDate2()));
            // Only the numeric type id is sent; the type title is not looked up here, unlike in
            // ActionObjectTable.
            objectEl.setAttribute("type_id", String.valueOf(object.getTypeId()));
        }
    }
}
