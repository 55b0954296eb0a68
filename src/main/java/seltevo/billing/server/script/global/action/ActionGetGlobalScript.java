/*
 * Returns one global script by id in one of two forms. One is its revision properties marshalled
 * with JAXB; the other is a script element carrying title, code, author user id and revision time.
 */
package seltevo.billing.server.script.global.action;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.ActionBase;
import seltevo.billing.server.script.global.bean.GlobalScript;
import seltevo.billing.server.script.global.bean.GlobalScriptManager;

import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.kernel.base.server.DefaultContext;
import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.common.sql.ConnectionSet;
import ru.seltevo.common.xml.JAXBUtils;

public class ActionGetGlobalScript extends ActionBase
{
	@Override
	public void doAction() throws SQLException, BGException
	{
		int id = getIntParameter("id", -1);
		// Only a revision value above zero selects the revision-only reply; an absent (-1), zero
		// or negative value returns the full script.
		boolean onlyRevision = getIntParameter("revision", -1) > 0;

		// A missing id defaults to -1 and is rejected here, before any database access.
		if (id < 0)
		{
			throw new BGIllegalArgumentException();
		}

		final DefaultContext context = ServerContext.get(DefaultContext.class);
        final ConnectionSet connectionSet = context.getConnectionSet();
        GlobalScriptManager gsm = new GlobalScriptManager(connectionSet);

        if (onlyRevision)
        {
            // для полученния параметров ревизии
            JAXBUtils.marshal(gsm.getRevisionProperties(id), rootNode);
        }
        else
        {
            GlobalScript gs = gsm.getScriptById(id);

            Element script = createElement(rootNode, "script");
            script.setAttribute("title", gs.getTitle());
            script.setAttribute("code", gs.getScript());
            script.setAttribute("userId", String.valueOf(gs.getUserId()));
            // The revision time is written in the sortable yyyy-MM-dd HH:mm:ss form, down to
            // seconds.
            script.setAttribute("timeRevision", TimeUtils.format(gs.getTimeRevision(), "yyyy-MM-dd HH:mm:ss"));
        }
	}
}
