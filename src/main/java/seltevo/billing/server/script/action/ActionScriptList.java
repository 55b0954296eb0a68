/*
 * Writes the script list from ScriptManager into the response root through buildList; the class is
 * marked deprecated.
 */
package seltevo.billing.server.script.action;

import seltevo.billing.server.ActionBase;
import seltevo.billing.server.script.bean.ScriptManager;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;

@Deprecated
public class ActionScriptList extends ActionBase
{
	public void doAction() throws SQLException, BGException
	{
		ScriptManager sm = new ScriptManager(con);
		buildList(rootNode, sm.getScriptList());
	}
}
