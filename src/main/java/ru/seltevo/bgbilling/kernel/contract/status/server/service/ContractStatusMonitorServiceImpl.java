/*
 * Web service for the contract status monitor: it builds the balance snapshot, searches over it,
 * lists statuses and changes the status of many contracts at once. createBalanceDump must be
 * called before contractSearch, which refuses to run while the snapshot time is unset or is a day
 * old or more. The snapshot time is a static field, so every instance in the same JVM shares it.
 */
package ru.seltevo.bgbilling.kernel.contract.status.server.service;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.contract.bean.ContractStatus;
import seltevo.billing.server.contract.bean.ContractStatusManager;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Set;

import javax.jws.WebService;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.contract.status.common.bean.MonitorStatusResult;
import ru.seltevo.bgbilling.kernel.contract.status.common.bean.Status;
import ru.seltevo.bgbilling.kernel.contract.status.common.service.ContractStatusMonitorService;
import ru.seltevo.bgbilling.kernel.contract.status.server.StatusCache;
import ru.seltevo.bgbilling.kernel.contract.status.server.bean.ContractStatusMonitorDao;
import ru.seltevo.bgbilling.server.util.ClosedDateChecker;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;

@WebService(endpointInterface = "ru.seltevo.bgbilling.kernel.contract.status.common.service.ContractStatusMonitorService")
public class ContractStatusMonitorServiceImpl extends AbstractService
        implements ContractStatusMonitorService
{
    /**
     * Set only by createBalanceDump; stays null until the first dump in this JVM.
     */
    protected static Calendar balanceDumpTime;

    /**
     * Rebuilds the helper table through the DAO and records the calendar it returns as the
     * snapshot time.
     */
    @Override
    public void createBalanceDump()
        throws BGException
    {
        ContractStatusMonitorDao dao = new ContractStatusMonitorDao(getConnection());
        balanceDumpTime = dao.createBalanceDump();
    }

    /**
     * Поиск контрактов
     * @param mode - режим
     * @param statusPeriod - значение периода
     * @param statusPeriodUnit - единицы измерения периода (day, month)
     */
    @Override
    public SearchResult<MonitorStatusResult> contractSearch(int mode, int statusPeriod, String statusPeriodUnit, 
            Set<Integer> group, Set<Integer> notGroup, String status, String saldoFrom, String saldoTo, String sort, int subContract, Page page,
            int saldoAccountMonths, BigDecimal saldoAcconuntsMore, Set<Integer> serviceAccountMaxServices, float serviceMaxVal, 
            int balanceLimit, int balancePrevLimit)
        throws BGException
    {
        if(balanceDumpTime == null)
        {
            throw new BGMessageException("Необходимо сделать срез балансов!");
        }
        // A snapshot taken one or more days ago, as counted by TimeUtils.daysDelta, is rejected
        // with a message asking for a new one.
        if(TimeUtils.daysDelta(balanceDumpTime, new GregorianCalendar()) >= 1)
        {
            throw new BGMessageException("Срез балансов устарел, сделайте его повторно");
        }

        // This setup value chooses how the DAO computes saldo; it is 1 when unset.
        int saldoShowMode = getSetup().getInt("contract.status.monitor.saldo.show.mode", 1);

        // The group sets become bit masks for the DAO's bitwise group filters.
        long g = Utils.enumToMask(Utils.toString(group));
        long ng = Utils.enumToMask(Utils.toString(notGroup));

        ContractStatusMonitorDao dao = new ContractStatusMonitorDao(getConnection());

        // Service ids are passed as one string, which the DAO splits on commas.
        SearchResult<MonitorStatusResult> result = dao.contractSearch(saldoShowMode, saldoAccountMonths, serviceMaxVal, Utils.toString(serviceAccountMaxServices), status,
                mode, subContract, balanceLimit, balancePrevLimit, statusPeriod, statusPeriodUnit, g, ng, saldoFrom, saldoTo, saldoAcconuntsMore, sort, page);

        return result;
    }

    /**
     * Reads from StatusCache; onlyManual limits the list to manual statuses.
     */
    @Override
    public List<Status> getStatusList(boolean onlyManual)
        throws BGException
    {     
        List<Status> statusList = null;
        if(onlyManual)
            statusList = StatusCache.getInstance().getManualStatusList();
        else
            statusList = StatusCache.getInstance().getStatusList();
        return statusList;
    }

    @Override
    public void changeContractStatus(int[] cids, int statusId, Date dateFrom, Date dateTo, String comment)
        throws BGException
    {
        // Requires at least one contract, a non-negative status id and a start date. A null dateTo
        // leaves the period open, but a given end must not come before the start.
        if(cids.length <= 0 || statusId < 0 || dateFrom == null)
        {
            throw new BGIllegalArgumentException();
        }
        if(dateTo != null && !TimeUtils.dateBeforeOrEq(dateFrom, dateTo))
        {
            throw new BGMessageException("Указан неверный период");
        }
        Calendar closedDate = null;
        // The dates are tested against the closed period only when checking is on for this action
        // and user.
        if((closedDate = ClosedDateChecker.getClosePeriodDateIfChecking("ActionContractStatusChange", 0, userId)) != null)
        {
            ClosedDateChecker.checkDatesForUpdate(closedDate, null, null, dateFrom, dateTo);
        }
        // Each contract gets its own ContractStatus, handled in array order and passed as a clone
        // together with the current user's id.
        ContractStatusManager statusManager = new ContractStatusManager(getConnection());
        for(int i=0; i<cids.length;i++)
        {
            ContractStatus status = new ContractStatus();
            status.setComment(comment);
            status.setContractId(cids[i]);
            status.setDateFrom(dateFrom);
            status.setDateTo(dateTo);
            status.setStatus(statusId);
            statusManager.changeStatus(status.clone(), userId);
        }
    }

}
