/*
 * Searches tariff plans by label, module and usage filters through TariffPlanManager. It then
 * copies each found id and title into a TariffItem for the web service reply.
 */
package ru.seltevo.bgbilling.kernel.tariff.server.service;

import java.util.List;

import javax.jws.WebService;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffItem;
import ru.seltevo.bgbilling.kernel.tariff.common.service.TariffService;
import ru.seltevo.bgbilling.kernel.tariff.server.bean.TariffPlanManager;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;

@WebService(endpointInterface = "ru.seltevo.bgbilling.kernel.tariff.common.service.TariffService")
public class TariffServiceImpl
    extends AbstractService
    implements TariffService
{
    @Override
    public SearchResult<TariffItem> searchTariffPlans(List<Integer> labelIds, List<Integer> moduleIds, int showUsed, Page page)
        throws BGException
    {
        SearchResult<IdTitle> found = new SearchResult<>();
        found.setPage(page);
        // The manager fills found in place and takes module ids before label ids, the reverse of
        // this method's parameter order.
        new TariffPlanManager(getConnection()).searchTariffPlans(found, showUsed, moduleIds, labelIds, null);

        SearchResult<TariffItem> searchResult = new SearchResult<>();

        // Only the page and the list are carried over; the result shares the caller's Page object.
        searchResult.setPage(page);
        for (IdTitle item : found.getList())
            searchResult.getList().add(new TariffItem(item.getId(), item.getTitle()));

        return searchResult;
    }
}
