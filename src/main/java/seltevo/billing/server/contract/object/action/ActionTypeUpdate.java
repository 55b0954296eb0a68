/*
 * Saves an object type's fields from request parameters: id, title, macros, comment, hidden flag
 * and the mids module list. It then passes the filled ObjectType to ObjectTypeManager.updateType.
 */
package seltevo.billing.server.contract.object.action;

import seltevo.billing.server.contract.object.action.base.ActionBase;
import seltevo.billing.server.contract.object.bean.ObjectType;
import seltevo.billing.server.contract.object.bean.ObjectTypeManager;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.common.Utils;

/**
 * Обновление данных типа объектов
 * 
 *
 */
public class ActionTypeUpdate
	extends ActionBase
{
    @Override
	public void doAction()
		throws SQLException, BGException
	{
		int id = getIntParameter("id", -1);
		String title = getParameter("title");
		String nameMakros = getParameter("macros", "");
		String comment = getParameter("comment");
		// hidden defaults to true, so a request without it saves the type as hidden.
		boolean hidden = getBooleanParameter("hidden", true);
		
		// Only negative ids are rejected here, so id=0 passes. The title must be non-blank, while
		// macros falls back to an empty string and comment is not checked.
		if( id < 0 || Utils.isBlankString(title) )throw new BGIllegalArgumentException();
		
		ObjectType type = new ObjectType();
		type.setId(id);
		type.setTitle(title);
		type.setNameMakros(nameMakros);
		// The mids string is turned into the module list by Utils.toIntegerList.
		type.setModuleList(Utils.toIntegerList(getParameter("mids")));
		type.setComment(comment);
		type.setHidden(hidden);
		
		new ObjectTypeManager(con).updateType(type);
	}
}
