/*
 * Writes one XML row per object type under table/data, carrying id, hidden flag, title, macros and
 * comment. The onlyVisible flag (default false) is passed to the manager to choose which types are
 * listed.
 */
package seltevo.billing.server.contract.object.action;

import seltevo.billing.server.contract.object.action.base.ActionBase;
import seltevo.billing.server.contract.object.bean.ObjectType;
import seltevo.billing.server.contract.object.bean.ObjectTypeManager;

import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;

/**
 * Получение таблицы с данными о типах объектов
 * 
 *
 */
public class ActionTypeTable
	extends ActionBase
{
    @Override
	public void doAction()
		throws SQLException, BGException
	{
		Element xmlTable = createElement(rootNode, "table");
		
		Element xmlData = createElement(xmlTable, "data");
		
		boolean onlyVisible = getBooleanParameter("onlyVisible", false);
		
		for(ObjectType type : new ObjectTypeManager(con).getTypeList(onlyVisible))
		{			
			Element xmlRow = createElement(xmlData, "row");
			xmlRow.setAttribute("id", String.valueOf(type.getId()));
			// The hidden flag is sent as the string 1 or 0, not true/false.
			xmlRow.setAttribute("hidden", type.isHidden() ? "1" : "0");
			xmlRow.setAttribute("title", type.getTitle());
			// The attribute is named macros, while the value comes from getNameMakros, the same
			// field ActionTypeUpdate fills from the macros parameter.
			xmlRow.setAttribute("macros", type.getNameMakros());
			xmlRow.setAttribute("comment", type.getComment());
		}					
	}
}
