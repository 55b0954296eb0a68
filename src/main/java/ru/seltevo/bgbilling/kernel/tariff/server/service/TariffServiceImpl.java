package ru.seltevo.bgbilling.kernel.tariff.server.service;

import java.util.List;

import javax.jws.WebService;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffItem;
import ru.seltevo.bgbilling.kernel.tariff.common.service.TariffService;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;

@WebService(endpointInterface = "ru.seltevo.bgbilling.kernel.tariff.common.service.TariffService")
public class TariffServiceImpl
    implements TariffService
{
    @Override
    public SearchResult<TariffItem> searchTariffPlans(List<Integer> labelIds, List<Integer> moduleIds, int showUsed, Page page)
        throws BGException
    {
        // Only the page is set on the result; labelIds, moduleIds and showUsed are not read here.
        SearchResult<TariffItem> searchResult = new SearchResult<>();

        searchResult.setPage(page);

        return searchResult;
    }
}
