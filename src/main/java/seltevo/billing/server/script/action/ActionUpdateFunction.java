/*
 * Creates or updates a script function from request parameters, or only checks its code when
 * "validate" is above 0. On save, FunctionManager writes the row and its event type links, and the
 * transaction is committed. A ScriptFunctionModifiedEvent is then published, and the new revision
 * is marshalled into the response.
 */
package seltevo.billing.server.script.action;

import seltevo.billing.server.ActionBase;
import seltevo.billing.server.script.bean.Function;
import seltevo.billing.server.script.bean.FunctionManager;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.script.common.ScriptFunctionModifiedEvent;
import ru.seltevo.common.Utils;
import ru.seltevo.common.xml.JAXBUtils;

public class ActionUpdateFunction extends ActionBase
{	
	public void doAction() throws Exception
	{
		String id = getParameter("id");
		String title = getParameter("title");
		String eventTypes = getParameter("event_types", "");
		String code = getParameter("code", "");
		int scriptId = getIntParameter("script_id", -1);
		
		boolean onlyValidate = getIntParameter("validate", -1) > 0;
		
		// An id of "new" makes FunctionManager insert a row; any other id is parsed as an existing
		// row's id. The title must not be empty and script_id must not be negative.
		if(id == null || Utils.isEmptyString(title) || scriptId<0)
			throw new BGIllegalArgumentException();
		
		Function f = new Function();
		f.setScriptId(scriptId);
		f.setTitle(title);
		f.setEventTypeIdList(Utils.toList(eventTypes));
		f.setScript(code);
		f.setUserId(userID);
		
		if(onlyValidate)
		{
			validateScript(f);
		}
		else
		{
			FunctionManager fm = new FunctionManager(con);
			fm.updateFunction(id, f);
			con.commit();
	
			// f.getId() is read after updateFunction has set it, which for a new row is the
			// generated key.
			EventProcessor.getInstance().publish(new ScriptFunctionModifiedEvent(f.getId()));
			JAXBUtils.marshal(f.getRevision(), rootNode);
		}
	}
}
