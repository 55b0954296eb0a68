/*
 * Returns one object parameter definition as a param element with its title, type id, comment and
 * history flag. Non-positive ids are rejected. An unknown id yields a response without the
 * element.
 */
package seltevo.billing.server.contract.object.action;

import seltevo.billing.server.contract.object.action.base.ActionBase;
import seltevo.billing.server.contract.object.bean.ObjectParam;
import seltevo.billing.server.contract.object.bean.ParamManager;

import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

public class ActionParamGet extends ActionBase {
    @Override
    public void doAction() throws SQLException, BGException {

        int id = getIntParameter("id", -1);
        if (id <= 0) {
            throw new BGIllegalArgumentException();
        }

        ObjectParam param = new ParamManager(con).getParam(id);
        if (param != null) {
            Element paramEl = createElement(rootNode, "param");
            paramEl.setAttribute("title", param.getTitle());
            // The numeric type id is sent here, whereas ActionParamTable sends getTypeString for
            // each row.
            paramEl.setAttribute("type", String.valueOf(param.getTypeId()));
            paramEl.setAttribute("comment", param.getComment());
            // history is written as "true" or "false" by String.valueOf.
            paramEl.setAttribute("history", String.valueOf(param.isHistory()));
        }
    }
}
