/*
 * Gives object actions a shared way to change a contract object's parameter. It finds the object's
 * contract, lets event listeners veto the change, writes the value and then announces it. Order
 * matters: the before-event must come back without an error before anything is written.
 */
package seltevo.billing.server.contract.object.action.base;

import seltevo.billing.server.contract.object.bean.ContractObject;
import seltevo.billing.server.contract.object.bean.ObjectManager;
import seltevo.billing.server.contract.object.bean.ParamValue;
import seltevo.billing.server.contract.object.bean.ParamValueManager;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.events.ContractObjectParameterBeforeUpdateEvent;
import ru.seltevo.bgbilling.kernel.event.events.ContractObjectParameterUpdateEvent;
import ru.seltevo.common.Utils;

public abstract class ActionBase 
	extends seltevo.billing.server.contract.action.base.ActionBase
{
	/**
	 * Изменение параметра объекта
	 * @param oid - ID объекта
	 * @param paramId - ID параметра
	 * @param param - новые данные параметра
	 * @param userId - ID пользователя
	 * @throws BGException
	 */
	protected void changeObjectParam(int oid, int paramId, ParamValue param, int userId)
		throws BGException
	{
		ObjectManager om = new ObjectManager(con);
		// The object is loaded only to learn its contract id. An unknown oid stops the change with
		// a message naming that id.
		ContractObject obj = om.getObject(oid);
		if( obj == null )
			throw new BGMessageException("Объект с кодом "+oid+" не найден");
		
		int cid = obj.getContractId();
		
		// событие перед изменением параметра объекта
		ContractObjectParameterBeforeUpdateEvent evBefore = new 
			ContractObjectParameterBeforeUpdateEvent(userID, cid, paramId, param);
		
		// The before-event is requested synchronously so its returned copy can be inspected. Any
		// listener-set error that is non-blank aborts the change before the write.
		evBefore = EventProcessor.getInstance().request(evBefore);
		
		String error = evBefore.getError();
		
		if( Utils.notBlankString(error) )
			throw new BGException(error);
		
		// непосредственно изменение параметра
		ParamValueManager pvm = new ParamValueManager(con);
		pvm.updateParamValue(param, userId);
		
		ContractObjectParameterUpdateEvent ev = new ContractObjectParameterUpdateEvent(userID, cid, param);
		// The update event goes through the context's publishAfterCommit rather than
		// EventProcessor.request, and its result is not checked.
		context.publishAfterCommit(ev);
	}
}
