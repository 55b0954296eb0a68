/*
 * Sends every object parameter of list type, taken from ParamManager filtered by
 * ObjectParam.TYPE_LIST, as an XML list through buildList.
 */
package seltevo.billing.server.contract.object.action;

import seltevo.billing.server.contract.object.action.base.ActionBase;
import seltevo.billing.server.contract.object.bean.ObjectParam;
import seltevo.billing.server.contract.object.bean.ParamManager;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;

public class ActionListParamList extends ActionBase
{
    @Override
    public void doAction() throws SQLException, BGException
    {
        buildList(rootNode, new ParamManager(con).getParamList(ObjectParam.TYPE_LIST));
    }
}
