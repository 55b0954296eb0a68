/*
 * Keeps an in-memory cache of convergence balances keyed by contract id, loading each from the
 * database on first access and then keeping it current by applying balance, limit and
 * contract-change events rather than re-reading. Changes on a sub-contract are also applied to its
 * parent's entry, and getBalance answers for a sub-contract with the parent's entry. One scheduled
 * thread evicts entries in batches, by last access and by age since creation, so that later reads
 * reload from the database. Events stamped no later than an entry's creation are not applied,
 * because the loaded data already includes them. A static flag decides whether convergence-balance
 * events are raised after each change.
 */
package ru.seltevo.bgbilling.kernel.contract.balance.server;

import seltevo.billing.server.contract.bean.Contract;
import seltevo.billing.server.contract.bean.ContractManager;

import java.math.BigDecimal;
import java.sql.Connection;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.api.common.event.ContractModifiedEvent;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.ContractBalance;
import ru.seltevo.bgbilling.kernel.contract.balance.server.bean.BalanceDao;
import ru.seltevo.bgbilling.kernel.contract.balance.server.event.ContractBalanceChangedEvent;
import ru.seltevo.bgbilling.kernel.event.Event;
import ru.seltevo.bgbilling.kernel.event.EventListener;
import ru.seltevo.bgbilling.kernel.event.EventListenerContext;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.events.system.SystemLimitChangedEvent;
import ru.seltevo.bgbilling.server.util.DefaultServerSetup;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.sql.ConnectionSet;
import ru.seltevo.common.worker.WorkerThreadFactory;

public class ConvergenceBalanceManager implements EventListener<Event> {

    private static final Logger logger = Logger.getLogger( ConvergenceBalanceManager.class );

    /**
     * Evicts entries not accessed within the configured seconds. The iterator is kept between
     * runs, so each run looks at no more than 500 entries and the next run resumes where the last
     * one stopped.
     */
    private static class Cleaner implements Runnable {

        private final Iterable<ConvergenceBalance> iterable;

        private Iterator<ConvergenceBalance> iter;

        private final long time;

        Cleaner( Iterable<ConvergenceBalance> iterable, long seconds ) {
            this.iterable = iterable;
            // Seconds become milliseconds, e.g. the default 900 becomes 900000.
            this.time = TimeUnit.MILLISECONDS.convert( seconds, TimeUnit.SECONDS );
        }

        @Override
        public void run() {
            // A fresh pass starts on the first run and after the previous pass reached the end.
            // The ConcurrentHashMap values view gives a weakly consistent iterator, so it can
            // outlive map changes and remove entries without ConcurrentModificationException.
            if ( iter == null || !iter.hasNext() )
                iter = this.iterable.iterator();

            // With time 900000 and a clock of 1000000, entries last accessed before 100000 are
            // removed.
            long cutoff = System.currentTimeMillis() - time;
            for ( int count = 0; count < 500; count++ ) {
                if ( iter.hasNext() ) {
                    ConvergenceBalance balance = iter.next();
                    if ( balance.lastAccess < cutoff )
                        iter.remove();
                }
                else
                    break;
            }
        }
    }

    /**
     * Uses the same batching as Cleaner but judges entries by creation time. An entry older than
     * updateDelay seconds is dropped however recently it was used, so its next access reloads it
     * from the database.
     */
    private static class Updater implements Runnable {

        private final Iterable<ConvergenceBalance> iterable;

        private Iterator<ConvergenceBalance> iter;

        private final long time;

        Updater( Iterable<ConvergenceBalance> iterable, long seconds ) {
            this.iterable = iterable;
            this.time = TimeUnit.MILLISECONDS.convert( seconds, TimeUnit.SECONDS );
        }

        @Override
        public void run() {
            if ( iter == null || !iter.hasNext() )
                iter = this.iterable.iterator();

            long cutoff = System.currentTimeMillis() - time;
            for ( int count = 0; count < 500; count++ ) {
                if ( iter.hasNext() ) {
                    ConvergenceBalance balance = iter.next();
                    if ( balance.created < cutoff )
                        iter.remove();
                }
                else
                    break;
            }
        }
    }

    static class InstanceHolder {
        /**
         * Built on the first getInstance call. If construction throws BGException, the error is
         * logged and the instance stays null, because the static initializer runs only once.
         */
        static final ConvergenceBalanceManager manager = newManager();

        static ConvergenceBalanceManager newManager() {
            try {
                return new ConvergenceBalanceManager( Setup.getSetup() );
            }
            catch( BGException e ) {
                logger.error( e.getMessage(), e);
                return null;
            }
        }
    }

    public static ConvergenceBalanceManager getInstance() {
        return InstanceHolder.manager;
    }

    /**
     * Shared by every caller. While it is false, notify only updates entries that are already
     * cached.
     */
    private static boolean generateConvergenceBalanceEvents = false;

    /**
     * Установить, будут ли генерироваться события сходящегося баланса при каждом изменении баланса.
     */
    public static void setGenerateConvergenceBalanceEvents( boolean generate ) {
        generateConvergenceBalanceEvents = generate;
    }

    final DefaultServerSetup setup;
    private final ConcurrentMap<Integer, ConvergenceBalance> balanceMap;

    private ConvergenceBalanceManager( DefaultServerSetup setup ) throws BGException {
        this.setup = setup;
        this.balanceMap = new ConcurrentHashMap<Integer, ConvergenceBalance>();

        // The defaults are 900 seconds for last-access eviction and 1800 seconds for creation-age
        // eviction.
        long cleanDelay = setup.getLong( "balance.convergence.cleanDelay", 900 );
        long updateDelay = setup.getLong( "balance.convergence.updateDelay", 1800 );

        EventProcessor ep = EventProcessor.getInstance();
        // Listeners are registered as soon as the instance exists, so events may arrive before any
        // balance has been requested.
        ep.addListener( this, ContractBalanceChangedEvent.class );
        ep.addListener( this, SystemLimitChangedEvent.class );
        ep.addListener( this, ContractModifiedEvent.class );

        ScheduledExecutorService balanceService = Executors.newScheduledThreadPool( 1,
                new WorkerThreadFactory( "convergenceBalance", null, null ) );

        // Both tasks share one thread, so they never run at the same time. They first run after 60
        // and 84 seconds, then each waits 48 seconds after its previous run finishes.
        balanceService.scheduleWithFixedDelay( new Cleaner( this.balanceMap.values(), cleanDelay ), 60, 48, TimeUnit.SECONDS );
        balanceService.scheduleWithFixedDelay( new Updater( this.balanceMap.values(), updateDelay ), 84, 48, TimeUnit.SECONDS );
    }

    //Если данный договор является подконтрактом, возвращем сущность родительского договора.
    public ConvergenceBalance getBalance( ConnectionSet connectionSet, Integer contractId, long now_ )
        throws BGException
    {
        // A sub-contract's own entry is loaded first only to learn its parent id, and then the
        // parent's entry is returned.
        ConvergenceBalance balance = getBalance0( connectionSet, contractId, now_ );
        if ( balance.superContractId > 0 )
            return getBalance0( connectionSet, balance.superContractId, now_ );
        return balance;
    }

    private ConvergenceBalance getBalance0( ConnectionSet connectionSet, Integer contractId, long now_ )
        throws BGException
    {
        ConvergenceBalance balance = balanceMap.get( contractId );
        if ( balance == null )
            return newBalance( connectionSet, contractId, now_ );
        return balance;
    }

    public void updateBalance( ConnectionSet connectionSet, int contractId, long now_ ) throws BGException {
        // Only drops the cached entry, so the next access reloads it from the database.
        balanceMap.remove( contractId );
    }

    private ConvergenceBalance newBalance( ConnectionSet connectionSet, Integer contractId, long now_ )
        throws BGException
    {
        Connection con = connectionSet.getConnection();

        ContractManager contractManager = new ContractManager( con );
        Contract contract = contractManager.getContractById( contractId );
        contractManager.recycle();

        // An unknown contract gets a balance with incoming saldo -100000 and every other component
        // zero. This balance is not stored in balanceMap, so each lookup for that id queries the
        // database again.
        if ( contract == null ) {
            logger.error( "Contract not found with id: " + contractId + "! Return -100000 balance cache." );

            ContractBalance nullBalance = new ContractBalance();
            nullBalance.setIncomingSaldo( new BigDecimal( "-100000" ) );
            nullBalance.setAccounts( BigDecimal.ZERO );
            nullBalance.setPayments( BigDecimal.ZERO );
            nullBalance.setCharges( BigDecimal.ZERO );
            nullBalance.setReserve( BigDecimal.ZERO );

            Calendar now = new GregorianCalendar();
            return new ConvergenceBalance( contractId, -1, BigDecimal.ZERO, nullBalance, now );
        }

        BalanceDao balanceDao = new BalanceDao( con );

        Calendar now = new GregorianCalendar();
        // Calendar.MONTH counts from zero, so the +1 turns March (2) into 3.
        ContractBalance contractBalance = balanceDao.getContractBalance( contractId, now.get( Calendar.YEAR ), now.get( Calendar.MONTH ) + 1 );
        // The calendar is reset to the time after the query.
        now.setTimeInMillis( System.currentTimeMillis() );

        balanceDao.recycle();

        ConvergenceBalance newBalance = new ConvergenceBalance( contract, contractBalance, now );
        // If another thread cached this contract meanwhile, its instance wins and the one built
        // here is dropped, so every caller shares one object per contract.
        ConvergenceBalance balance = balanceMap.putIfAbsent( contractId, newBalance );
        if ( balance == null )
            balance = newBalance;
        return balance;
    }

    private void changePayment( ConnectionSet connectionSet, Integer contractId, BigDecimal summa, long now )
        throws BGException
    {
        // Recurses up the parent chain, loading any uncached ancestor so it can take the same
        // amount.
        ConvergenceBalance balance = getBalance0( connectionSet, contractId, now );
        balance.addPayment( summa, now );

        if( balance.superContractId > 0 )
            changePayment( connectionSet, balance.superContractId, summa, now );
    }

    public void changeAccount( ConnectionSet connectionSet, Integer contractId, BigDecimal summa, long now )
        throws BGException
    {
        ConvergenceBalance balance = getBalance0( connectionSet, contractId, now );
        balance.addAccount( summa, now );

        if( balance.superContractId > 0 )
            changeAccount( connectionSet, balance.superContractId, summa, now );
    }

    /**
     * Because this is an absolute set, the parent entry is not adjusted by an amount; it is
     * removed and reloads on its next access.
     */
    public void setAccount( ConnectionSet connectionSet, Integer contractId, BigDecimal summa, long now )
        throws BGException
    {
        ConvergenceBalance balance = getBalance0( connectionSet, contractId, now );
        balance.setAccount( summa, now );

        if( balance.superContractId > 0 ) //Сбрасываем закэшированный баланс родительского договора
            balanceMap.remove( balance.superContractId );
    }

    private void tryGenerateConvergenceBalanceEvent( ConvergenceBalance balance )
        throws BGException
    {
        // Events for a sub-contract are raised on the parent's entry, and only if the parent is
        // cached; otherwise nothing is raised.
        if ( balance.superContractId > 0 ) {
            ConvergenceBalance superBalance = balanceMap.get( balance.superContractId );
            if ( superBalance != null )
                superBalance.tryGenerateConvergenceBalanceEvent();
        }
        else
            balance.tryGenerateConvergenceBalanceEvent();
    }

    private void generateConvergenceBalanceEvent( ConvergenceBalance balance )
        throws BGException
    {
        if ( balance.superContractId > 0 ) {
            ConvergenceBalance superBalance = balanceMap.get( balance.superContractId );
            if ( superBalance != null )
                superBalance.generateConvergenceBalanceEvent();
        }
        else
            balance.generateConvergenceBalanceEvent();
    }

    @Override
    public void notify( Event e, EventListenerContext ctx ) throws BGException {
        // Looks only in the cache; an uncached contract is loaded here only when event generation
        // is enabled.
        ConvergenceBalance balance = balanceMap.get( e.getContractId() );

        if ( balance == null ) {
            if ( generateConvergenceBalanceEvents ) {
                balance = newBalance( ctx.getConnectionSet(), e.getContractId(), e.getTimestamp() );
                tryGenerateConvergenceBalanceEvent( balance );
            }
            return;
        }

        // An entry created at or after the event already contains the event's effect, so applying
        // it again would count it twice.
        if ( balance.created >= e.getTimestamp() ) {
            if ( generateConvergenceBalanceEvents )
                tryGenerateConvergenceBalanceEvent( balance );
            return;
        }

        long now = e.getTimestamp();

        if ( e instanceof ContractBalanceChangedEvent ) {
            ContractBalanceChangedEvent ev = (ContractBalanceChangedEvent) e;

            switch ( ev.getType() ) {
                case ContractBalanceChangedEvent.TYPE_ACCOUNT_CHANGE: {
                    balance.addAccount( ev.getSumma(), now );

                    if ( balance.superContractId > 0 )
                        changeAccount( ctx.getConnectionSet(), balance.superContractId, ev.getSumma(), now );
                } break;

                case ContractBalanceChangedEvent.TYPE_ACCOUNT_SET: {
                    // устанавливаемое, а не текущее, сальдо на начало месяца
                    if ( balance.year == ev.getYear() && balance.month == ev.getMonth() ) {
                        balance.setAccount( ev.getSumma(), ev.getTimestamp() );

                        if ( balance.superContractId > 0 )
                            balanceMap.remove( balance.superContractId );

                        if ( generateConvergenceBalanceEvents )
                            generateConvergenceBalanceEvent( balance );

                    } else {
                        // Removes only if the map still holds this same instance, so an entry
                        // another thread has just reloaded is kept.
                        balanceMap.remove( balance.contractId, balance );
                        if ( balance.superContractId > 0 )
                            balanceMap.remove( balance.superContractId );

                        if ( generateConvergenceBalanceEvents ) {
                            balance = newBalance( ctx.getConnectionSet(), e.getContractId(), e.getTimestamp() );
                            generateConvergenceBalanceEvent( balance );
                        }
                    }
                } return;

                // Like the account change, this goes recursively up the parent chain through
                // changePayment.
                case ContractBalanceChangedEvent.TYPE_PAYMENT_CHANGE: {
                    BigDecimal summa = ev.getSumma();
                    balance.addPayment( summa, now );

                    if ( balance.superContractId > 0 )
                        changePayment( ctx.getConnectionSet(), balance.superContractId, summa, now );

                } break;

                // Reserve changes reach only the direct parent, loading it if it is not cached,
                // and go no further up the chain.
                case ContractBalanceChangedEvent.RESERVE_CHANGE: {
                    BigDecimal summa = ev.getSumma();
                    balance.addReserve( summa, now );

                    if ( balance.superContractId > 0 ) {
                        ConvergenceBalance balanceSup = getBalance0(ctx.getConnectionSet(), balance.superContractId, now);
                        balanceSup.addReserve( summa, now );
                    }
                } break;
                case ContractBalanceChangedEvent.RESERVE_CLOSE: {
                    BigDecimal summa = ev.getSumma();
                    balance.subtractReserve( summa, now );

                    if (balance.superContractId > 0) {
                        ConvergenceBalance balanceSup = getBalance0(ctx.getConnectionSet(), balance.superContractId, now);
                        balanceSup.subtractReserve(summa, now);
                    }
                } break;
            }
        }
        else if ( e instanceof SystemLimitChangedEvent )
            balance.setLimit( ((SystemLimitChangedEvent) e).getNewLimit() );
        else if ( e instanceof ContractModifiedEvent ) {
            // A modified contract is always reloaded and its event tried, whatever the generation
            // flag says, before returning.
            balanceMap.remove( balance.contractId, balance );

            balance = newBalance( ctx.getConnectionSet(), e.getContractId(), e.getTimestamp() );
            tryGenerateConvergenceBalanceEvent( balance );
            return;
        }

        // Also reached for event types that match no case, leaving the entry unchanged.
        if ( generateConvergenceBalanceEvents )
            tryGenerateConvergenceBalanceEvent( balance );
    }
}
