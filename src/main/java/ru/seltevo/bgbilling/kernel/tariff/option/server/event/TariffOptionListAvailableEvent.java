/*
 * Local event used to collect the options a contract may use on a date. The date, contract, tariff
 * ids, the contract's current options and the onlyAvailable flag are fixed inputs, and the result
 * list is the one mutable field. The list given to the constructor is the starting result, and a
 * listener can replace it through setTariffOptionList.
 */
package ru.seltevo.bgbilling.kernel.tariff.option.server.event;

import seltevo.billing.server.contract.bean.Contract;

import java.util.Date;
import java.util.List;
import java.util.Set;

import ru.seltevo.bgbilling.kernel.event.LocalEvent;
import ru.seltevo.bgbilling.kernel.tariff.option.common.bean.ContractTariffOption;
import ru.seltevo.bgbilling.kernel.tariff.option.common.bean.TariffOption;

/**
 * Собитие на получение списка доступных услуг для договора.<br>
 *
 */
public class TariffOptionListAvailableEvent extends LocalEvent
{
    private final Date date;
    private final Contract contract;
    /**
     * Collections are kept as the same references that were passed in, so changes made to them by
     * the caller or a listener show through the getters.
     */
    private final Set<Integer> tariffIds;
    private final List<ContractTariffOption> currentContractOptionList;
    private final boolean onlyAvailable;

    /**
     * Not final, unlike the inputs, so handlers can swap in a new result list.
     */
    private List<TariffOption> tariffOptionList;

    public TariffOptionListAvailableEvent(int contractId, int userId, Date date, Contract contract, Set<Integer> tariffIds, List<ContractTariffOption> currentContractOptionList,
            boolean onlyAvailable, List<TariffOption> tariffOptionList)
    {
        super(0, contractId, userId);

        this.date = date;
        this.contract = contract;
        this.tariffIds = tariffIds;
        this.currentContractOptionList = currentContractOptionList;
        this.onlyAvailable = onlyAvailable;
        this.tariffOptionList = tariffOptionList;
    }

    public Date getDate()
    {
        return date;
    }

    public Contract getContract()
    {
        return contract;
    }

    public Set<Integer> getTariffIds()
    {
        return tariffIds;
    }

    public List<ContractTariffOption> getCurrentContractOptionList()
    {
        return currentContractOptionList;
    }

    public boolean isOnlyAvailable()
    {
        return onlyAvailable;
    }

    public List<TariffOption> getTariffOptionList()
    {
        return tariffOptionList;
    }

    public void setTariffOptionList(List<TariffOption> tariffOptionList)
    {
        this.tariffOptionList = tariffOptionList;
    }
}
