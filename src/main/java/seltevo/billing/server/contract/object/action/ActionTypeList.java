/*
 * Answers a request for the list of object types. It reads the optional onlyVisible flag, which is
 * false when absent, and passes the manager's list to buildList under the root node.
 */
package seltevo.billing.server.contract.object.action;

import seltevo.billing.server.contract.object.action.base.ActionBase;
import seltevo.billing.server.contract.object.bean.ObjectTypeManager;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;

/**
 * Получение списка типов объектов
 * 
 *
 */
public class ActionTypeList
	extends ActionBase
{
    @Override
	public void doAction()
		throws SQLException, BGException
	{		
		buildList(rootNode, new ObjectTypeManager(con).getTypeList(getBooleanParameter("onlyVisible", false)));
	}
}
