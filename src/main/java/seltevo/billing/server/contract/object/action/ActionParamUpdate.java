/*
 * Creates or updates an object parameter definition from request values and saves it with
 * ParamManager.updateParam.
 */
package seltevo.billing.server.contract.object.action;

import seltevo.billing.server.contract.object.action.base.ActionBase;
import seltevo.billing.server.contract.object.bean.ObjectParam;
import seltevo.billing.server.contract.object.bean.ParamManager;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.common.Utils;

public class ActionParamUpdate  extends ActionBase {
    @Override
    public void doAction() throws SQLException, BGException {
        int id = getIntParameter("id", -1);
        String title = getParameter("title");
        int type = getIntParameter("type", -1);
        String comment = getParameter("comment");
        // history is false when the request does not send it.
        boolean history = getBooleanParameter("history", false);

        // id 0 passes and goes on to updateParam, while a negative id, blank title or non-positive
        // type is rejected; comment is not checked and may be absent.
        if (id < 0 || Utils.isBlankString(title) || type <= 0) {
            throw new BGIllegalArgumentException();
        }

        ObjectParam param = new ObjectParam();
        param.setId(id);
        param.setTypeId(type);
        param.setTitle(title);
        param.setComment(comment);
        param.setHistory(history);

        new ParamManager(con).updateParam(param);
    }
}
