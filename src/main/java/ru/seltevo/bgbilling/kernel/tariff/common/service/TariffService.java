package ru.seltevo.bgbilling.kernel.tariff.common.service;

import java.util.List;

import javax.jws.WebMethod;
import javax.jws.WebService;
import javax.xml.bind.annotation.XmlSeeAlso;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffItem;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;

/**
 * Сервис тарифов.
 *
 */
@WebService
@XmlSeeAlso( { TariffItem.class } )
public interface TariffService
{
    /**
     * Searches tariff plans by label ids, module ids and showUsed (0, 1, or 2 for any), as the
     * operator action ListTariffPlans does, and returns one page of results.
     */
    @WebMethod
    public SearchResult<TariffItem> searchTariffPlans( List<Integer> labelIds, List<Integer> moduleIds, int showUsed, Page page )
        throws BGException;
}
