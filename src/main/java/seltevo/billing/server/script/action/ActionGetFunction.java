/*
 * Returns either a function's revision metadata or the whole function, depending on the "revision"
 * parameter. A value above 0 marshals the Revision from FunctionManager straight into the
 * response. Otherwise the function's title, event type ids, author and change time become
 * attributes, and its code is written as lines under "code".
 */
package seltevo.billing.server.script.action;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.ActionBase;
import seltevo.billing.server.script.bean.Function;
import seltevo.billing.server.script.bean.FunctionManager;

import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.common.Utils;
import ru.seltevo.common.xml.JAXBUtils;

public class ActionGetFunction extends ActionBase
{	
	public void doAction() throws SQLException, BGException
	{
		int id = getIntParameter("id", -1);
		boolean onlyRevision = getIntParameter("revision", -1)>0;
		
		// A missing id defaults to -1 and is rejected here.
		if(id<0)
			throw new BGIllegalArgumentException();
		
		FunctionManager fm = new FunctionManager(con);
		
		if(onlyRevision)
		{
			JAXBUtils.marshal(fm.getRevisionProperties(id), rootNode);
		}
		else
		{
			Function f = fm.getFunctionById(id);
			// An unknown id leaves the response empty instead of raising an error.
			if(f != null)
			{
				Element funcEl = createElement(rootNode, "function");
				funcEl.setAttribute("title", f.getTitle());
				funcEl.setAttribute("event_types", Utils.toString(f.getEventTypeIdList()));
				funcEl.setAttribute("userId", String.valueOf(f.getUserId()));
				funcEl.setAttribute("timeRevision", TimeUtils.format(f.getTimeRevision(), "yyyy-MM-dd HH:mm:ss"));

				Element code = createElement(funcEl, "code");
				stringToLines(code, f.getScript());
			}
		}
	}
}
