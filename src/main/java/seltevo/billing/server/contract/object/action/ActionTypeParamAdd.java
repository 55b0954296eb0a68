/*
 * Links one parameter to an object type. It reads the type and param ids, rejects the request
 * unless both are positive, and hands the pair to TypeParamManager.addTypeParam on the action's
 * connection.
 */
package seltevo.billing.server.contract.object.action;

import seltevo.billing.server.contract.object.action.base.ActionBase;
import seltevo.billing.server.contract.object.bean.TypeParam;
import seltevo.billing.server.contract.object.bean.TypeParamManager;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

/**
 * Добавление параметра в тип объектов
 * 
 *
 */
public class ActionTypeParamAdd
	extends ActionBase
{
    @Override
	public void doAction()
		throws SQLException, BGException
	{
		int typeId = getIntParameter("type", -1);
		int paramId = getIntParameter("param", -1);
		
		// Both ids default to -1 when absent, so a missing or zero value stops here; for example
		// type=3 with no param is rejected.
		if( typeId <= 0 || paramId <= 0 )throw new BGIllegalArgumentException();
		
		TypeParam p = new TypeParam();
		p.setTypeId(typeId);
		p.setParamId(paramId);
		
		new TypeParamManager(con).addTypeParam(p);
	}
}
