/*
 * Reacts to contract status changes and to balance, payment, charge and limit events by locking or
 * unlocking the services of each module the contract uses, and can reopen a credit contract by
 * changing its status. The constructor sets up the needed singletons and registers one listener
 * for six event types. notify locks the contract runtime, sends the event to processStatus or to
 * processBalance (for the contract and each dependent sub-contract), and commits. The event-level
 * processBalance derives balance, saldo and limit, and the decision-level overload picks lock,
 * unlock or credit activation.
 */
package ru.seltevo.bgbilling.kernel.event.processors;

import seltevo.billing.server.contract.bean.Contract;
import seltevo.billing.server.contract.bean.ContractManager;
import seltevo.billing.server.contract.bean.ContractStatus;
import seltevo.billing.server.contract.bean.ContractStatusManager;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.ContractBalance;
import ru.seltevo.bgbilling.kernel.contract.balance.server.ConvergenceBalance;
import ru.seltevo.bgbilling.kernel.contract.balance.server.ConvergenceBalanceManager;
import ru.seltevo.bgbilling.kernel.contract.balance.server.bean.BalanceDao;
import ru.seltevo.bgbilling.kernel.contract.balance.server.event.ChargeEvent;
import ru.seltevo.bgbilling.kernel.contract.balance.server.event.ConvergenceBalanceEvent;
import ru.seltevo.bgbilling.kernel.contract.balance.server.event.PaymentDeletedEvent;
import ru.seltevo.bgbilling.kernel.contract.balance.server.event.PaymentEvent;
import ru.seltevo.bgbilling.kernel.contract.runtime.ContractRuntime;
import ru.seltevo.bgbilling.kernel.contract.runtime.ContractRuntimeMap;
import ru.seltevo.bgbilling.kernel.contract.status.server.StatusCache;
import ru.seltevo.bgbilling.kernel.event.Event;
import ru.seltevo.bgbilling.kernel.event.EventListener;
import ru.seltevo.bgbilling.kernel.event.EventListenerContext;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.oss.kernel.job.server.JobScheduler;
import ru.seltevo.bgbilling.kernel.event.events.ContractStatusChangedEvent;
import ru.seltevo.bgbilling.kernel.event.events.LimitChangedEvent;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;
import ru.seltevo.bgbilling.kernel.module.server.ModuleCache;
import ru.seltevo.bgbilling.server.util.DefaultServerSetup;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;
import ru.seltevo.common.sql.ConnectionSet;

/**
 * Класс-обработчик событий изменения баланса/начислений/платежей
 */
class BalanceEventProcessor implements EventListener<Event> {
    private Logger logger = Logger.getLogger(BalanceEventProcessor.class);

    private final DefaultServerSetup setup;
    private final StatusCache statusCache = StatusCache.getInstance();
    private final ModuleCache moduleCache = ModuleCache.getInstance();

    public BalanceEventProcessor(Setup setup) throws BGException {
        this.setup = setup;
        ContractRuntimeMap.getInstance();
        // Listener registration comes last in the constructor, so no event can reach notify before
        // these singletons have been created.
        ConvergenceBalanceManager.setGenerateConvergenceBalanceEvents(true);
        ConvergenceBalanceManager.getInstance();
        // the reserve-closing jobs stored before a restart are scheduled again
        JobScheduler.getInstance("reserve", 0);

        // регистрируем обработчики событий
        EventProcessor ep = EventProcessor.getInstance();
        // The same instance is registered for every type. notify tells the types apart with
        // instanceof: ContractStatusChangedEvent goes to processStatus, and every other type is
        // treated as a balance event.
        ep.addListener(this, ContractStatusChangedEvent.class);
        ep.addListener(this, ConvergenceBalanceEvent.class);
        ep.addListener(this, PaymentEvent.class);
        ep.addListener(this, PaymentDeletedEvent.class);
        ep.addListener(this, ChargeEvent.class);
        ep.addListener(this, LimitChangedEvent.class);
    }

    @Override
    public void notify(Event event, EventListenerContext ctx) throws BGException {
        int cid = event.getContractId();

        logger.info("Process event cid:" + cid + "; event:" + event.toString());
        try {

            final ConnectionSet connectionSet = ctx.getConnectionSet();
            final ContractRuntimeMap contractRuntimeMap = ContractRuntimeMap.getInstance();
            // Only the main contract's runtime is locked. Dependent sub-contract runtimes are
            // fetched and processed while this one lock is held, and it is released in the finally
            // block even when processing fails.
            final ContractRuntime contractRuntime = contractRuntimeMap.getContractRuntime(connectionSet, cid);
            contractRuntime.lock();
            try {

                Set<Integer> moduleSet = contractRuntime.getModuleIds();
                // The module list comes back ordered by ModuleCache, so modules are locked or
                // unlocked in that processing order.
                List<BGModule> moduleEventList = moduleCache.getModulesListProcessSorted(moduleSet);

                if (event instanceof ContractStatusChangedEvent) {

                    processStatus((ContractStatusChangedEvent) event, ctx, connectionSet, moduleEventList, cid, contractRuntime);

                } else {

                    processBalance(event, ctx, connectionSet, moduleEventList, cid, contractRuntime);

                    // Each dependent sub-contract gets the same event with its own module set. In
                    // the non-convergence branch, processBalance reads the super-contract's
                    // balance for such sub-contracts.
                    int[] dependSubContractsIds = contractRuntime.getDependSubContractIds();
                    if (dependSubContractsIds != null) {
                        int size = dependSubContractsIds.length;
                        for (int i = 0; i < size; i++) {
                            int subContractId = dependSubContractsIds[i];
                            logger.info("Processing balance event for depend sub contract " + subContractId);
                            ContractRuntime subContractRuntime = contractRuntimeMap.getContractRuntime(connectionSet, subContractId);

                            moduleSet = subContractRuntime.getModuleIds();
                            moduleEventList = moduleCache.getModulesListProcessSorted(moduleSet);
                            processBalance(event, ctx, connectionSet, moduleEventList, subContractId, subContractRuntime);
                        }
                    }
                }

                // The commit is reached only when every step succeeded. If anything throws, the
                // catch below just logs it: nothing is committed and the exception is not passed
                // to the event processor.
                ctx.commit();

            } finally {
                contractRuntime.unlock();
            }

        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }

    }

    /**
     * Uses the status code carried by the event, not the runtime's current status. A module whose
     * status is active is unlocked only if the balance is under the limit; with a bad balance it
     * is left as it is. Every module whose status is inactive is locked, whatever the balance.
     */
    private void processStatus(ContractStatusChangedEvent event, EventListenerContext ctx, ConnectionSet connectionSet, List<BGModule> moduleEventList, int cid, ContractRuntime contractRuntime) throws BGException    {
        ConvergenceBalance balance = ConvergenceBalanceManager.getInstance().getBalance(connectionSet, cid, System.currentTimeMillis());
        boolean balanceOk = balance.isBalanceUnderLimit();

        ContractStatus status = event.getStatus();

        int statusCode = status.getStatus();

        for (BGModule module : moduleEventList) {
            if (statusCache.isModuleActiveStatus(module.getId(), statusCode)) {
                // в активных статусах
                if (balanceOk) {
                    moduleCache.getApplicationModule(module.getName()).unlockService(connectionSet.getConnection(), module.getId(), contractRuntime, balance.getBalance(), balance.getLimit(), false);
                }
            } else {
                // в неактивных статусах
                moduleCache.getApplicationModule(module.getName()).lockService(connectionSet.getConnection(), module.getId(), contractRuntime, balance.getBalance(), balance.getLimit(), false);
            }
        }
    }

    private void processBalance(Event event, EventListenerContext ctx, ConnectionSet connectionSet, List<BGModule> moduleEventList, int cid, ContractRuntime contractRuntime) throws Exception {
        if (event instanceof ConvergenceBalanceEvent) {

            // The convergence path takes balance, saldo and limit straight from the current
            // convergence balance and marks the call as lightweight (true).
            ConvergenceBalance convergenceBalance = ConvergenceBalanceManager.getInstance().getBalance(connectionSet, cid, System.currentTimeMillis());
            BigDecimal saldo = convergenceBalance.getSaldo();
            boolean balanceOk = convergenceBalance.isBalanceUnderLimit();

            processBalance(connectionSet, contractRuntime, contractRuntime.getStatus(), balanceOk, convergenceBalance.getBalance(), saldo, convergenceBalance.getLimit(), moduleEventList, true);

        } else {

            // The manager is recycled right after the lookup; only the loaded Contract object is
            // used afterwards.
            ContractManager contractManager = new ContractManager(connectionSet.getConnection());
            Contract contract = contractManager.getContractById(cid);
            contractManager.recycle();

            Calendar calendar = new GregorianCalendar();

            // Calendar.MONTH is zero-based, hence the +1. For example, in March it returns 2, so
            // month 3 is requested for the current year.
            BalanceDao balanceDao = new BalanceDao(ctx.getConnection());
            ContractBalance balance;

            if (contract.isDependSub()) {
                //логика расчета баланса на случай привязки
                balance = balanceDao.getContractBalance(contract.getSuperId(), calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1);
            } else {
                balance = balanceDao.getContractBalance(cid, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1);
            }

            balanceDao.recycle();

            // Worked example: saldo 100, accounts 30 and charges 50 give a balance of 20. With a
            // limit of -10, 20 compared to -10 is not negative, so balanceOk is true. With a limit
            // of 25 it would be false.
            BigDecimal saldoValue = balance.toSaldo();

            BigDecimal balanceValue = saldoValue.subtract(balance.getAccounts()).subtract(balance.getCharges());
            boolean balanceOk = saldoValue.subtract(balance.getAccounts()).subtract(balance.getCharges()).compareTo(contract.getBalanceLimit()) >= 0;

            processBalance(connectionSet, contractRuntime, contract.getStatus(), balanceOk, balanceValue, saldoValue, contract.getBalanceLimit(), moduleEventList, false);
        }
    }

    /**
     * Bad balance: lockServiceNow runs in every module, regardless of status. Good balance on a
     * non-credit contract: unlockService runs in modules active for the runtime status. Credit
     * contract: activation is tried first, and unlockServiceNow runs only if the status did not
     * change. Note that the active-module checks use contractRuntime.getStatus(), while activation
     * uses currentStatus.
     */
    private void processBalance(ConnectionSet connectionSet, ContractRuntime contractRuntime, int currentStatus, boolean balanceOk, BigDecimal balance, BigDecimal saldo, BigDecimal limit, List<BGModule> moduleEventList, boolean lightweight) throws SQLException, BGException {
        if (!balanceOk) {
            // баланс плохой
            // лочим услуги во всех модулях, даже если договор заблокирован
            logger.debug("Locking service in modules with now lock");

            for (BGModule module : moduleEventList) {
                moduleCache.getApplicationModule(module.getName()).lockServiceNow(connectionSet.getConnection(), module.getId(), contractRuntime, balance, limit, lightweight);
            }
        } else if (contractRuntime.getBalanceMode() != Contract.CREDIT_BALANCE_MODE) {
            // баланс хороший, расходный договор
            // разлочиваем услуги во всех активных модулях
            logger.debug("Activating debet contract by balance.");
            for (BGModule module : moduleEventList) {
                if (statusCache.isModuleActiveStatus(module.getId(), contractRuntime.getStatus())) {
                    moduleCache.getApplicationModule(module.getName()).unlockService(connectionSet.getConnection(), module.getId(), contractRuntime, balance, limit, lightweight);
                }
            }
        } else {
            logger.debug("Try to activate credit contract by balance.");
            if (activateCreditContract(connectionSet, contractRuntime, currentStatus, saldo)) {
                // статус договора изменился, залоченые и разлоченые услуги будут обновлены
                // при обработке события изменения статуса
            } else {
                logger.debug("Unlocking credit contract with now unlock.");
                for (BGModule module : moduleEventList) {
                    if (statusCache.isModuleActiveStatus(module.getId(), contractRuntime.getStatus())) {
                        moduleCache.getApplicationModule(module.getName()).unlockServiceNow(connectionSet.getConnection(), module.getId(), contractRuntime, balance, limit, lightweight);
                    }
                }
            }
        }
    }

    /**
     * Returns true only when the current status was switched to the credit active status.
     * Rewriting future statuses still returns false, so the caller goes on to unlock services.
     */
    private boolean activateCreditContract(ConnectionSet connectionSet, ContractRuntime contractRuntime, int currentStatus, BigDecimal saldo) throws SQLException, BGException {
        boolean wasActivate = false;
        // Any configured value other than "0" disables opening on payment; when the key is unset,
        // the default "0" lets it proceed.
        if (!setup.get("do.not.open.contract.on.payment", "0").equals("0")) {
            return wasActivate;
        }

        String doNotOpenGroupsOnPayment = setup.get("do.not.open.groups.on.payment", null);
        if (doNotOpenGroupsOnPayment != null) {
            // If the contract shares any group bit with the mask built from the configured group
            // list, the status is left unchanged.
            long groups = Utils.enumToMask(doNotOpenGroupsOnPayment);
            if ((contractRuntime.getContractGroups() & groups) != 0) {
                return wasActivate;
            }
        }

        //изменить статус кредитного договора
        int creditActiveStatus = setup.getInt("credit.contract.active.status", 0);
        Set<Integer> creditMayByOpenStatus = Utils.toIntegerSet(setup.get("credit.contract.open.by.payment.status", "2,3"));
        Set<Integer> overrideToActiveFutureStatus = Utils.toIntegerSet(setup.get("credit.contract.override.future.to.active.status", "2"));

        Calendar date = new GregorianCalendar();

        //сальдо не меньше нуля
        if (saldo.compareTo(BigDecimal.ZERO) > -1) {
            // A status that is in the openable set is replaced from now on by the active status.
            // If the current status already equals the active status, later statuses are rewritten
            // instead; any other status is left alone.
            if (creditMayByOpenStatus.contains(currentStatus)) {
                ContractStatus newStatus = new ContractStatus();

                newStatus.setDateFrom(date.getTime());
                newStatus.setStatus(creditActiveStatus);
                newStatus.setContractId(contractRuntime.contractId);

                new ContractStatusManager(connectionSet.getConnection()).changeStatus(newStatus, 0);

                wasActivate = true;
            } else if (currentStatus == creditActiveStatus) {
                 // переводим подходящие будущие статусы в активный статус
                ContractStatusManager statusManager = new ContractStatusManager(connectionSet.getConnection());
                // Only statuses found after the current moment whose code is in the override set
                // are changed; each one gets the active code and a server comment, and is saved
                // again through the same manager.
                List<ContractStatus> statusList = statusManager.getStatusListAfterDate(contractRuntime.contractId, date);
                for (ContractStatus status : statusList) {
                    if (overrideToActiveFutureStatus.contains(status.getStatus())) {
                        status.setStatus(creditActiveStatus);
                        status.setComment("Статус установлен сервером");
                        statusManager.changeStatus(status, 0);
                    }
                }
            }
        }

        return wasActivate;
    }
}
