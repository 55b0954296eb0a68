/*
 * Saves or only validates a global script sent by the client. The id, title and code parameters
 * build a GlobalScript owned by the current user. With validate above zero, the script is only
 * checked, and any error is reported as root attributes with its begin and end line and column.
 * Otherwise the manager stores it under the id and the resulting revision is marshalled back.
 */
package seltevo.billing.server.script.global.action;

import seltevo.billing.server.ActionBase;
import seltevo.billing.server.script.global.bean.GlobalScript;
import seltevo.billing.server.script.global.bean.GlobalScriptManager;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.base.server.DefaultContext;
import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.bgbilling.kernel.script.server.bean.ScriptInstance;
import ru.seltevo.common.Utils;
import ru.seltevo.common.sql.ConnectionSet;
import ru.seltevo.common.xml.JAXBUtils;

public class ActionUpdateGlobalScript extends ActionBase
{
	@Override
	public void doAction() throws SQLException, BGException
	{
		String id = getParameter("id", null);
		String title = getParameter("title", null);
		String code = getParameter("code", null);

		// A blank id gets a generic argument error, while a blank title gets a readable message;
		// code is not checked and may be null.
		if (Utils.isBlankString(id))
		{
			throw new BGIllegalArgumentException();
		}
		if (Utils.isBlankString(title))
		{
			throw new BGMessageException("Не указано имя скрипта!");
		}

		GlobalScript gs = new GlobalScript();
		gs.setTitle(title);
		gs.setScript(code);
		gs.setUserId(userID);

        final boolean onlyValidate = getIntParameter("validate", -1) > 0;

        // Validate mode stores nothing, and a valid script adds no attributes, so a missing
        // validationError means success.
        if (onlyValidate) {
            try
            {
                ScriptInstance.validateScript(gs);
            }
            catch (ScriptInstance.ValidationException e) {
                rootNode.setAttribute("validationError", e.getMessage());
                rootNode.setAttribute("validationErrorBeginLine", String.valueOf(e.getBeginLine()));
                rootNode.setAttribute("validationErrorBeginColumn", String.valueOf(e.getBeginColumn()));
                rootNode.setAttribute("validationErrorEndLine", String.valueOf(e.getEndLine()));
                rootNode.setAttribute("validationErrorEndColumn", String.valueOf(e.getEndColumn()));
            }
        } else {
            final DefaultContext context = ServerContext.get(DefaultContext.class);
            final ConnectionSet connectionSet = context.getConnectionSet();
            GlobalScriptManager gsm = new GlobalScriptManager(connectionSet);

            gsm.updateScript(id, gs);
            JAXBUtils.marshal(gs.getRevision(), rootNode);
        }
	}
}
