/*
 * Holds the in-memory runtime state of one contract: a link to its super contract, the ids of
 * dependent sub-contracts, mode, status and groups, plus status, tariff option, product period and
 * module data that are loaded on demand. Locking this object also locks the super contract, which
 * in turn locks its own parent. The chain is taken from child to root and released from root back
 * to child. Period data is loaded for the month containing the requested time, then served without
 * locking for any later time. Database reads use the thread context's connection when there is
 * one, otherwise a pooled connection.
 */
package ru.seltevo.bgbilling.kernel.contract.runtime;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.contract.bean.ContractModuleManager;
import seltevo.billing.server.contract.bean.ContractStatus;
import seltevo.billing.server.contract.bean.ContractStatusManager;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.base.server.DefaultContext;
import ru.seltevo.bgbilling.kernel.contract.status.server.ContractStatusList2;
import ru.seltevo.bgbilling.kernel.tariff.option.server.bean.ContractTariffOptionDao;
import ru.seltevo.bgbilling.kernel.tariff.option.server.bean.ContractTariffOptionList;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;
import ru.seltevo.common.util.CheckReentrantLock;
import ru.seltevo.common.worker.ThreadContext;
import ru.seltevo.oss.systems.inventory.product.server.ProductPeriodRuntimeList;
import ru.seltevo.oss.systems.inventory.product.server.bean.ProductPeriodDao;

public class ContractRuntime
    extends CheckReentrantLock
{
    public final int contractId;

    /**
     * Zero means there is no super contract; setSuperContract keeps this in step with
     * superContract.
     */
    private volatile int superContractId = 0;
    private volatile ContractRuntime superContract;
    private volatile int[] dependSubContractIds;
    
    volatile int contractMode;
    volatile int contractStatus;

    volatile long contractGroups;

    /**
     * Start of the month whose data is loaded. It is Long.MAX_VALUE until the first load, so the
     * first request for any time falls through to load.
     */
    private volatile long periodDataStart = Long.MAX_VALUE;
    volatile ContractStatusList2 contractStatuses;
    volatile ContractTariffOptionList tariffOptions;
    volatile ProductPeriodRuntimeList productPeriodItemList;
    /**
     * Null until getModuleIds first fills it.
     */
    volatile Set<Integer> moduleIds;

    protected ContractRuntime( int contractId)
    {
    	this.contractId = contractId;
    }
    
    /**
     * Блокировка только этого договора, без суперконтракта.
     */
    final void internalLock()
    {
    	// Calls the inherited lock directly, bypassing the overridden lock that would also lock
    	// the super contract.
    	super.lock();
    }
    /**
     * Разблокировка только этого договора, без суперконтракта.
     */
    final void internalUnlock()
    {
    	super.unlock();
    }
    
    /**
     * Плановая блокировка.
     * Блокируем контракт и его суперконтракт. 
     */
    @Override
    public final void lock()
    {
    	// Own lock is taken before the parent's, so every thread locks a chain in the same
    	// child-to-parent order.
    	super.lock();
    	
		// Read once into a local so that a concurrent setSuperContract cannot make the null check
		// and the call see different contracts.
		final ContractRuntime superContract = this.superContract;
		if( superContract != null )
		{
	    	try {
				superContract.lock();
	    	}
	    	catch( RuntimeException ex )
	    	{
	    		// If locking the parent fails, own lock is released before rethrowing, so no
	    		// half-held chain remains.
	    		super.unlock();
				throw ex;
	    	}
		}
    }
    /**
     * Плановая блокировка.
     * Блокируем контракт и его суперконтракт. 
     */
    @Override
    public final boolean tryLock()
    {
    	if( super.tryLock(  ) )
    	{
    		final ContractRuntime superContract = this.superContract;
    		// If the parent is busy, own lock is given back and false is returned; the call never
    		// blocks.
    		if( superContract==null || superContract.tryLock(  ) )
    			return true;
    		super.unlock();
    	}
    	return false;
    }
    /**
     * Плановая блокировка.
     * Блокируем контракт и его суперконтракт. 
     */
    @Override
    public final boolean tryLock(long timeout, TimeUnit unit) throws InterruptedException
    {
    	if( super.tryLock(  timeout, unit ) )
    	{
    		final ContractRuntime superContract = this.superContract;
    		if( superContract==null )
    			return true;
        	try {
        		// Waits up to the full timeout again for the parent, so the whole call can wait up
        		// to twice the timeout.
        		if( superContract.tryLock( timeout, unit ) )
        			return true;
	       		super.unlock();
        	}
        	catch( InterruptedException ex )
        	{
        		super.unlock();
        		throw ex;
        	}
    	}
    	return false;
    }
    /**
     * Плановая блокировка.
     * Блокируем контракт и его суперконтракт. 
     */
    @Override
    public final void tryLockEx(long timeout, TimeUnit unit) throws InterruptedException
    {
    	super.tryLockEx(  timeout, unit );
    	
    	final ContractRuntime superContract = this.superContract;
    	if( superContract==null )
    		return;
    	
    	try {
    		// An interruption or runtime failure from the parent releases own lock before it is
    		// rethrown.
    		superContract.tryLockEx( timeout, unit );
    	}
    	catch( InterruptedException ex )
    	{
    		super.unlock();
    		throw ex;
    	}
    	catch( RuntimeException ex )
    	{
    		super.unlock();
    		throw ex;
    	}
    }
    /**
     * Плановая разблокировка.
     * Разблокируем контракт и его суперконтракт. 
     */
    @Override
    public final void unlock()
    {
    	final ContractRuntime superContract = this.superContract;
    	if( superContract!=null )
    		superContract.unlock();
    	
    	super.unlock();
    }
    
    /**
     * Takes only this contract's own lock while swapping the reference. A null c clears the link.
     */
    public void setSuperContract(ContractRuntime c)
    {
    	super.lock();
    	try {
    		superContractId = c != null ? c.contractId : 0;
    		superContract = c;
    	}
    	finally {
    		super.unlock(  );
    	}
    }

    void setDependSubContractIds( String contractIdString )
    {
        // A null or empty string clears the ids, as does a string that yields no ids.
        if( !Utils.notEmptyString( contractIdString ) )
        {
            dependSubContractIds = null;
            return;
        }

        List<Integer> contractIds = Utils.toIntegerList( contractIdString );
        
        if( contractIds.size() > 0 )
        {
            int s = contractIds.size();
            // Example: a string yielding ids 5 and 7 gives the array {5, 7}, in the same order.
            this.dependSubContractIds = new int[s];
            for( int i = 0; i < s; i++ )
            {
                this.dependSubContractIds[i] = contractIds.get( i );
            }
        }
        else
        {
            this.dependSubContractIds = null;
        }
    }

    
    /**
     * Получение идентификатора договора родителя
     */
    public int getSuperContractId()
    {
        return superContractId;
    }

    /**
     * Получение набора групп, в которые входит договор.
     */
    public long getContractGroups()
    {
        return contractGroups;
    }

    /**
     * Получение идентификаторов зависимых субдоговоров.
     */
    public int[] getDependSubContractIds()
    {
    	return dependSubContractIds;
    }

    
    /**
     * Получение в реальном времени списка тарифных опций
     */
    public ContractTariffOptionList getTariffOptions(Date date)
        throws BGException
    {
    	return getTariffOptions( date.getTime() );
    }
    public ContractTariffOptionList getTariffOptions(long time)
        throws BGException
    {
    	// Lock-free fast path: data loaded for a month start is reused for any time at or after
    	// it. Example: after a load for 15 March the start is 1 March 00:00, so a request for 20
    	// March returns at once, while 28 February reloads from 1 February.
    	if( time>=this.periodDataStart )
    		return tariffOptions;

    	// Takes only this contract's lock, not the parent's. load replaces all three lists under
    	// it.
    	super.lock();
        try
        {
            load( time );
            return tariffOptions;
        }
        finally
        {
            super.unlock();
        }
    }

    /**
     * Получение в реальном времени списка статусов договора
     */
    public ContractStatusList2 getContractStatuses(Date date)
        throws BGException
    {
    	return getContractStatuses( date.getTime() );
    }
    private ContractStatusList2 getContractStatuses(long time)
        throws BGException
    {
    	if( time>=this.periodDataStart )
    		return contractStatuses;
    	
    	super.lock();
        try
        {
            load( time );
            return contractStatuses;
        }
        finally
        {
            super.unlock();
        }
    }

    /**
     * Получение в реальном времени списка продуктовых услуг для договора
     */
    public ProductPeriodRuntimeList getProductPeriods(Date date)
        throws BGException
    {
    	return getProductPeriods( date.getTime() );
    }
    public ProductPeriodRuntimeList getProductPeriods(long time)
        throws BGException
    {
    	if( time>=this.periodDataStart )
    		return productPeriodItemList;
    	
    	super.lock();
        try
        {
            load( time );
            return productPeriodItemList;
        }
        finally
        {
            super.unlock();
        }
    }
    
    /**
     * Static, so equal module sets from different contracts can point to one stored instance;
     * lookups use set equality.
     */
    private static ConcurrentMap<Set<Integer>,Set<Integer>> MODULEIDS_CACHE = new ConcurrentHashMap<>(64);

    public Set<Integer> getModuleIds()
        throws BGException
    {
    	// A non-null field means the set was already loaded, so it is returned without locking.
    	final Set<Integer> moduleIds = this.moduleIds;
    	if( moduleIds != null )
    		return moduleIds;
    	
    	super.lock();
        try
        {
            final DefaultContext context = (DefaultContext)ThreadContext.get();
            final Connection con;
            
            // Uses the thread context's connection when one exists; otherwise borrows one from the
            // pool, which the finally block closes.
            if( context != null )
               	con = context.getConnection();
            else
               	con = Setup.getSetup().getDBConnectionFromPool();
            
            try
            {
                Set<Integer> newModuleIds = new ContractModuleManager( con ).getContractModuleSet( contractId );
                // одинаковые наборы модулей разделяют один экземпляр множества
                Set<Integer> cacheModuleIds = MODULEIDS_CACHE.get( newModuleIds );
                if( cacheModuleIds==null )
                {
                	// Once the cache holds 128 or more sets, a new set is kept on this contract
                	// unshared instead of growing the cache.
                	if( MODULEIDS_CACHE.size() < 128 )
                	{
                		// putIfAbsent settles a race with another contract inserting an equal set:
                		// the instance already stored wins and is used.
                		cacheModuleIds = MODULEIDS_CACHE.putIfAbsent( newModuleIds, newModuleIds );
                		if( cacheModuleIds!=null )
                			newModuleIds = cacheModuleIds;
                		this.moduleIds = newModuleIds;
                	}
                	else
                		this.moduleIds = newModuleIds;
                }
                else
                	this.moduleIds = cacheModuleIds;

                return newModuleIds;
            }
            finally
            {
                if( context == null )
                {
                    // Only a pooled connection is closed; a context connection stays open for its
                    // owner.
                    ServerUtils.closeConnection( con );
                }
            }
        }
        finally
        {
            super.unlock();
        }
    }

    private void load(long time)
        throws BGException
    {
    	//treadContext для транзакции.
        DefaultContext context = (DefaultContext) ThreadContext.get();
        
        Connection con;

        if(context != null) con = context.getConnection();
        else con = Setup.getSetup().getDBConnectionFromPool();
        
        try
        {
            ContractStatusManager contractStatusManager = new ContractStatusManager(con);
            ContractTariffOptionDao contractTariffOptionDao = new ContractTariffOptionDao(con);
            ProductPeriodDao productPeriodDao = new ProductPeriodDao(con, 0);

            
            final Calendar calendar = new GregorianCalendar();
            calendar.setTimeInMillis(time);

            // Truncates to midnight and then to day 1, e.g. 15 March 10:30 becomes 1 March 00:00,
            // the date from which all three lists are loaded.
            TimeUtils.clear_HOUR_MIN_MIL_SEC(calendar);

            // первое число текущего месяца обрабатываемого периода
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            final Date initialDate = calendar.getTime();

            load( 
            	contractStatusManager,
            	contractTariffOptionDao,
            	productPeriodDao, 
            	initialDate,
            	calendar);

            // The DAOs are recycled only after the load succeeds.
            contractStatusManager.recycle();
            contractTariffOptionDao.recycle();
            productPeriodDao.recycle();
        }
        finally
        {
            if(context == null) ServerUtils.closeConnection(con);
        }
    }

	/**
	 * Loads statuses, tariff options and product periods starting from initialDate. It takes the
	 * DAOs and calendar as arguments, so callers can share them across calls.
	 */
	void load(
    	final ContractStatusManager contractStatusManager,
    	final ContractTariffOptionDao contractTariffOptionDao,
    	final ProductPeriodDao productPeriodDao,
		final Date initialDate,
		final Calendar calendar )
		throws BGException
    {
        try
        {
            List<ContractStatus> statusList = contractStatusManager.getStatusList(contractId, initialDate);
            contractStatuses = new ContractStatusList2(statusList, calendar);

        	//активные сейчас тарифные планы и тарифные опции
            tariffOptions = contractTariffOptionDao.getContractRealtimeTariffOptionList(contractId, initialDate);
        	productPeriodItemList = ProductPeriodRuntimeList.newInstance(
            productPeriodDao.list(-1, contractId, 0, true, null, initialDate, true)
        	);
        	// Written last: because the fields are volatile, a reader whose fast-path check sees
        	// this value also sees the three new lists. If a query throws first, the start stays
        	// unchanged and the next call loads again.
        	periodDataStart = initialDate.getTime();
        }
        catch(SQLException ex)
        {
            // SQL failures reach callers as BGException.
            throw new BGException(ex);
        }
    }
    
    /**
     * Возвращает режим баланса договора.
     */
    public int getBalanceMode() 
    {
        return contractMode;
    }

    /**
     * Возвращает статус договора.
     */
    public int getStatus() 
    {
        return contractStatus;
    }
    
    @Override
    public String toString() {
    	// identityHashCode distinguishes separate runtime objects that share a contract id.
    	return new StringBuilder( "ContractRuntime[").append( contractId ).append(  ']'  )
    		.append( '@' ).append( System.identityHashCode( this ) )
    		.toString();
    }
}
