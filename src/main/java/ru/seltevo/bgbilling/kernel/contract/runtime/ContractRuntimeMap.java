/*
 * Keeps a per-contract cache of ContractRuntime objects and keeps them current from billing
 * events. A runtime is built on first lookup from the contract record, linked to its super
 * contract's runtime when it inherits from it, and optionally loaded with statuses, tariff options
 * and product periods from initialDate. When realtime is on, the instance subscribes to five event
 * types and patches the cached runtime in place; events for contracts not in the cache are
 * ignored. Builders share a read lock and event handling takes the write lock, so an event is
 * never applied while a runtime is being built.
 */
package ru.seltevo.bgbilling.kernel.contract.runtime;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.contract.bean.Contract;
import seltevo.billing.server.contract.bean.ContractManager;
import seltevo.billing.server.contract.bean.ContractStatus;
import seltevo.billing.server.contract.bean.ContractStatusManager;

import java.sql.Connection;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.api.common.event.ContractModifiedEvent;
import ru.seltevo.bgbilling.kernel.contract.status.server.ContractStatusList2;
import ru.seltevo.bgbilling.kernel.event.Event;
import ru.seltevo.bgbilling.kernel.event.EventListener;
import ru.seltevo.bgbilling.kernel.event.EventListenerContext;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.events.ContractStatusChangedTopicEvent;
import ru.seltevo.bgbilling.kernel.event.events.ContractStatusModifiedEvent;
import ru.seltevo.bgbilling.kernel.tariff.option.common.bean.ContractTariffOption;
import ru.seltevo.bgbilling.kernel.tariff.option.server.bean.ContractTariffOptionDao;
import ru.seltevo.bgbilling.kernel.tariff.option.server.bean.ContractTariffOptionList;
import ru.seltevo.bgbilling.kernel.tariff.option.server.event.ContractTariffOptionChangedEvent;
import ru.seltevo.common.ref.ConcurrentReferenceHashMap;
import ru.seltevo.common.sql.ConnectionSet;
import ru.seltevo.oss.systems.inventory.product.common.event.ProductPeriodModifiedEvent;
import ru.seltevo.oss.systems.inventory.product.server.bean.ProductPeriodDao;

/**
 * Only contracts that have already been looked up are kept current; a runtime built later reads
 * fresh data from the database instead.
 */
public class ContractRuntimeMap
        implements EventListener<Event>
{
    private static final Logger logger = Logger.getLogger(ContractRuntimeMap.class);

    /**
     * Read lock guards building runtimes, so several threads may build at once; write lock guards
     * event handling, which excludes all builders for its duration.
     */
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    private final Lock readLock = lock.readLock();
    private final Lock writeLock = lock.writeLock();

    /**
     * When null, runtimes carry only contract fields and runtime.load is skipped, so status,
     * tariff option and product period lists are never loaded here.
     */
    private final Date initialDate;
    /**
     * When false, no listeners are registered and cached runtimes are never updated after they are
     * built.
     */
    private final boolean realtime;

    /**
     * Keys use the STRONG reference type and values the SOFT type, so a lookup may find no entry
     * for a contract built earlier; every lookup below handles null by rebuilding.
     */
    private final ConcurrentReferenceHashMap<Integer, ContractRuntime> contractRuntimeMap =
            new ConcurrentReferenceHashMap<Integer, ContractRuntime>( 512,
                                                                      ConcurrentReferenceHashMap.ReferenceType.STRONG,
                                                                      ConcurrentReferenceHashMap.ReferenceType.SOFT);

    /**
     * Equivalent to the two-argument constructor with realtime set to true.
     */
    public ContractRuntimeMap(Date initialDate)
            throws BGException
    {
        this(initialDate, true);
    }

    /**
     * init() runs last so listeners see fully assigned final fields once events start arriving.
     */
    public ContractRuntimeMap(Date initialDate, boolean realtime)
            throws BGException
    {
        this.initialDate = initialDate;
        this.realtime = realtime;
        init();
    }

    /**
     * Lazy holder: the shared instance is created on the first getInstance() call, with a null
     * initial date and realtime on.
     */
    static class InstanceHolder
    {
        static final ContractRuntimeMap instance;
        static
        {
            ContractRuntimeMap newInstance = null;
            try
            {
                // A null initial date means the shared instance never loads status, option or
                // period lists.
                newInstance = new ContractRuntimeMap(null, true);
            }
            catch (BGException ex)
            {
                logger.error(ex.getMessage(), ex);
            }
            // If construction failed, the error is only logged and the shared instance stays null
            // for the life of the class.
            instance = newInstance;
        }
    }

    /**
     * May return null if the shared instance's construction threw a BGException.
     */
    public static ContractRuntimeMap getInstance()
    {
        return InstanceHolder.instance;
    }

    private void init()
            throws BGException
    {
        // Registration runs under the write lock, so no event can be handled by this instance
        // until all five subscriptions are in place.
        if (realtime)
        {
            writeLock.lock();
            try
            {
                EventProcessor ep = EventProcessor.getInstance();
                ep.addListener(this, ContractTariffOptionChangedEvent.class);
                ep.addListener(this, ProductPeriodModifiedEvent.class);
                ep.addListener(this, ContractStatusChangedTopicEvent.class);
                ep.addListener(this, ContractStatusModifiedEvent.class);
                ep.addListener(this, ContractModifiedEvent.class);
            }
            finally
            {
                writeLock.unlock();
            }
        }
    }

    /**
     * Метод создает контекст договора в контекстной мапе.
     */
    public ContractRuntime getContractRuntime(ConnectionSet connectionSet, Integer contractId)
            throws BGException
    {
        // Fast path outside any lock: a cached runtime is returned without touching the database.
        ContractRuntime runtime = contractRuntimeMap.get(contractId);
        if (runtime == null)
        {
            // The read lock only blocks event handlers, not other builders, so two threads may
            // build the same contract; putIfAbsent below keeps one result.
            readLock.lock();
            try
            {
                Connection con = connectionSet.getConnection();
                ContractManager contractManager = new ContractManager(con);

                ContractRuntime newRuntime;
                // Managers for statuses, options and periods are only needed when there is an
                // initial date to load from.
                if (initialDate != null)
                {
                    ContractStatusManager contractStatusManager = new ContractStatusManager(con);
                    ContractTariffOptionDao contractTariffOptionDao = new ContractTariffOptionDao(con);
                    ProductPeriodDao productPeriodDao = new ProductPeriodDao(con, 0);

                    newRuntime = newRuntime(contractManager, contractStatusManager,
                                            contractTariffOptionDao, productPeriodDao, contractId);

                    contractStatusManager.recycle();
                    contractTariffOptionDao.recycle();
                    productPeriodDao.recycle();
                }
                else
                    newRuntime = newRuntime(contractManager, null, null, null, contractId);
                // If newRuntime throws, recycle is not reached for these managers.
                contractManager.recycle();

                // A null result means the contract was not found; nothing is cached and null is
                // returned.
                if (newRuntime != null)
                {
                    // putIfAbsent returns the runtime another thread inserted first, if any; that
                    // one wins and this thread's newRuntime is discarded, so all callers share one
                    // object per contract.
                    runtime = contractRuntimeMap.putIfAbsent(contractId, newRuntime);
                    if (runtime == null)
                        runtime = newRuntime;
                }
            }
            finally
            {
                readLock.unlock();
            }
        }
        return runtime;
    }

    /**
     * Метод создает контекст договора в контекстной мапе. Данный метод использовать если есть контекст
     * соединения с БД.
     */
    public ContractRuntime getContractRuntime(ContractManager contractManager,
                                              ContractStatusManager contractStatusManager,
                                              ContractTariffOptionDao contractTariffOptionDao,
                                              ProductPeriodDao productPeriodDao,
                                              Integer contractId)
            throws BGException

    {
        // Same flow as the ConnectionSet overload, but the caller owns and recycles the managers;
        // used by newRuntime to reach super contracts with the same managers.
        ContractRuntime runtime = contractRuntimeMap.get(contractId);
        if (runtime == null)
        {
            // Re-entered when newRuntime recurses into a super contract; the read lock is
            // reentrant for the holding thread.
            readLock.lock();
            try
            {
                ContractRuntime newRuntime = newRuntime(contractManager, contractStatusManager,
                                                        contractTariffOptionDao, productPeriodDao, contractId);
                if (newRuntime != null)
                {
                    runtime = contractRuntimeMap.putIfAbsent(contractId, newRuntime);
                    if (runtime == null)
                        runtime = newRuntime;
                }
            }
            finally
            {
                readLock.unlock();
            }
        }
        return runtime;
    }

    /**
     * Builds but does not cache a runtime; returns null when the contract id has no record. A
     * super contract is resolved, and cached, before this runtime is returned.
     */
    private ContractRuntime newRuntime(ContractManager contractManager, ContractStatusManager contractStatusManager,
                                       ContractTariffOptionDao contractTariffOptionDao,
                                       ProductPeriodDao productPeriodDao, int contractId) throws BGException {
        ContractRuntime runtime = new ContractRuntime(contractId);
        Contract contract = contractManager.getContractById(contractId);
        if (contract == null) {
            logger.warn("Contract id=" + contractId + " not found");
            return null;
        }
        // A positive super id marks a sub contract; otherwise the contract may itself be a super
        // contract with dependent subs.
        int superContractId = contract.getSuperId();
        if (superContractId > 0)
        {
            /* Если контрактик свой,
             * то он не наследует статусы от суперконтракта
             */
            if (contract.getSubMode() == 0 && superContractId != contractId)
            {
                // Это возвращает контекст суперконтракта, а не ссылку на него
                ContractRuntime superContractRuntime = getContractRuntime( contractManager, contractStatusManager,
                                                                           contractTariffOptionDao, productPeriodDao, superContractId);
                // May be set to null if the super contract's record is missing, since
                // getContractRuntime then returns null.
                runtime.setSuperContract(superContractRuntime);
            }
        }
        else if (contract.isSuper())
            runtime.setDependSubContractIds(contract.getDependSubList());

        // Groups, balance mode and current status are copied once here; later only groups and
        // status are refreshed by events.
        runtime.contractGroups = contract.getGroups();
        runtime.contractMode = contract.getBalanceMode();
        runtime.contractStatus = contract.getStatus();

        // A fresh GregorianCalendar is passed on every build, so no calendar is shared between
        // threads.
        if (initialDate != null)
            runtime.load(contractStatusManager, contractTariffOptionDao, productPeriodDao, initialDate,  new GregorianCalendar());
        return runtime;
    }

    /**
     * Dispatches each event under the write lock; an event of any other type does nothing but log.
     */
    @Override
    public void notify(Event e, EventListenerContext ctx)
            throws BGException
    {
        // Holding the write lock waits for all in-progress builds to finish and blocks new builds
        // until the handler returns.
        writeLock.lock();
        try
        {
            logger.info("Taked event: " + e);
            if (e instanceof ContractStatusChangedTopicEvent)
            {
                onContractStatusChanged((ContractStatusChangedTopicEvent)e);
            }
            else if (e instanceof ContractStatusModifiedEvent)
            {
                onContractStatusModified((ContractStatusModifiedEvent)e);
            }
            else if (e instanceof ContractTariffOptionChangedEvent)
            {
                onContractTariffOptionChanged((ContractTariffOptionChangedEvent)e);
            }
            else if (e instanceof ProductPeriodModifiedEvent)
            {
                onProductPeriodModified((ProductPeriodModifiedEvent)e);
            }
            else if (e instanceof ContractModifiedEvent)
            {
                onContractModified((ContractModifiedEvent)e, ctx);
            }
        }
        finally
        {
            writeLock.unlock();
        }
    }

    /**
     * Rereads the contract and rebuilds group, super-contract and dependent-sub links for a cached
     * runtime; uncached contracts are skipped since they will be built fresh later.
     */
    private void onContractModified(ContractModifiedEvent e, EventListenerContext ctx)
            throws BGException
    {
        ContractRuntime runtime = contractRuntimeMap.get( e.getContractId());
        if (runtime == null)
            return;

        // Uses the event's connection rather than a ConnectionSet of its own, so the read happens
        // in the context the event supplies.
        Connection con = ctx.getConnection();
        ContractManager contractManager = new ContractManager(con);
        // The runtime's own lock is taken as well, keeping its fields consistent for code that
        // locks only the runtime.
        runtime.internalLock();
        try
        {
            Contract contract = contractManager.getContractById(e.getContractId());
            runtime.contractGroups = contract.getGroups();
            // Cleared so any value derived from the old groups is not reused.
            runtime.moduleIds = null;

            // The old super link is dropped whenever the contract no longer inherits: no super,
            // own sub mode, or pointing to itself. Example: superId 5 with subMode 1 gives
            // setSuperContract(null) and no new link.
            int superContractId = contract.getSuperId();
            if (superContractId <= 0 || contract.getSubMode() != 0 || superContractId == runtime.contractId)
                runtime.setSuperContract(null);
            if (superContractId > 0)
            {
                /* Если контрактик свой,
                 * то он не наследует статусы от суперконтракта
                 */
                if (contract.getSubMode() == 0 && superContractId != runtime.contractId)
                {
                    // Это возвращает контекст суперконтракта, а не ссылку на него
                    ContractRuntime superContractRuntime = getContractRuntime(ctx.getConnectionSet(), superContractId);
                    // getContractRuntime is called while this thread holds the write lock; taking
                    // the read lock there is permitted because the write-lock holder may also
                    // acquire the read lock.
                    runtime.setSuperContract(superContractRuntime);
                }
                // A sub contract cannot also have dependent subs, so any earlier list is cleared.
                runtime.setDependSubContractIds(null);
            }
            else if (contract.isSuper())
                runtime.setDependSubContractIds(contract.getDependSubList());
            else
                runtime.setDependSubContractIds(null);
        }
        finally
        {
            runtime.internalUnlock();
            contractManager.recycle();
        }
    }

    /**
     * Replaces only the current status value; the dated status list is handled by
     * onContractStatusModified.
     */
    private void onContractStatusChanged(ContractStatusChangedTopicEvent e)
    {
        ContractRuntime runtime = contractRuntimeMap.get(e.getContractId());
        if (runtime == null)
            return;
        ContractStatus contractStatus = e.getStatus();
        runtime.contractStatus = contractStatus.getStatus();
        if (logger.isDebugEnabled())
            logger.debug("New contract status " + contractStatus.getStatus());
    }

    /**
     * Метод выполняет действие при изменении статуса договора.
     * @param e
     */
    private void onContractStatusModified(ContractStatusModifiedEvent e)
    {
        // Applies a status period change by removing the old interval and then applying the new
        // one, so an edit arrives as a remove plus an update.
        ContractRuntime runtime = contractRuntimeMap.get(e.getContractId());
        if (runtime == null)
            return;

        // Either side may be null: only old means a deletion, only new means an addition.
        ContractStatus oldContractStatus = e.getOldContractStatus();
        ContractStatus newContractStatus = e.getNewContractStatus();
        // One calendar is reused for all four date conversions in this call.
        Calendar utilCalendar = new GregorianCalendar();

        runtime.internalLock();
        try
        {
            // Dates are turned into millisecond bounds with the from/to helpers, so the interval
            // matches how statuses were loaded.
            if (oldContractStatus != null)
            {
                long millisFrom = TimeUtils.convertDateToMillisFrom(utilCalendar, oldContractStatus.getDateFrom());
                long millisTo = TimeUtils.convertDateToMillisTo(utilCalendar, oldContractStatus.getDateTo());
                ContractStatusList2 contractStatuses = runtime.contractStatuses;
                if (contractStatuses != null)
                    runtime.contractStatuses = contractStatuses.remove(oldContractStatus.getId(), millisFrom, millisTo, oldContractStatus.getStatus());
            }
            // Runs after the removal, so a status whose id is unchanged is first taken out of its
            // old interval and then written with the new one.
            if (newContractStatus != null)
            {
                long millisFrom = TimeUtils.convertDateToMillisFrom(utilCalendar, newContractStatus.getDateFrom());
                long millisTo = TimeUtils.convertDateToMillisTo(utilCalendar, newContractStatus.getDateTo());
                ContractStatusList2 contractStatuses = runtime.contractStatuses;
                if (contractStatuses != null)
                    runtime.contractStatuses = contractStatuses.update(newContractStatus.getId(), millisFrom, millisTo, newContractStatus.getStatus());
            }
        }
        finally
        {
            runtime.internalUnlock();
        }
        // Logged after unlocking, so the printed list may already include a later change.
        if (logger.isDebugEnabled())
            logger.debug("New contract status list:\n" + runtime.contractStatuses);
    }

    /**
     * Метод выполняет действие при изменении услуги.
     * @param e - событие
     */
    private void onContractTariffOptionChanged(ContractTariffOptionChangedEvent e)
    {
        // States other than the three handled here are ignored.
        switch (e.getState())
        {
            // подключена
            case ContractTariffOptionChangedEvent.OPTION_ACTIVATED:
                onTariffOptionActivated(e, false);
                break;

            // отключена
            case ContractTariffOptionChangedEvent.OPTION_DEACTIVATED:
                onTariffOptionDeactivated(e);
                break;

            // подключена повторно
            case ContractTariffOptionChangedEvent.OPTION_REACTIVATED:
                onTariffOptionActivated(e, true);
                break;
        }
    }

    /**
     * Метод выполняет действие при подключении услуги.
     * @param e - событие подключения услуги
     */
    private void onTariffOptionActivated(ContractTariffOptionChangedEvent e, boolean reactivated)
    {
        // Activation adds a new interval for the option; reactivation updates the existing entry
        // with the same option and record ids.
        ContractRuntime runtime = contractRuntimeMap.get(e.getContractId());
        if (runtime == null)
            return;

        ContractTariffOption tariffOption = e.getContractTariffOption();
        Date from = tariffOption.getTimeFrom();
        Date to = tariffOption.getTimeTo();
        // выключаем услуги "с 00:00 до 00:00", типа выключена в это время
        long timeFrom = from != null ? from.getTime() : 0;
        // One millisecond is taken off the end so an option ending at midnight does not count at
        // midnight. Example: to.getTime() of 86400000 gives timeTo 86399999. A null bound becomes
        // 0.
        long timeTo = to != null ? to.getTime() - 1 : 0;
        // A zero bound is formatted as the epoch in the log.
        if (logger.isDebugEnabled())
            logger.debug("Tariff option was activated: " + tariffOption.getOptionId() + " " +
                                 TimeUtils.format(new Date(timeFrom), "dd.MM.yyyy HH:mm:ss.S") + " - " +
                                 TimeUtils.format(new Date(timeTo), "dd.MM.yyyy HH:mm:ss.S"));
        runtime.internalLock();
        try
        {
            // The list is null when runtimes were built without an initial date; then the cache
            // holds no options to change.
            ContractTariffOptionList tariffOptions = runtime.tariffOptions;
            if (tariffOptions != null)
            {
                // add and update return the list to keep, so the result always replaces the field.
                if (reactivated)
                    runtime.tariffOptions =
                            tariffOptions.update(tariffOption.getOptionId(), tariffOption.getId(), timeFrom, timeTo);
                else
                    runtime.tariffOptions =
                            tariffOptions.add(tariffOption.getOptionId(), tariffOption.getId(), timeFrom, timeTo);
            }
        }
        finally
        {
            runtime.internalUnlock();
        }
    }

    /**
     * Метод выполняет действие при отключении услуги.
     * @param e - событие отключения услуги
     */
    private void onTariffOptionDeactivated(ContractTariffOptionChangedEvent e)
    {
        // Deactivation changes an existing entry's bounds with update rather than removing it, so
        // the option stays known with a closed interval.
        ContractRuntime runtime = contractRuntimeMap.get(e.getContractId());
        if (runtime == null)
            return;

        ContractTariffOption tariffOption = e.getContractTariffOption();
        Date from = tariffOption.getTimeFrom();
        Date to = tariffOption.getTimeTo();
        // выключаем услуги "с 00:00 до 00:00", типа выключена в это время
        long timeFrom = from != null ? from.getTime() : 0;
        // Same exclusive end as in onTariffOptionActivated: a midnight end of 86400000 ms becomes
        // 86399999.
        long timeTo = to != null ? to.getTime() - 1 : 0;

        runtime.internalLock();
        try
        {
            ContractTariffOptionList tariffOptions = runtime.tariffOptions;
            // Skipped when no option list was loaded for this runtime.
            if (tariffOptions != null)
                runtime.tariffOptions =
                        tariffOptions.update(tariffOption.getOptionId(), tariffOption.getId(), timeFrom, timeTo);
        }
        finally
        {
            runtime.internalUnlock();
        }
    }

    /**
     * Метод выполняет действия при изменении периода действия услуги на подключении.
     * @param e - событие продления|новый период
     */
    private void onProductPeriodModified(ProductPeriodModifiedEvent e)
    {
        // Changes to product periods for contracts that are not cached are dropped.
        ContractRuntime runtime = contractRuntimeMap.get(e.getContractId());
        if (runtime == null)
            return;

        // при наличии нового окончания периода обновляем его в списке, иначе удаляем старый период
        runtime.internalLock();
        try
        {
            // A null list means no periods were loaded, so there is nothing to keep in sync.
            if (runtime.productPeriodItemList != null)
            {
                // A non-null new end means the period was extended or replaced, so the new bounds
                // are written; otherwise the entry is found by its old bounds and removed.
                if (e.getNewProductPeriodTimeTo() != null)
                {
                    runtime.productPeriodItemList = runtime.productPeriodItemList.update(e.getProductSpecId(),
                                e.getProductId(),
                                e.getProductPeriodId(),
                                e.getNewProductPeriodTimeFrom(),
                                e.getNewProductPeriodTimeTo(),
                                e.getProlongationTime());
                }
                else
                {
                    // Removal matches on the old from and to times, since the new ones are absent
                    // in this case.
                    runtime.productPeriodItemList = runtime.productPeriodItemList.remove(e.getProductSpecId(),
                            e.getProductId(),
                            e.getProductPeriodId(),
                            e.getOldProductPeriodTimeFrom(),
                            e.getOldProductPeriodTimeTo(),
                            e.getProlongationTime());
                }
            }
        }
        finally
        {
            runtime.internalUnlock();
        }
    }

    @Override
    public String toString()
    {
        // Uses the identity hash rather than any state, so the text names this instance only.
        return getClass().getSimpleName() + "@" + System.identityHashCode(this);
    }
}
