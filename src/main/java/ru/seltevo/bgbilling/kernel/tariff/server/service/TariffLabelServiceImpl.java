/*
 * Web service over tariff labels in which each call opens a fresh TariffLabelManager on the
 * service's connection and delegates to it. Reading returns all labels and, when a positive plan
 * id is given, marks those assigned to that plan. Writing replaces a plan's label ids with the ids
 * of the passed items. Single labels can be updated or removed.
 */
package ru.seltevo.bgbilling.kernel.tariff.server.service;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.jws.WebService;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffLabelItem;
import ru.seltevo.bgbilling.kernel.tariff.common.service.TariffLabelService;
import ru.seltevo.bgbilling.kernel.tariff.server.bean.TariffLabelManager;

@WebService(endpointInterface = "ru.seltevo.bgbilling.kernel.tariff.common.service.TariffLabelService")
public class TariffLabelServiceImpl
    extends AbstractService
    implements TariffLabelService
{
    @Override
    public List<TariffLabelItem> getTariffLabelTreeItemList(int tariffPlanId)
        throws BGException
    {
        TariffLabelManager tariffLabelManager = new TariffLabelManager(getConnection());

        List<TariffLabelItem> tariffLabelItems = tariffLabelManager.getTariffLabelItemList();

        // A plan id of 0 or below skips marking, so every item keeps the selected flag the manager
        // gave it; both branches return the same list.
        if (tariffPlanId > 0)
        {
            // Получаем список уже назначенных тарифу меток
            Set<Integer> tariffLabelSet = tariffLabelManager.getTariffLabelIds(tariffPlanId);

            // Устанавливаем признак отмеченности метки для тарифного плана
            for (TariffLabelItem tariffLabelItem : tariffLabelItems)
                tariffLabelItem.setSelected(tariffLabelSet.contains(tariffLabelItem.getId()));

            return tariffLabelItems;
        }

        return tariffLabelItems;
    }

    @Override
    public void setTariffLabelTreeItemList(int tariffPlanId, List<TariffLabelItem> items)
        throws BGException
    {
        // Only the ids of the passed items are used; a null list yields an empty set, which is
        // still passed to setTariffLabelIds.
        Set<Integer> labelIds = new HashSet<>();
        if (items != null)
        {
            for (TariffLabelItem tariffLabelItem : items)
                labelIds.add(tariffLabelItem.getId());
        }

        new TariffLabelManager(getConnection()).setTariffLabelIds(tariffPlanId, labelIds);
    }

    @Override
    public int updateTariffLabelTreeItem(TariffLabelItem tariffLabelItem)
        throws BGException
    {
        new TariffLabelManager(getConnection()).updateTariffLabelTreeItem(tariffLabelItem);
        // The id is read after the manager call; a null item gives -1.
        return tariffLabelItem != null ? tariffLabelItem.getId() : -1;
    }

    @Override
    public void removeTariffLabelTreeItem(int tariffLabelItemId)
        throws BGException
    {
        new TariffLabelManager(getConnection()).removeTariffLabelItem(tariffLabelItemId);
    }

}
