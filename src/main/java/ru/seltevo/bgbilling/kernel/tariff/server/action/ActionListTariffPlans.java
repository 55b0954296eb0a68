/*
 * Searches tariff plans one page at a time, with module, label, usage and title filters taken from
 * request parameters. Each hit becomes an item element under tariffPlans, and contractCount adds
 * per-plan contract counts. The page state is written back on the list element.
 */
package ru.seltevo.bgbilling.kernel.tariff.server.action;

import seltevo.billing.server.ActionBase;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.tariff.server.bean.TariffPlanManager;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;

public class ActionListTariffPlans
	extends ActionBase
{
	@Override
	public void doAction()
		throws BGException
	{
		// The showUsed parameter feeds showActual with a default of 2, and its meaning is decided
		// inside searchTariffPlans.
		int showActual = getIntParameter( "showUsed", 2 );
		List<Integer> moduleIds = Utils.toIntegerList( getParameter( "moduleId" ) );
		List<Integer> labelIds = Utils.toIntegerList( getParameter( "labelIds" ) );
		boolean contractCount = getBooleanParameter( "contractCount", false );

		Page page = getPage();
		// pageSize defaults to -1 when absent and overrides the page's own size.
		page.setPageSize( getIntParameter( "pageSize", -1 ) );

		Element tariffPalnList = createElement( rootNode, "tariffPlans" );
		TariffPlanManager tariffPlanManager = new TariffPlanManager( con );

		SearchResult<IdTitle> searchResult = new SearchResult<IdTitle>();
		searchResult.setPage( page );
		// Fills searchResult in place with the current page of id/title pairs, also filtered by
		// the titleMask parameter.
		tariffPlanManager.searchTariffPlans( searchResult, showActual, moduleIds, labelIds, getParameter( "titleMask" ) );

		Map<Integer, BigDecimal[]> countMap = null;
		// Counts are fetched in one call for the ids on this page only.
		if( contractCount )
		{
			List<Integer> tariffIds = new ArrayList<Integer>();
			for( IdTitle idTitle : searchResult.getList() )
				tariffIds.add( idTitle.getId() );

			countMap = tariffPlanManager.getTariffContractCount( tariffIds );
		}

		for( IdTitle idTitle : searchResult.getList() )
		{
			Element item = createElement( tariffPalnList, "item" );
			item.setAttribute( "id", String.valueOf( idTitle.getId() ) );
			item.setAttribute( "title", idTitle.getTitle() );

			if( contractCount )
			{
				// Plans missing from the count map get no count attributes. The array is read as
				// child, active and all counts at indexes 0, 1 and 2.
				BigDecimal[] counts = countMap.get( idTitle.getId() );
				if( counts != null )
				{
					item.setAttribute( "countChild", String.valueOf( counts[0] ) );
					item.setAttribute( "countActive", String.valueOf( counts[1] ) );
					item.setAttribute( "countAll", String.valueOf( counts[2] ) );
				}
			}
		}

		// Page attributes go on the list element after all items are written.
		setPageAttribute( tariffPalnList, page );
	}
}
