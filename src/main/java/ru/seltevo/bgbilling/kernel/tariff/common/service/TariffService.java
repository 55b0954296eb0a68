package ru.seltevo.bgbilling.kernel.tariff.common.service;

import java.util.List;

import javax.jws.WebMethod;
import javax.jws.WebService;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffItem;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;

/**
 * Сервис тарифов.
 *
 */
@WebService
public interface TariffService
{
    /**
     * Searches by tariff group ids and label ids, a contract id and a page, and returns one page
     * of results.
     */
    @WebMethod
    public SearchResult<TariffItem> searchTariffPlans( List<Integer> tariffGroupIdList, List<Integer> labelIdList, int contractId, Page page )
        throws BGException;
}
