/*
 * Shifts one parameter up or down in an object type's parameter order. It first checks that both
 * the type and param ids are positive.
 */
package seltevo.billing.server.contract.object.action;

import seltevo.billing.server.contract.object.action.base.ActionBase;
import seltevo.billing.server.contract.object.bean.TypeParam;
import seltevo.billing.server.contract.object.bean.TypeParamManager;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

/**
 * Изменение порядка параметров объекта в типе
 * 
 *
 */
public class ActionTypeParamMove
	extends ActionBase
{
    @Override
	public void doAction()
		throws SQLException, BGException
	{
		int typeId = getIntParameter("type", -1);
		int paramId = getIntParameter("param", -1);
		
		// Missing ids default to -1 and are rejected together with zero.
		if( typeId <= 0 || paramId <= 0 )throw new BGIllegalArgumentException();
		
		TypeParam p = new TypeParam();
		p.setTypeId(typeId);
		p.setParamId(paramId);
		
		// Only an up value above zero moves the parameter up. A missing up (default 0), zero or a
		// negative value moves it down; for example up=1 calls moveUp, and no up at all calls
		// moveDown.
		if( getIntParameter("up", 0) > 0 )
			new TypeParamManager(con).moveUp(p);
		else
			new TypeParamManager(con).moveDown(p);
	}
}
