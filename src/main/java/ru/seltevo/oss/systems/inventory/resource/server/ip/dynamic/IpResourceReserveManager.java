/*
 * Keeps a local queue of IP addresses pre-reserved from a set of pool categories so callers can
 * get one without going to the database each time. reserve() takes from the queue and starts a
 * background refill when it runs low, or refills under the lock with a larger batch when it is
 * empty. Each refill syncs a per-module table: it drops stale rows, records handed-out or expired
 * reserves, loads rows into IpResourceRuntime.staticReserved, asks IpResourceRuntimeManager for
 * new reserves, then inserts and enqueues them. Afterwards it checks pool fullness for an alarm
 * and plans the next refill nine minutes later.
 */
package ru.seltevo.oss.systems.inventory.resource.server.ip.dynamic;

import seltevo.billing.server.admin.errorlog.AlarmSender;
import seltevo.billing.server.admin.errorlog.bean.AlarmErrorMessage;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.server.util.DefaultServerSetup;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.inet.IpAddress;
import ru.seltevo.common.jmx.AnnotatedMBean;
import ru.seltevo.common.jmx.MBeanAttribute;
import ru.seltevo.common.worker.WorkerThreadFactory;
import ru.seltevo.oss.systems.inventory.resource.common.bean.IpResourceReserve;

/**
 * Управление резервированием адресов пулов для динамической выдачи (выдачей из БД).
 */
public class IpResourceReserveManager implements Runnable {

	private static final Logger logger = Logger.getLogger(IpResourceReserveManager.class);

	private DefaultServerSetup setup;
	/**
	 * Guards the task field and serializes this instance's refills, both the forced ones from
	 * callers and the planned run().
	 */
	private ReentrantLock lock = new ReentrantLock();
	/** Имена, в которых используется пул; выводятся в MBean и в сообщении о заполнении пула. */
	public Set<String> names = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>()); 
	private final int minFetchSize = 20;
	private final int maxFetchSize = 100;
	/**
	 * Batch size, moved in steps of 10 between minFetchSize and maxFetchSize: forced refills raise
	 * it, planned refills with a surplus lower it.
	 */
	private volatile int fetchSize;
	/**
	 * Queue length below which a successful take schedules an immediate background refill; always
	 * kept at fetchSize / 5, e.g. 50 gives 10.
	 */
	private volatile int needFetchSize;
	/**
	 * Lifetime in minutes of each new reserve, also used to size the reserved queue.
	 */
	private final int timeout = 10;

	/** Пулы, по которым происходит выборка адреса */
	private final LinkedHashSet<Integer> ipResourceCategoryIds;

	/** Менеджер выдачи адресов. */
	private final IpResourceRuntimeManager manager;

	/** Название таблицы резервов адресов */
	private final String tableName;
	/**
	 * Pending or running run(); replaced only while holding lock.
	 */
	private volatile ScheduledFuture<?> task = null;
	/**
	 * A single thread, so planned run() calls never overlap each other.
	 */
	private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1,
			new WorkerThreadFactory("ip-dyn-reserve", null, null));
	/**
	 * Capacity is maxFetchSize * timeout = 100 * 10 = 1000 reserves.
	 */
	private final ArrayBlockingQueue<IpResourceReserve> reserved;
	/**
	 * Reserves that were handed out or found expired, waiting for the next batch to update or
	 * delete their table rows.
	 */
	private final ConcurrentLinkedQueue<IpResourceReserve> free = new ConcurrentLinkedQueue<>();
	private volatile double alarmFreePercent = 10;
	private volatile int alarmFreeCount = 300;

	IpResourceReserveManager(final DefaultServerSetup setup, int mid, LinkedHashSet<Integer> categories,
			IpResourceRuntimeManager manager) {
		super();
		this.setup = setup;
		// One table per module id, e.g. mid 3 gives inv_ip_resource_dyn_reserve_3.
		this.tableName = new StringBuilder().append("inv_ip_resource_dyn_reserve_").append(mid).toString();
		this.ipResourceCategoryIds = categories;
		this.manager = manager;

		this.fetchSize = 50;
		this.needFetchSize = fetchSize / 5;
		this.reserved = new ArrayBlockingQueue<IpResourceReserve>(maxFetchSize * timeout);

		// The MBean name joins the category ids with "-".
		AnnotatedMBean.register(this, new StringBuilder().append("name=").append(Utils.toString(categories, "-")).toString());
	}

	/**
	 * Получение адреса из резерва. Выданный адрес отмечается временем выдачи.
	 */
	public IpResourceReserve reserve() {
		IpResourceReserve result = reserveImpl();
		if (result != null) {
			// The issue time goes with the reserve into free, so the next batch overwrites the
			// row's timeout with it and the row is dropped about a minute later.
			result.setReserveTime(System.currentTimeMillis());
			free.add(result);
		}
		return result;
	}

	private IpResourceReserve reserveImpl() {
		// One timestamp for every expiry check in this call, so all attempts judge expiry the same
		// way.
		final long millis = System.currentTimeMillis();
		{
			IpResourceReserve reserve = reserveImpl0(millis);
			if (reserve != null) {
				return reserve;
			}

		}
		// Retried under the lock because another thread may have refilled the queue while this one
		// waited.
		lock.lock();
		try {
			{
				IpResourceReserve reserve = reserveImpl0(millis);
				if (reserve != null) {
					return reserve;
				}

			}
			reserveBatch(true);
			IpResourceReserve reserve = reserved.poll();
			// Expired reserves taken here are discarded without going to free; their rows leave
			// the table through the timeout cleanup DELETE.
			while (reserve != null && reserve.getTimeout() < millis) {
				reserve = reserved.poll();
			}
			if (reserve != null) {
				return reserve;
			}

		} catch (BGException ex) {
			logger.error(ex.getMessage(), ex);

		} finally {
			lock.unlock();

		}
		{
			// Reached when the forced refill threw and was logged, or left nothing valid; returns
			// null if the queue is still empty.
			IpResourceReserve reserve = reserved.poll();
			while (reserve != null && reserve.getTimeout() < millis) {
				reserve = reserved.poll();
			}
			if (reserve != null) {
				return reserve;
			}
		}

		return null;
	}

	/**
	 * Берем из своей очереди зарезервированный адрес, просроченные переносим в free.
	 * Если в очереди осталось мало адресов, запускаем добор в фоне.
	 */
	private IpResourceReserve reserveImpl0(long millis) {
		// Expired heads go to free so the next batch deletes or keeps their rows by the one-minute
		// rule.
		IpResourceReserve reserve = reserved.poll();
		while (reserve != null && (reserve.getTimeout() < millis)) {
			free.add(reserve);
			reserve = reserved.poll();
		}
		if (reserve != null) {
			if (reserved.size() < needFetchSize) {//если мало доступных, то надо добрать.
				lock.lock();
				try {
					ScheduledFuture<?> t = task;
					if (t == null || t.isDone()) {//задача не запущена - запускаем.
						// Delay 0 runs the refill at once on the scheduler thread, while the
						// caller returns without waiting.
						task = scheduler.schedule(this, 0, TimeUnit.MILLISECONDS);
					} else {
						long delay = t.getDelay(TimeUnit.MILLISECONDS);
						// A positive delay means a planned refresh is still waiting; zero or less
						// means it is due or running and is left alone. cancel(false) never
						// interrupts a run in progress.
						if (delay > 0) {//ждет непонятно когда, надо ускорить.
							t.cancel(false);
							task = scheduler.schedule(this, 0, TimeUnit.MILLISECONDS);
						}
					}
				} finally {
					lock.unlock();
				}
			}
			return reserve;
		}
		return null;
	}

	/**
	 * Плановый добор резерва.
	 */
	@Override
	public void run() {
		lock.lock();
		try {
			reserveBatch(false);
		} catch (BGException ex) {
			logger.error(ex.getMessage(), ex);

		} finally {
			lock.unlock();
		}
	}

	/**
	 * Static, so across every manager in this JVM only one database batch runs at a time; the
	 * batch also writes the shared IpResourceRuntime.staticReserved.
	 */
	private static final ReentrantLock MAIN_LOCK = new ReentrantLock();

	private void reserveBatch(Connection con, int max) throws BGException, SQLException {
		Statement stmt = con.createStatement();
		// The table write lock is released in the finally below, even when a statement fails.
		stmt.executeUpdate(new StringBuilder().append("LOCK TABLES ").append(tableName).append(" WRITE").toString());
		final long now = System.currentTimeMillis();
		// E.g. now = 1,000,000 gives lastMinute = 940,000; rows and reserves older than that are
		// removed.
		final long lastMinute = now - 60 * 1000;//в базе тоже сохраняем не более минуты
		try {
			{//удаление записей, просроченных более минуты назад
				PreparedStatement ps = con.prepareStatement(
						new StringBuilder().append("DELETE FROM ").append(tableName).append(" WHERE timeout<?").toString());
				ps.setLong(1, lastMinute);
				int deleteCount = ps.executeUpdate();
				logger.debug(new StringBuilder().append("Deleted ").append(deleteCount).append(" old IPs").toString());
				ps.close();
			}
			{
				final long millis = System.currentTimeMillis();
				// Peek before poll so only expired heads are moved; each gets reserveTime =
				// millis, which is later than its timeout, so the free loop below neither updates
				// nor deletes it and its row waits for the cleanup DELETE.
				IpResourceReserve reserve = reserved.peek();//надо точно знать что записано в БД в данный момент и когда.
				while (reserve != null && reserve.getTimeout() < millis) {
					reserve = reserved.poll();//просроченные переносим в free с отметкой времени
					reserve.setReserveTime(millis);
					free.add(reserve);
					reserve = reserved.peek();
				}
			}
			PreparedStatement updatePS = con.prepareStatement(
					new StringBuilder().append("UPDATE ").append(tableName).append(" SET timeout=? WHERE timeout=? AND ipResourceId=? AND address=?").toString());
			PreparedStatement deletePS = con.prepareStatement(
					new StringBuilder().append("DELETE FROM ").append(tableName).append(" WHERE timeout=? AND ipResourceId=? AND address=?").toString());
			//просроченные записи удаляем, остальные обновляем временем выдачи
			IpResourceReserve reserve = free.poll();
			while (reserve != null) {
				long reserveTimeout = reserve.getTimeout();
				long reserveTime = reserve.getReserveTime();
				// Deleted when the reserve expired over a minute ago or was handed out over a
				// minute ago. Updated when it is unissued and still valid, getting timeout = now,
				// or issued before its timeout, getting timeout = reserveTime. Rows are matched by
				// old timeout, resource id and address.
				if (reserveTimeout < lastMinute//просрочено
						|| reserveTime > 0 && reserveTime < lastMinute//выдан более минуты назад
						) {
					deletePS.setLong(1, reserveTimeout);
					deletePS.setInt(2, reserve.getIpResourceId());
					deletePS.setBytes(3, reserve.getAddress());
					deletePS.executeUpdate();
				} else if (
						now < reserveTimeout && reserveTime == 0
						|| reserveTime < reserveTimeout) {//что то еще не проапдейтили.
					if (reserveTime > 0) {//выдан - сохраняем время выдачи
						updatePS.setLong(1, reserveTime);
					} else {
						updatePS.setLong(1, now);
					}
					updatePS.setLong(2, reserveTimeout);
					updatePS.setInt(3, reserve.getIpResourceId());
					updatePS.setBytes(4, reserve.getAddress());
					updatePS.executeUpdate();
				}
				reserve = free.poll();
			}
			updatePS.close();
			deletePS.close();

			int currentIpResourceId = -1;
			ConcurrentMap<IpAddress, Long> currentResource = null;
			// Sorted by ipResourceId so the staticReserved map is looked up once per resource;
			// rows whose resource has no entry in it are ignored.
			ResultSet rs = stmt.executeQuery(
					new StringBuilder().append("SELECT ipResourceId, address, timeout FROM ").append(tableName).append(" ORDER BY ipResourceId").toString());
			while (rs.next()) {
				int ipResourceId = rs.getInt(1);
				byte[] address = rs.getBytes(2);
				long timeout = rs.getLong(3);
				if (currentIpResourceId != ipResourceId) {
					currentResource = IpResourceRuntime.staticReserved.get(ipResourceId);
					currentIpResourceId = ipResourceId;//следующий id
				}
				if (currentResource != null) {//ресурс есть в списке резервов
					currentResource.put(new IpAddress(address), timeout);
				}
			}
			// Entries older than lastMinute are pruned from every resource, including those loaded
			// from rows just above.
			for (ConcurrentMap<IpAddress, Long> resource : IpResourceRuntime.staticReserved.values()) {
				Iterator<Long> iter = resource.values().iterator();
				while (iter.hasNext()) {
					Long time = iter.next();
					if (time < lastMinute) {
						iter.remove();
					}
				}
			}

			List<IpResourceReserve> list = new ArrayList<IpResourceReserve>();
			// staticReserved is filled before this call, so the manager sees the table's current
			// rows; each new reserve lives timeout minutes, i.e. 600,000 ms.
			manager.reserve(list, ipResourceCategoryIds, now, TimeUnit.MILLISECONDS.convert(timeout, TimeUnit.MINUTES), max);

			PreparedStatement ps = con.prepareStatement(
					new StringBuilder().append("INSERT INTO ").append(tableName).append(" (ipResourceId, address, timeout) VALUES (?,?,?)").toString());
			for (IpResourceReserve res : list) {
				ps.setInt(1, res.getIpResourceId());
				ps.setBytes(2, res.getAddress());
				ps.setLong(3, res.getTimeout());
				ps.executeUpdate();
				reserved.add(res);
			}
			ps.close();
		} finally {
			stmt.executeUpdate("UNLOCK TABLES");
		}
		stmt.close();
	}

	/**
	 * Добор адресов в резерв. force - срочный добор с увеличением размера выборки.
	 * @throws BGException
	 */
	private void reserveBatch(boolean force) throws BGException {
		final int max;
		if (force) {
			if (fetchSize < maxFetchSize) {
				fetchSize = Math.min(fetchSize + 10, maxFetchSize);
				needFetchSize = fetchSize / 5;
			}
			max = fetchSize;
		} else {
			if (fetchSize > minFetchSize) {
				if (reserved.size() > needFetchSize) {//адресов с избытком - уменьшаем размер выборки
					fetchSize = Math.max(fetchSize - 10, minFetchSize);
					needFetchSize = fetchSize / 5;
				}
			}
			max = Math.max(fetchSize * 2 - reserved.size(), fetchSize);//сколько надо добрать плюс еще столько же на будущее
		}
		final ReentrantLock mainLock = MAIN_LOCK;
		mainLock.lock();
		try {
			// Under MAIN_LOCK another refill may already have filled the queue; with fetchSize 50
			// the database is skipped once 100 are queued.
			if (reserved.size() < fetchSize * 2) {//еще разок проверим что нет избытка в блокировке, а то опять в базу полезем
				Connection con = setup.getDBConnectionFromPool();
				try {
					reserveBatch(con, max);
				} catch (SQLException ex) {
					throw new BGException(ex);
				} finally {
					ServerUtils.closeConnection(con);
				}
			}

		} finally {
			mainLock.unlock();
		}
		try {
			long size = manager.getSize(ipResourceCategoryIds);
			long occupiedCount = manager.getOccupiedCount(ipResourceCategoryIds);
			// Example: size 1000, occupied 950 gives 95 percent, above 100 - 10, and 50 free is
			// under 300, so an alarm titled with 94 percent is sent, limited by
			// AlarmSender.needAlarmSend for this key over 3 minutes.
			double percent = (((double) occupiedCount) * 100) / size;
			if (percent > (100 - alarmFreePercent) && size - occupiedCount < alarmFreeCount) {
				String key = "inet.ipResource.fullness.alarm";
				long time = System.currentTimeMillis();

				if (AlarmSender.needAlarmSend(key, time, 3 * 60 * 1000)) {
					String message = "В пуле IP-адресов " + Utils.toString(ipResourceCategoryIds) + ", использующемся в " + names + " занято " + occupiedCount + " из " + size
							+ " адресов.";
					AlarmErrorMessage err = new AlarmErrorMessage(key, "Пул IP-адресов исчерпан более чем на " + (((int) percent) - 1) + " процентов", message);
					AlarmSender.sendAlarm(err, time);
				}
			}

		} catch (Exception ex) {
			// Errors in the fullness check are only logged, so the reschedule below still happens.
			logger.error(ex.getMessage(), ex);
		}

		// Reached only when the database step did not throw; a BGException from it leaves task
		// unchanged. The next planned refresh comes 9 minutes later, under the 10-minute reserve
		// lifetime.
		lock.lock();
		try {
			ScheduledFuture<?> t = task;
			if (t != null && !t.isDone()) {
				t.cancel(false);
			}
			task = scheduler.schedule(this, 9, TimeUnit.MINUTES);
		} finally {
			lock.unlock();
		}
	}

	public LinkedHashSet<Integer> getIpResourceCategoryIds() throws BGException {
		return ipResourceCategoryIds;
	}

	@MBeanAttribute
	public long getSize() throws BGException {
		return manager.getSize(ipResourceCategoryIds);
	}

	@MBeanAttribute
	public long getOccupiedCount() throws BGException {
		return manager.getOccupiedCount(ipResourceCategoryIds);
	}

	@MBeanAttribute
	public long getLocalReservedCount() throws BGException {
		return reserved.size();
	}

	@MBeanAttribute
	public long getReservedCount() throws BGException {
		return manager.getReservedCount(ipResourceCategoryIds);
	}

	@MBeanAttribute
	public Set<String> getNames() {
		return names;
	}

	@MBeanAttribute
	public int getFetchSize() {
		return fetchSize;
	}

	public void setFetchSize(int fetchSize) {
		// needFetchSize is not recomputed here; it changes only when a later batch adjusts
		// fetchSize.
		this.fetchSize = fetchSize;
	}

	@MBeanAttribute
	public double getAlarmFreePercent() {
		return alarmFreePercent;
	}

	public void setAlarmFreePercent(double alarmFreePercent) {
		this.alarmFreePercent = alarmFreePercent;
	}

	@MBeanAttribute
	public int getAlarmFreeCount() {
		return alarmFreeCount;
	}

	public void setAlarmFreeCount(int alarmFreeCount) {
		this.alarmFreeCount = alarmFreeCount;
	}

	/**
	 * With task null, the next low-queue take in reserveImpl0 or a forced refill schedules refills
	 * again.
	 */
	public void pauseBatchReserve() {
		lock.lock();
		try {
			ScheduledFuture<?> t = task;
			if (t != null && !t.isDone()) {
				t.cancel(false);
			}
			task = null;
		} finally {
			lock.unlock();
		}
	}
}
