/*
 * Decides whether a login under a given user name is currently blocked, from the failure counter
 * and last-attempt time kept per contract in the contract_logon_last table. After each attempt the
 * caller runs updateLogonLock, which reads that row and keeps an in-memory entry keyed by user
 * name only while a lock is in force. checkLogonLock(String) then looks only at this map, so a
 * name with no entry is never reported blocked. All limits come from the server setup once, in the
 * constructor, and the private overloads turn an entry into a lock end time compared against the
 * current clock.
 */
package seltevo.billing.server.contract.logon;

import seltevo.billing.server.Server;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;

/**
 * Класс проверки блокировки входа в ЛК
 */
public class ContractLogonLockCache
{
	/** Максимальное количество неудачных попыток входа */
	private int logonCounterMax;
	/** Период блокировки после исчерпания попыток входа */
	private int logonTimeoutLock;
	/** Период блокировки между попытками входа */
	private int logonTimeoutPeriod;

	/** Размер кеша */
	private int contractLogonLockCacheSize;
	/** Время хранения в секундах */
	private int contractLogonLockCacheExpired;

	/**
	 * Cached lock state for one user name; compareTo orders entries by expireTime, so sorting puts
	 * the entry that expires soonest first, which the size trimming in updateLogonLock relies on.
	 */
	class CacheItem implements Comparable<CacheItem>
	{
		/** Время окончания кеширования */
		public long expireTime = 0;
		/** Счетчик сбоев входа */
		public int count = 0;
		/** Время последней попытки входа */
		public long lastLogonTime = 0;
		/** Имя абонента */
		public String userName = null;

		@Override
		public int compareTo(CacheItem o)
		{
			return (int)(expireTime - o.expireTime);
		}
    }

	/**
	 * Kept after construction because getContractLogonLast takes its pooled database connections
	 * from it.
	 */
	private Setup setup = null;
	/**
	 * Тип интервалов  между попытками
	 * + - сумма периода и счетчика
	 * ^ - степенной
	 * иначе - произведение периода и счетчика
	 */
	private String logonTimeoutAction = null;

	/** Кеш блокировок входа */
	private Map<String, CacheItem> cacheMap = new HashMap<String, CacheItem>();

	/**
	 * Defaults: no failure limit before the long lock, a 21600 s long lock, a 0 s base period, 100
	 * entries, a 600 s entry lifetime and the "+" mode. With a period of 0 and "+", each failure
	 * adds one second, so a count of 3 blocks for 3 s after the last attempt.
	 */
	public ContractLogonLockCache()
	{
		setup = Server.getSetupData();
		logonCounterMax = setup.getInt("logon.counter.max", Integer.MAX_VALUE);
		logonTimeoutLock = setup.getInt("logon.timeout.lock", 21600);
		logonTimeoutPeriod = setup.getInt("logon.timeout.period", 0);
		contractLogonLockCacheSize = setup.getInt("logon.lock.cache.size", 100);
		contractLogonLockCacheExpired = setup.getInt("logon.lock.cache.expired", 600);
		logonTimeoutAction  = setup.get("logon.timeout.action", "+");
	}

	/**
	 * Проверка блокировки входа
	 * @return null - вход разрешен дата - разрешен не ранее даты
	 */
	public Date checkLogonLock(String userName)
	{
    	// A null name, or a name with no entry, means no block, since only the map is consulted
    	// here and not the database.
    	Date date = null;
    	if( userName != null )
    	{
        	// определение блокировки
        	CacheItem cacheItem = cacheMap.get(userName);
        	if( cacheItem != null )
        	{
        		date = checkLogonLock(cacheItem);
        		// отменяем кеширование
        		if( date == null ){
        			cacheMap.remove(userName);
        		}
        	}
    	}
    	return date;
	}

	/**
	 * Обновление записи о блокировки входа
	 */
    public void updateLogonLock(int contractId, String userName)
    {
		// Null when contractId is not positive, when no row exists or when the query fails; each
		// of these clears the user's entry.
		ContractLogonLast contractLogonLast = getContractLogonLast(contractId);

		if( contractLogonLast == null ){
			cacheMap.remove(userName);
		} else if( userName != null ){
        	CacheItem cacheItem = cacheMap.get(userName);
        	if( cacheItem == null ){
        		cacheItem = new CacheItem();
        	}
        	// Lifetime counts from this update; with the default 600 it is the current time plus
        	// 600000 ms.
        	cacheItem.expireTime = System.currentTimeMillis() + contractLogonLockCacheExpired * 1000;
        	cacheItem.count = contractLogonLast.getCounter();
        	cacheItem.lastLogonTime = contractLogonLast.getDateTime().getTime();
        	cacheItem.userName = userName;
			// Only a nonzero counter whose lock still lies in the future is cached; otherwise the
			// entry is removed and checkLogonLock(String) allows the login.
			if( contractLogonLast.getCounter() != 0 && checkLogonLock(cacheItem) != null ){
		    	if( cacheMap.size() > contractLogonLockCacheSize ){
					// оставляем максимум contractLogonLockCacheSize элементов в кеше
					List<CacheItem> list = new ArrayList<CacheItem>(cacheMap.values());
					// Ascending by expireTime, so list.get(0) is the entry nearest to expiry.
					Collections.sort(list);
					while( cacheMap.size() > contractLogonLockCacheSize ){
						cacheMap.remove(list.get(0).userName);
					}
				}
				cacheMap.put(userName, cacheItem);
			} else {
				cacheMap.remove(userName);
			}
    	}
    }

    /**
     * Проверка блокировки входа
     * @return время окончания блокировки или null
     */
    private Date checkLogonLock(CacheItem cacheItem)
    {
    	Date date = null;

		long now = System.currentTimeMillis();

		// Below logonCounterMax the wait grows with the count by the configured mode; at or above
		// it the fixed logonTimeoutLock applies. With period 5 and count 3, "+" gives the last
		// attempt plus 8 s, the product mode gives plus 15 s, and "^" adds 5000 raised to the
		// power 3, in ms.
		if( cacheItem.count < logonCounterMax ){
			if( logonTimeoutAction .equals("+") ){
				date = checkLogonLock(
					cacheItem.lastLogonTime + (logonTimeoutPeriod + cacheItem.count) * 1000L,
					now
				);
			} else if( logonTimeoutAction .equals("^") ){
				date = checkLogonLock(
					(long)(cacheItem.lastLogonTime + Math.pow(logonTimeoutPeriod * 1000L, cacheItem.count)),
					now
				);
			} else {
				date = checkLogonLock(
					cacheItem.lastLogonTime + (logonTimeoutPeriod * cacheItem.count) * 1000L,
					now
				);
			}
		} else {
			// With the default 21600 the block lasts six hours from the last attempt.
			date = checkLogonLock(
				cacheItem.lastLogonTime + logonTimeoutLock * 1000L,
				now
			);
		}
		// проверяем на не истек ли срок проверки
		if( date != null && checkLogonLock( cacheItem.expireTime, now) == null ){
			date = null;
		}

		return date;
    }

    /**
     * Проверка блокировки входа
     * @return время окончания блокировки или null
     */
    private Date checkLogonLock(long time, long now)
    {
    	Date date = null;

    	// Strictly later than now; a lock ending exactly now counts as over.
    	if( time > now ){
			date = new Date(time);
    	}
		return date;
    }

    /**
     * Получение
     * @param contractId cid
     * @return bean
     */
    private ContractLogonLast getContractLogonLast(int contractId)
    {
    	ContractLogonLast contractLogonLast = null;

		// A non-positive id skips the database and yields null.
		if( contractId > 0 ){
			Connection con = setup.getDBConnectionFromPool();
			ResultSet resultSet = null;
			PreparedStatement ps = null;
			try{
				String query = null;
				query = "SELECT * FROM contract_logon_last WHERE cid=?";
				ps = con.prepareStatement(query);
				ps.setInt(1, contractId);
				resultSet = ps.executeQuery();
				// If several rows match, the last one read is kept; the contract id comes from the
				// argument, not from the row.
				while( resultSet.next() ){
					contractLogonLast = new ContractLogonLast();
					contractLogonLast.setContractId(contractId);
					contractLogonLast.setDateTime(resultSet.getTimestamp("dt"));
					contractLogonLast.setCounter(resultSet.getInt("n"));
					contractLogonLast.setRemoteIP(resultSet.getString("ip"));
				}
			}catch(Exception ex){
				ex.printStackTrace();
			}finally{
				try{
					if( resultSet != null ) resultSet.close();
				}catch(Exception ex){
					ex.printStackTrace();
				}
				try{
					if( ps != null ) ps.close();
				}catch(Exception ex){
					ex.printStackTrace();
				}
				// The connection goes back to the pool in finally, even after a failed query.
				ServerUtils.closeConnection(con);
			}
		}
		return contractLogonLast;
    }
}
