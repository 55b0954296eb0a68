package seltevo.billing.server;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.contract.bean.BalanceUtils;
import seltevo.billing.server.contract.bean.ContractManager;
import seltevo.billing.server.contract.bean.ContractStatusManager;
import seltevo.billing.server.contract.bean.CostSum;
import seltevo.billing.server.contract.bean.ServiceCostCache;
import seltevo.billing.server.tariff.TariffModuleTree;
import seltevo.billing.server.tariff.TariffRequest;
import seltevo.billing.server.tariff.TariffTreeSet;
import seltevo.billing.server.tariff.TariffTreesCache;
import seltevo.billing.server.tariff.detail.TariffDetailKey;
import seltevo.billing.server.tariff.detail.TariffDetailUtils;
import seltevo.billing.server.tariff.detail.TariffDetailValue;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.seltevo.bgbilling.kernel.contract.status.server.StatusCache;
import ru.seltevo.bgbilling.kernel.module.common.bean.Service;
import ru.seltevo.bgbilling.kernel.module.server.ModuleCache;
import ru.seltevo.bgbilling.kernel.task.server.TaskBase;
import ru.seltevo.bgbilling.server.util.ModuleSetup;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.Preferences;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Period;

/**
 * Базовый класс для вычисление максимального трафика для пользователей в месяце.
 *
 * Порядок расчета:
 *	1. Берется период работы услуги пользователю, но не дальше конца месяца.
 *	2. Берем тарифные планы, действующие пользователю в периоде работы услуги.
 *	3. Перебираем тарифные планы, и для каждого тарифного плана в его периоде действия вычисляем сумму для начисления.
 *	
 *
 * Порядок использование класса:
 * <code>
 * setOperatingTime(mdate);
 * setCids(cids);
 * run();
 * </code>
 */
public abstract class MaxTrafficCalculator extends TaskBase
{
	/** Начало месяца для которого нужно считать максимальный трафик */
	protected Calendar startMonth;
	/** Конец месяца для которого нужно считать максимальный трафик */
	protected Calendar	endMonth;	
	/** Код модуля услуг с максимальным трафиком */
	protected int mid;

	/** Список услуг и модулей для которых нужно пересчитать максимальный трафик */
	private ParameterMap maxTraffics;
	
	private ContractManager contractManager;
	
	private Preferences moduleSetup;
	
	/**
	 * Имя модуля
	 */
	protected abstract String getModule();
	
	@Override
	public String getDescription() 
	{
		return defaultDescription + "Модуль " + getModule() + ". Задача обсчета максимальный трафиков. Код модуля " + mid + ". Коды договоров: " + cids;
	}
	
	/**
	 * возвращает активные услуги которые не учтены при пересчете макс. трафика.
	 * Таким образом можно проверить, все ли услуги будут подсчитаны.
	 * @param con
	 * @param mid
	 * @param moduleConfig
	 * @return
	 */
	public static final String getModuleServicesWithoutMaxTraf(Connection con, int mid, Preferences moduleConfig)
	{
		StringBuilder result = new StringBuilder();

		// Services listed as max.traffic keys or in service.recalc.ignore are left out. The result
		// is a comma-separated list of the remaining service codes, or empty.
		ParameterMap maxTraffics = moduleConfig.sub("max.traffic.");
		List<String> ignoreService = Utils.toList(moduleConfig.get("service.recalc.ignore"));

		for(Service service : ModuleCache.getInstance().getModuleServicesList(mid))
		{
			int serviceId = service.getId();
		
			if(maxTraffics.get(String.valueOf(serviceId)) == null)
				if(!ignoreService.contains(String.valueOf(service.getId())))
				{
					if(result.length() > 0)
						result.append(",");
					result.append(serviceId);
				}
		}
		return result.toString();
	}
	
	/** Коды договоров для которых нужно обсчитать макимальный трафик */
	private String cids;
	
	public void setCids(String cids)
	{
		this.cids = cids;
	}
	
	@Override
	protected boolean initTask()
	{
		// сбрасываем кеш деревьев тарифных планов, чтобы при вычилениях
		// обновлялись данные по балансу и т.п.
		TariffTreesCache.getCache().clearCache();
		return true;
	}
	
	@Override
	protected void executeTask() 
	{
		Connection con = setup.getDBConnectionFromPool();
		Connection conSlave = setup.getDBSlaveConnectionFromPool();
		
		try
		{	
			// рассчитываем диапазон дат для которых нужно выполнить расчет
			// попадают все месяца, в любой части которых есть работа услуги
			// задача всегда выполняется за предыдущий месяц до текущей даты
			{	
				// Step back one hour before taking the month start, so a run at exactly 00:00 on
				// the 1st still lands in the previous month. Example: operating time 1 March 00:00
				// gives 29 February 23:00, then 1 February 00:00.
				startMonth = (Calendar) getOperatingTime().clone();
				startMonth.add(Calendar.HOUR_OF_DAY, -1);
				startMonth.set(Calendar.DAY_OF_MONTH,	1);
				startMonth.set(Calendar.HOUR_OF_DAY,	0);
				
				endMonth = (Calendar) startMonth.clone();
				// The end of the month is the last day of the month, not the first day of the next
				// one. Example: 1 February plus one month is 1 March, minus one day is 28 or 29
				// February.
				endMonth.add(Calendar.MONTH, 1);
				endMonth.add(Calendar.DAY_OF_YEAR, -1);
			}
			
			mid = taskSetup.getInt("mid", -1);
			// Without a positive module code the task logs an error and returns. The connections
			// are still closed in finally.
			if(mid <= 0)
			{
				log.error("Param mid NOT Found in task config");
				return;
			}		
			
			moduleSetup = new ModuleSetup(con, mid);
			this.maxTraffics	= moduleSetup.sub("max.traffic.");
			// An empty max.traffic. section means there is nothing to compute, so nothing is
			// written to balances or tariff details.
			if(maxTraffics.entrySet().size() == 0)
			{
				log.error("No max traffics defined!");
				return;
			}
			
			if(log.isDebugEnabled())
			{
				for(Map.Entry<String,String> me : maxTraffics.entrySet())
					log.debug(me.getKey() + " => " + me.getValue());			
			}
			
			contractManager	= new ContractManager(con);
			final ServiceCostCache costCache = new ServiceCostCache();	
			final Set<Integer> affectedContracts = new HashSet<Integer>();
			// Comma-separated codes of every processed max-traffic service. They are passed to
			// setAccount together with the accumulated costs.
			StringBuilder maxSids = new StringBuilder(20);
			
			Map<TariffDetailKey, TariffDetailValue> tariffDetailMap = new HashMap<TariffDetailKey, TariffDetailValue>(1024);
			// Виды диапазонных затрат, учитываемые полным значением
			Set<Integer> tariffDetailRangeTakeAllSet = TariffDetailUtils.getCostTypeRangeTakeAllIdSet(moduleSetup);
			
			for(Map.Entry<String,String> me : maxTraffics.entrySet())
			{
				// A key that does not parse as a number becomes service 0 and is still queried and
				// added to maxSids.
				int	maxService = Utils.parseInt(me.getKey(), 0);				
				String services = me.getValue();	

				if(maxSids.length() > 0)
					maxSids.append(",");
				maxSids.append(maxService);					
				
				log.info("Processing service " + maxService);
				
				processService(con, maxService, services, costCache, affectedContracts, tariffDetailMap);
			}		
				
			// Balances and tariff details are written once, after every service has been
			// processed, from the shared costCache and tariffDetailMap.
			BalanceUtils balanceUtils = new BalanceUtils(con);
	
			balanceUtils.setAccount(
					con,
					log,
					this.startMonth,
					costCache,
					maxSids.toString(),
					this.cids,
					0L);
			
			
			TariffDetailUtils.flushTariffDetail(log, getModule(), Setup.getSetup(), moduleSetup, con, mid,
					startMonth, endMonth, cids, 0L, tariffDetailMap, tariffDetailRangeTakeAllSet,
					2);
		}
		catch(Exception e)
		{
			log.error(e.getMessage(), e);
		}
		finally
		{
			ServerUtils.closeConnection(con, conSlave);
		}
	}
	
	/**
	 * Обсчет одной услуги
	 * @param con соединение к БД
	 * @param maxService код услуги для которой нужно подсчитать макс.траффик
	 * @param sids коды услуг с которых нужно брать траффик
	 * @throws SQLException
	 */
	private void processService(
			Connection con,
			int maxService,
			String sids,
			ServiceCostCache costCache,
			Set<Integer> affectedCotracts,
			Map<TariffDetailKey, TariffDetailValue> tariffDetailMap) throws SQLException
	{
		String andCidPart = "";
		// Only all-digit parts of cids go into the IN list, so nothing else from the task
		// parameters reaches the SQL text. If no part is numeric, the list becomes "IN ()".
		if(Utils.notBlankString(cids))
		{
			// в запрос попадают только числовые коды договоров
			StringBuilder cidList = new StringBuilder();
			for(String cidPart : cids.split(","))
			{
				String trimmed = cidPart.trim();
				if(trimmed.matches("\\d+"))
				{
					if(cidList.length() > 0)
						cidList.append(",");
					cidList.append(trimmed);
				}
			}
			andCidPart = " AND cid IN (" + cidList + ")";
		}

		/*
			1. найти период работы услуги с максимальным трафиком
			2. проверить в этом периоде какие тарифные планы были, 
			3. {
					для каждого тарифного плана найти кол-во трафика
					затем поиск стоимости
			   }
		*/						
		
		String query = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		// Selects service periods that overlap the month: start not after endMonth, and end not
		// before startMonth. A null date means the period is open on that side.
		query = "SELECT cid, date1, date2 FROM contract_service WHERE sid=? AND (date1 IS NULL OR date1<=?) AND (date2 IS NULL OR date2>=?) " + andCidPart;
		ps = con.prepareStatement(query);
		ps.setInt(1, maxService);
		ps.setDate(2, TimeUtils.convertCalendarToSqlDate(endMonth));
		ps.setDate(3, TimeUtils.convertCalendarToSqlDate(startMonth));
		rs = ps.executeQuery();
		
		Set<Integer> suspendedOrClosed = StatusCache.getInstance().getModuleSuspendStatusSet(mid);
		ContractStatusManager csm = new ContractStatusManager(con);
		
		while(rs.next())
		{
			int cid = rs.getInt(1);	
			
			// определяем периоды приостановки договора за период
			List<Period> suspendPeriodList = csm.getPeriodList(cid, suspendedOrClosed, startMonth.getTime(), endMonth.getTime());
			
			Calendar date1 = TimeUtils.convertDateToCalendar(rs.getDate(2));
			Calendar date2 = TimeUtils.convertDateToCalendar(rs.getDate(3));
			
			if(log.isDebugEnabled())
				log.debug("cid: " + cid);
			
			// пробегаемся по списку и ищем для какого тарифного плана
			// был период в периоде начисленный услуги
			TariffTreeSet treeSet = getTreeSet(cid);
			
			for(TariffTreeSet.TariffSetEntry entry : treeSet.getEntries())
			{
				Period tariffPeriod = new Period();
				tariffPeriod.setDateFrom(entry.getDateFrom());
				tariffPeriod.setDateTo(entry.getDateTo());
				
				if(log.isDebugEnabled())
					log.debug("Tariff period: " + TimeUtils.formatPeriod(tariffPeriod.getDateFrom(), tariffPeriod.getDateTo()));
				
				// проверки выхода используемого периода за границу выбранного расчетного периода
				if(tariffPeriod.getDateFrom() != null && TimeUtils.dateBefore(endMonth, tariffPeriod.getDateFromCalendar()))
				{
					continue;
				}
				
				// A start on or before the month start is cleared, and a null start counts as
				// "from the month start".
				if(tariffPeriod.getDateFrom() != null && TimeUtils.dateBeforeOrEq(tariffPeriod.getDateFromCalendar(), startMonth))
					tariffPeriod.setDateFrom(null);
				
				if(tariffPeriod.getDateTo() != null && TimeUtils.dateBefore(endMonth, tariffPeriod.getDateToCalendar()))
					tariffPeriod.setDateTo(null);
					
				// Skip tariff periods that begin after the service has stopped, or that end before
				// the service has started.
				if(tariffPeriod.getDateFrom() != null && date2 != null && TimeUtils.dateBefore(date2, tariffPeriod.getDateFromCalendar()))
				{
					if(log.isDebugEnabled())
						log.debug("Skipping service already stop");
					continue;
				}
					
				if(tariffPeriod.getDateTo() != null && date1 != null && TimeUtils.dateBefore(tariffPeriod.getDateToCalendar(), date1))
				{
					if(log.isDebugEnabled())
						log.debug("Skipping service not start");	
					continue;
				}
				
				if(log.isDebugEnabled())
					log.debug("Process period: " + TimeUtils.formatPeriod(tariffPeriod.getDateFrom(), tariffPeriod.getDateTo()));
				
				// нашли период - дальше будем искать тадиф для которого в этом периоде были начисления
				TariffModuleTree tree = entry.getTree();
				
				// в тарифных планах могут быть дополнительные опции кол-ва трафика
				// иногда нужно сложить их
				long amount = getMaxServiceAmount(cid, tariffPeriod, sids);
	
				// используется для поиска условий и тарифных планов
				Calendar time = tariffPeriod.getDateToCalendar();
				// на всякий случай
				if(time == null)
				{
					time = endMonth;
				}
				
				if(log.isDebugEnabled())
					log.debug("Amount: " + amount);
													
				// в потомках можно произвести дополнительную инициализацию ТИ
				initTree(tree, cid, time, maxService, amount);
				
				// вызываем дерево тарифных планов
				TariffRequest req = new TariffRequest();
				req.setRequestParam("cid",		cid);
				req.setRequestParam("time",		time);				
				req.setRequestParam("sid",		maxService);
				req.setRequestParam("amount",	amount);
				req.setRequestParam("action",	"calculate");
								
				// date1 and date2 are clipped to the month here. This also changes the values the
				// next tariff entry of the same contract compares against.
				if(date1 == null || TimeUtils.dateBefore(date1, startMonth))
					date1	= startMonth;
				
				if(date2 == null || TimeUtils.dateBefore(endMonth, date2))
					date2	= endMonth;
				
				// Inclusive day count. Example: service from 10 to 30 April gives 21 days, and
				// 21/30 = 0.7 is passed as "part". A full month passes no part.
				int days = TimeUtils.daysDelta(date1, date2) + 1;
				int daysInMonth = startMonth.getActualMaximum(Calendar.DAY_OF_MONTH);
				
				if(days < daysInMonth)
				{
					// хранится в виде Float
					req.setRequestParam("part", new Float((float)days / daysInMonth));
				}
				
				// как в почасовом - устанавливаем сумму, на которую будет разделен общий тариф
				req.setRequestParam("part_tariff", entry.getPartOnPeriod(startMonth, endMonth) );
				
				// часть периода, когда тарифный план был приостановлен
				req.setRequestParam("part_tariff_suspended", entry.getPartOnPeriod( startMonth, endMonth, suspendPeriodList) );
									
				tree.processRequest(req);
						
				if(req.wasAccepted())
				{
					Float costAmount = (Float)req.getResponseParam("costAmount");
					Float cost		= (Float)req.getResponseParam("cost");
					Long divisor	= (Long)req.getResponseParam("divisor");
					
					// Use costAmount if the tree returned it, otherwise amount*cost/divisor.
					// Example: 5000 * 10 / 1000 = 50. A negative result means no cost, so nothing
					// is added to the cache, though the tariff detail is still recorded.
					double recordCost = -1;
					if(costAmount != null)
					{
						recordCost = costAmount;
					}
					else if(cost != null && divisor != null && divisor > 0)
					{
						recordCost = amount * cost / divisor;
					}
					if(recordCost >= 0)
					{
						costCache.addAmount(new CostSum(cid, maxService, BigDecimal.valueOf(recordCost)));
					}
					
					affectedCotracts.add(cid);
					
					TariffDetailUtils.putTariffDetail(tariffDetailMap, req, cid, maxService, recordCost, amount);
				}
			}			
		}		
		// Only ps is closed, and only on the normal path. An exception from the query loop skips
		// this line.
		ps.close();
		
	}
	
	/**
	 * инициализация.
	 * @param tree
	 * @param cid
	 * @param date
	 */
	protected void initTree(TariffModuleTree tree, int cid, Calendar date, int maxService, long amount)
	{}
	
	/**
	 * Возвращает сумму трафика на основе которого будет производиться расчет
	 * @param cid
	 * @param tariffPeriod
	 * @return
	 */
	protected abstract long getMaxServiceAmount(int cid, Period tariffPeriod, String sids);
	
	private Map<Integer,TariffTreeSet> treeSetMap = new HashMap<>();
	
	/**
	 * Возвращает объект тарифных планов для указанного договора.
	 * При первом получении объект кешируется, а его деревья
	 * получают запрос reset.
	 * 
	 * @param cid
	 * @return
	 */
	private TariffTreeSet getTreeSet(int cid)
	{
		TariffTreeSet result = treeSetMap.get(cid);
		if(result == null)
		{
			result = contractManager.getRealtimeTariffTreeSet(cid, startMonth.getTime(), getModule(), mid, true);
			treeSetMap.put(cid, result);
			
			// вызываем reset, чтобы сбросить лимиты 
			// на получение месячных бонусов
			
			TariffRequest request = new TariffRequest();
			request.setRequestParam("action", "reset");
			request.setRequestParam("cid", cid);
			for(TariffModuleTree tree : result.getTreeList())
			{
				tree.processRequest(request);
			}
				
			return result;
		}
		return result;
	}
}
