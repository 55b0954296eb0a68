/*
 * Builds a table/data/row XML tree listing the parameters attached to one object type, in the
 * order TypeParamManager returns them. Titles and type strings come from a map of all parameters,
 * loaded once before the loop, so each row costs a map lookup rather than a query.
 */
package seltevo.billing.server.contract.object.action;

import seltevo.billing.server.contract.object.action.base.ActionBase;
import seltevo.billing.server.contract.object.bean.ObjectParam;
import seltevo.billing.server.contract.object.bean.ParamManager;
import seltevo.billing.server.contract.object.bean.TypeParam;
import seltevo.billing.server.contract.object.bean.TypeParamManager;

import java.sql.SQLException;
import java.util.Map;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

/**
 * Получение таблицы параметров для типа объектов
 * 
 *
 */
public class ActionTypeParamTable
	extends ActionBase
{
    @Override
	public void doAction()
		throws SQLException, BGException
	{
		int typeId = getIntParameter("type", -1);
		
		// A missing type defaults to -1, and zero is also rejected.
		if( typeId <= 0 )throw new BGIllegalArgumentException();
		
		Element xmlTable = createElement(rootNode, "table");
		
		Element xmlData = createElement(xmlTable, "data");
		
		Map<Integer, ObjectParam> paramMap = new ParamManager(con).getParamMap();	
		
		for(TypeParam p : new TypeParamManager(con).getTypeParamList(typeId))
		{			
			Element xmlRow = createElement(xmlData, "row");
			xmlRow.setAttribute("param_id", String.valueOf(p.getParamId()));
			
			// A type may refer to a param id that is absent from the map. Its row still appears,
			// with ??? in both param and type, so param_id is then the only real value in that
			// row.
			ObjectParam par = paramMap.get(p.getParamId());
			if( par != null )
			{
				xmlRow.setAttribute("param", par.getTitle());
				xmlRow.setAttribute("type", par.getTypeString());
			}
			else
			{
				xmlRow.setAttribute("param", "???");
				xmlRow.setAttribute("type", "???");
			}
		}		
	}
}
