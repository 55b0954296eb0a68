/*
 * Unlinks one parameter from an object type. It reads the type and param ids, rejects the request
 * unless both are positive, and passes the pair to TypeParamManager.deleteTypeParam.
 */
package seltevo.billing.server.contract.object.action;

import seltevo.billing.server.contract.object.action.base.ActionBase;
import seltevo.billing.server.contract.object.bean.TypeParam;
import seltevo.billing.server.contract.object.bean.TypeParamManager;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

/**
 * Удаление параметра из типа объектов
 * 
 *
 */
public class ActionTypeParamDelete
	extends ActionBase
{
    @Override
	public void doAction()
		throws SQLException, BGException
	{
		int typeId = getIntParameter("type", -1);
		int paramId = getIntParameter("param", -1);
		
		// Missing ids default to -1, so an absent, zero or negative type or param fails before any
		// database work.
		if( typeId <= 0 || paramId <= 0 )throw new BGIllegalArgumentException();
		
		TypeParam p = new TypeParam();
		p.setTypeId(typeId);
		p.setParamId(paramId);
		
		new TypeParamManager(con).deleteTypeParam(p);
	}
}
