package ru.seltevo.bgbilling.kernel.tariff.common.bean;

import ru.seltevo.common.model.IdTitle;

/**
 * Тарифный план в результате поиска тарифов (id и название).
 */
public class TariffItem
    extends IdTitle
{
    /**
     * Declared explicitly because the two-argument constructor would otherwise remove the implicit
     * no-argument one.
     */
    public TariffItem()
    {
    }

    public TariffItem( int id, String title )
    {
        super( id, title );
    }
}
