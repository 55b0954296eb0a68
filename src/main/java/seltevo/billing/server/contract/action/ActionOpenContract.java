/*
 * Builds the data for a contract search form: enabled groups as filters, city and street lists,
 * and parameter lists grouped by type. The city and street lists each start with a dashed entry
 * whose id is 0. Ordinary contract parameters arrive from ContractParameterPrefManager already
 * grouped by type. Object parameters are grouped here into their own "parameters" elements, keyed
 * by their prefixed type code.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.admin.bean.ContractParameterPrefManager;
import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.contract.bean.ContractGroup;
import seltevo.billing.server.contract.bean.ContractGroupManager;
import seltevo.billing.server.contract.object.bean.ObjectParam;
import seltevo.billing.server.contract.object.bean.ParamManager;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.common.model.IdTitle;

public class ActionOpenContract extends ActionBase
{
	@Override
	public void doAction() throws SQLException, BGException
	{
		Element filtersElement = createElement(rootNode, "filters");

		for( ContractGroup contractGroup : new ContractGroupManager( con ).getEnableGroupList() )
		{
			addListItem( filtersElement, contractGroup.getId(), contractGroup.getTitle() );
		}

		// Created unattached so it can be placed first in the list, ahead of the database rows.
		Element item = createElement(null, "item");
		item.setAttribute("id", "0");
		item.setAttribute("title", "-----------");
		String query = "SELECT id, title FROM address_city ORDER BY pos, title";
		Element cities = buildListItem(query, "cities");
		// insertBefore needs an existing first child, so an empty list gets the dashed entry
		// appended instead.
		if (cities.hasChildNodes())
			cities.insertBefore(item, cities.getFirstChild());
		else
			cities.appendChild(item);

		// A fresh element is needed, because the first dashed entry is already attached to the
		// cities list.
		item = createElement(null, "item");
		item.setAttribute("id", "0");
		item.setAttribute("title", "-----------");
		query = "SELECT id, title FROM address_street ORDER BY title";
		Element streets = buildListItem(query, "streets");
		if (streets.hasChildNodes())
			streets.insertBefore(item, streets.getFirstChild());
		else
			streets.appendChild(item);
		
		Map<Integer, List<IdTitle>> paramMap = new ContractParameterPrefManager( con ).getParamMapByType();
		for (Map.Entry<Integer, List<IdTitle>> entry : paramMap.entrySet())
		{
			// One "parameters" element is created per type key, with pt holding that key.
			Element parameters = createElement(rootNode,"parameters");
			parameters.setAttribute("pt", String.valueOf(entry.getKey()));
			for( IdTitle idTitle : entry.getValue() )
			{
				item = createElement(parameters, "item");
				item.setAttribute("id", String.valueOf(idTitle.getId()));
				item.setAttribute("title", idTitle.getTitle());
			}
		}

		// добавить объектные параметры
		// тип объектных параметров передаётся с префиксом "1" перед кодом типа
		Map<String, Element> paramHash = new HashMap<String, Element>();
		for( ObjectParam param : new ParamManager(con).getParamList() )
		{
			// For example, type id 4 becomes pt "14".
			String type = new StringBuilder(String.valueOf(1))
				.append(String.valueOf(param.getTypeId())).toString();
			// paramHash keeps one element per type, so parameters of the same type share it
			// whatever their order in the list.
			Element parameters = paramHash.get(type);
			if (parameters == null)
			{
				parameters = createElement(rootNode,"parameters");
				parameters.setAttribute("pt", type);
				paramHash.put(type, parameters);
			}

			item = createElement(parameters, "item");
			item.setAttribute("id", String.valueOf(param.getId()));
			item.setAttribute("title", param.getTitle());
		}
	}
}
