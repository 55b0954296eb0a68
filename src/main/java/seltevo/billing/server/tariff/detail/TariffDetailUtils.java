/*
 * Collects charges per contract, accrual type and service and writes them to a monthly per-module
 * table. While a tariff tree answers a request, processRequest appends a TariffDetailValue to the
 * request's "costTypeList" response parameter. putTariffDetail then merges that list, or the
 * single "costType" answer, into a shared map keyed by TariffDetailKey. flushTariffDetail prepares
 * the table, deletes earlier rows for the configured types, and writes the map's delta-counted
 * values. It then clears the map, lets processTakeAllCostType refill it by re-tariffing whole
 * services for take-all types, and writes those values. The getCostType methods read the type
 * settings under "tariff_detail.cost_type.".
 */
package seltevo.billing.server.tariff.detail;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.contract.bean.ContractManager;
import seltevo.billing.server.tariff.TariffModuleTree;
import seltevo.billing.server.tariff.TariffRequest;
import seltevo.billing.server.tariff.TariffTreeSet;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.RandomAccess;
import java.util.Set;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.server.util.DefaultServerSetup;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.Preferences;
import ru.seltevo.common.Utils;

public class TariffDetailUtils
{
	/**
	 * Обычный тип начисления
	 */
	public static final int CALC_TYPE_COMMON = 1;

	/**
	 * Сохранять максимальную сумму начисления
	 */
	public static final int CALC_TYPE_MAX = 2;

	/**
	 * Обработка ответа тарификатора для детализации по типам начислений
	 *
	 * @param cid договор
	 * @param serviceId услуга
	 * @param takedAmount учтенное количество, используется для того, чтобы определить -
	 *            была ли тарификация
	 * @param takedCost учтенная сумма
	 * @param nodeAmount полное количество
	 * @param cost стоимость
	 * @param divisor делитель стоимости
	 */
	final public static void processRequest(TariffRequest request, int cid, Integer serviceId,
		long takedAmount, float takedCost, long nodeAmount, float cost, long divisor)
	{
		// Only a response that names an accrual type gets detail; without "costType" the call does
		// nothing.
		Integer costType = (Integer)request.getResponseParam("costType");
		if (costType != null)
		{
			// A missing service is recorded as service 0.
			if (serviceId == null)
				serviceId = 0;

			@SuppressWarnings("unchecked")
			List<TariffDetailValue> tariffDetailList = (List<TariffDetailValue>)request.getResponseParam("costTypeList");
			// The list is created on first use and stored back in the response, so later calls on
			// the same request append to it.
			if (tariffDetailList == null)
				request.setResponseParam("costTypeList", tariffDetailList = new ArrayList<TariffDetailValue>(4));

			// Nothing is recorded when nothing was taken, even if the type is configured.
			if (takedAmount > 0)
			{
				// тип начислений, учитываемый без дельтирования услуги - берется полное количество
				@SuppressWarnings("unchecked")
				Set<Integer> tariffDetailRangeTakeAllSet = (Set<Integer>)request.getRequestParam("costTypeRangeTakeAllSet");
				// Take-all types store the full node amount with cost recomputed from the rate,
				// flagged notRangeAll false; for example amount 100, cost 2.5 and divisor 10 give
				// 25.0.
				if (tariffDetailRangeTakeAllSet != null && tariffDetailRangeTakeAllSet.contains(costType))
				{
					tariffDetailList.add(new TariffDetailValue(cid, costType, serviceId, nodeAmount, (double)nodeAmount * cost / divisor, false));
				}
				else
				{
					// Other types store the taken amount and cost as a delta-counted value.
					tariffDetailList.add(new TariffDetailValue(cid, costType, serviceId, takedAmount, takedCost));
				}
			}
		}
	}

	/**
	 * Сохранение начисления
	 */
	final public static void putTariffDetail(Map<TariffDetailKey, TariffDetailValue> tariffDetailMap, TariffRequest calcReq,
		int contractId, int serviceId, double fullCost, long fullAmount)
	{
		@SuppressWarnings("unchecked")
		List<TariffDetailValue> tariffDetailValueList = (List<TariffDetailValue>)calcReq.getResponseParam("costTypeList");
		// When a list exists, fullCost and fullAmount are ignored and the method returns after
		// merging the list, without looking at the single costType.
		if (tariffDetailValueList != null)
		{
			// The loop uses indexed access, which is efficient for the ArrayList built by
			// processRequest.
			assert (tariffDetailValueList instanceof RandomAccess);

			final int n = tariffDetailValueList.size();
			for (int i = 0; i < n; ++i)
			{
				TariffDetailValue v = tariffDetailValueList.get(i);
				// The key takes contractId and serviceId from the parameters, not from the list
				// entry, so entries are merged under the caller's contract and service.
				TariffDetailValue tariffDetailValue = tariffDetailMap.get(new TariffDetailKey(contractId, v.typeId, serviceId));
				// The first entry for a key is copied in. Later entries are added only if the
				// stored value is delta-counted, so a take-all value keeps its first amount and
				// cost.
				if (tariffDetailValue == null)
				{
					tariffDetailValue = new TariffDetailValue(contractId, v.typeId, serviceId, v.amount, v.cost, v.notRangeAll);
					// The new value is stored as its own key.
					tariffDetailMap.put(tariffDetailValue, tariffDetailValue);
				}
				else if (tariffDetailValue.notRangeAll)
				{
					// суммируются только типы начислений, учитываемые с дельтированием
					tariffDetailValue.cost += v.cost;
					tariffDetailValue.amount += v.amount;
				}
			}
			return;
		}

		// Without a list, a single costType answer accumulates fullCost and fullAmount; for
		// example two calls with cost 1.5 and 2.0 leave 3.5 for that key.
		Integer costTypeId = (Integer)calcReq.getResponseParam("costType");
		if (costTypeId != null)
		{
			TariffDetailValue tariffDetailValue = tariffDetailMap.get(new TariffDetailKey(contractId, costTypeId, serviceId));
			if (tariffDetailValue == null)
			{
				tariffDetailValue = new TariffDetailValue(contractId, costTypeId, serviceId);
				tariffDetailMap.put(tariffDetailValue, tariffDetailValue);
			}
			tariffDetailValue.cost += fullCost;
			tariffDetailValue.amount += fullAmount;
		}
	}

	/**
	 * Сбрасывает в БД данные по детализации по типам начислений.
	 */
	final public static int flushTariffDetail(Logger logger, String module, DefaultServerSetup setup,
		Preferences moduleSetup, Connection con, int mid, Calendar startMonth,
		Calendar endMonth, String workingContracts, long groups, Map<TariffDetailKey, TariffDetailValue> tariffDetailMap,
		Set<Integer> tariffDetailRangeTakeAllSet, int calcType) throws SQLException
	{
		logger.info("Flush tariff detail...");

		// The table name is derived from the month of startMonth and the module id.
		String tariffDetailTableName = ServerUtils.getModuleMonthTableName("tariff_detail", startMonth.getTime(), mid);
		// costTypeIds is the comma-joined form of the same set and is spliced into the IN clause
		// below.
		Set<Integer> costTypes = getCostTypeIdSet(moduleSetup, calcType);
		String costTypeIds = Utils.toString(costTypes);

		// An existing table has its column layout brought up to date before rows are replaced; a
		// missing table is created in the else branch.
		if (ServerUtils.tableExists(con, tariffDetailTableName))
		{
			Statement stmt = con.createStatement();
			try
			{
				// Any SQLException from this change is ignored, so the flush continues whether or
				// not the column was altered.
				stmt.executeUpdate("ALTER TABLE " + tariffDetailTableName +
					" MODIFY cost DECIMAL(12,5) NOT NULL");
			}
			catch (SQLException e)
			{}
			try
			{
				// Adds the service column with default 0, so rows written without a service read
				// as service 0.
				stmt.executeUpdate("ALTER TABLE " + tariffDetailTableName +
					" ADD sid int(11) NOT NULL DEFAULT 0");
			}
			catch (SQLException e)
			{}
			stmt.close();

			// With no configured types for this calcType nothing is deleted, which also keeps an
			// empty IN list out of the query.
			if (costTypes.size() > 0)
			{
				StringBuilder sb = new StringBuilder();
				sb.append("DELETE tariff_detail.* FROM ");
				sb.append(tariffDetailTableName).append(" as tariff_detail ");
				// The contract list takes precedence over the group mask. Groups match by bitwise
				// AND, so mask 6 selects contracts in group bit 2 or 4 but not 1. With neither
				// filter, rows of all contracts are deleted.
				if (Utils.notBlankString(workingContracts))
				{
					sb.append("WHERE tariff_detail.cid IN (").append(workingContracts).append(") AND ");
				}
				else if (groups != 0)
				{
					sb.append("LEFT JOIN contract ON contract.id=tariff_detail.cid ");
					sb.append("WHERE contract.gr&").append(groups).append(">0 AND ");
				}
				else
				{
					sb.append("WHERE ");
				}
				sb.append("tariff_detail.cost_type_id IN (")
					.append(costTypeIds).append(")");

				PreparedStatement ps = con.prepareStatement(sb.toString());
				ps.executeUpdate();
				ps.close();
			}
		}
		else
		{
			// The new table has the same columns the insert uses, plus an index on cid.
			String query = "CREATE TABLE " + tariffDetailTableName + " (" +
				"cid int(11) NOT NULL, sid int(11) NOT NULL, " +
				"cost_type_id int(11) NOT NULL, amount bigint(20) NOT NULL, " +
				"cost DECIMAL(12,5) NOT NULL, KEY cid (cid))";
			setup.checkAndCreatePeriodicTableName(con, tariffDetailTableName, query);
		}

		// lastCid stops repeated set additions while consecutive values belong to the same
		// contract; the set is passed on to processTakeAllCostType.
		Set<Integer> cids = new HashSet<Integer>(512);
		int lastCid = -1;
		int result;

		PreparedStatement ps = con.prepareStatement("INSERT INTO " + tariffDetailTableName +
			" (cid,cost_type_id,sid,amount,cost) VALUES (?,?,?,?,?)");
		// The first pass writes only delta-counted values; take-all values merged during normal
		// tariffing are skipped here.
		for (TariffDetailValue v : tariffDetailMap.values())
		{
			if (v.notRangeAll)
			{
				if (lastCid != v.cid)
				{
					lastCid = v.cid;
					cids.add(v.cid);
				}

				ps.setInt(1, v.cid);
				ps.setInt(2, v.typeId);
				ps.setInt(3, v.serviceId);
				ps.setLong(4, v.amount);
				ps.setDouble(5, v.cost);

				ps.executeUpdate();
			}
		}
		// The count includes every map entry, even the take-all values this pass did not write.
		result = tariffDetailMap.size();
		// The map is cleared so that, after the call below, it holds only the recomputed take-all
		// values.
		tariffDetailMap.clear();

		// считаем услуги для которых нужно рассчитывать начисления в любом случае
		processTakeAllCostType(logger, module, moduleSetup, con, mid, tariffDetailTableName,
			costTypeIds, workingContracts, startMonth, endMonth, cids, tariffDetailMap, tariffDetailRangeTakeAllSet, calcType);

		// The second pass reuses the same insert statement and writes only values flagged
		// notRangeAll false. lastCid carries over from the first pass.
		result += tariffDetailMap.size();
		for (TariffDetailValue v : tariffDetailMap.values())
		{
			if (!v.notRangeAll)
			{
				if (lastCid != v.cid)
				{
					lastCid = v.cid;
					cids.add(v.cid);
				}

				ps.setInt(1, v.cid);
				ps.setInt(2, v.typeId);
				ps.setInt(3, v.serviceId);
				ps.setLong(4, v.amount);
				ps.setDouble(5, v.cost);

				ps.executeUpdate();
			}
		}
		ps.close();

		logger.info("Flush tariff detail: [" + result + " records]");

		return result;
	}

	/**
	 * Перерасчитывает начисления по типам начислений, помеченным как учитываемые без дельтирования услуги.
	 */
	private final static void processTakeAllCostType(Logger logger, String module, Preferences moduleSetup,
		Connection con, int mid, String tariffDetailTableName,
		String costTypeIds, String workingContracts, Calendar startMonth,
		Calendar endMonth, Set<Integer> cids, Map<TariffDetailKey, TariffDetailValue> tariffDetailMap,
		Set<Integer> tariffDetailRangeTakeAllSet, int calcType) throws SQLException
	{
		// The contract manager works on the same connection and supplies each contract's tariff
		// tree.
		final ContractManager contractManager = new ContractManager(con);

		for (Integer costTypeRangeTakeAllId : tariffDetailRangeTakeAllSet)
		{
			// Each take-all type is tied to one configured service; types without a positive sid
			// are skipped.
			int sid = moduleSetup.getInt("tariff_detail.cost_type." + costTypeRangeTakeAllId + ".range_take_all.sid", 0);
			if (sid > 0)
			{
				Set<Integer> affectedContracts = new HashSet<Integer>();

				// Selects service periods overlapping the month: started by endMonth and not ended
				// before startMonth, with a null date treated as open.
				PreparedStatement ps = con.prepareStatement("SELECT cid, date1, date2 FROM contract_service " +
					"WHERE sid=? AND (date1 IS NULL OR date1<=?) AND (date2 IS NULL OR date2>=?)" +
					(Utils.notBlankString(workingContracts) ?
						" AND cid IN (" + workingContracts + ")"
						: ""));
				ps.setInt(1, sid);
				ps.setDate(2, TimeUtils.convertCalendarToSqlDate(endMonth));
				ps.setDate(3, TimeUtils.convertCalendarToSqlDate(startMonth));

				// Earlier rows of this type are deleted before recomputation, limited to the
				// contract list when one is given and otherwise across the whole table.
				PreparedStatement clearPS = con.prepareStatement("DELETE FROM " + tariffDetailTableName + " WHERE " +
					(Utils.notBlankString(workingContracts) ?
						" cid IN (" + workingContracts + ") AND "
						: "") +
					"cost_type_id=" + costTypeRangeTakeAllId);// почистим начисления которые могли попасть из этой услуги ранее

				clearPS.executeUpdate();
				clearPS.close();

				ResultSet rs = ps.executeQuery();
				while (rs.next())
				{
					int cid = rs.getInt(1);

					// Only the first period row per contract is tariffed for this type; later rows
					// of the same contract are skipped.
					if (!affectedContracts.contains(cid))
					{
						Calendar fromDate = TimeUtils.convertDateToCalendar(rs.getDate(2));
						Calendar toDate = TimeUtils.convertDateToCalendar(rs.getDate(3));

						// The period is clamped to the month; for example a service from the 10th
						// with no end date runs from the 10th to endMonth.
						if (fromDate == null || TimeUtils.dateBefore(fromDate, startMonth))
							fromDate = startMonth;
						if (toDate == null || TimeUtils.dateBefore(endMonth, toDate))
							toDate = endMonth;

						TariffRequest calcReq = new TariffRequest();
						calcReq.setRequestParam("cid", cid);
						calcReq.setRequestParam("action", "calculate");
						calcReq.setRequestParam("month_time", startMonth);
						// The share of the month comes from TimeUtils.getPart over the clamped
						// period and the month bounds.
						float part = TimeUtils.getPart(fromDate, toDate, startMonth, endMonth);
						calcReq.setRequestParam("sid", sid);
						calcReq.setRequestParam("time", fromDate);
						// A unit amount together with the take-all set makes processRequest in the
						// tree record full-amount entries for these types.
						calcReq.setRequestParam("amount", 1L);
						calcReq.setRequestParam("part", part);
						calcReq.setRequestParam("costTypeRangeTakeAllSet", tariffDetailRangeTakeAllSet);

						// The tree valid at fromDate is used; a contract with no tree for that
						// date is skipped.
						TariffTreeSet tts = contractManager.getRealtimeTariffTreeSet(cid, fromDate, module, mid, true);
						TariffModuleTree tree = tts.getTree(fromDate);
						if (tree != null)
						{
							TariffRequest req = new TariffRequest();
							req.setRequestParam("cid", cid);
							// A reset request for the contract is processed on the tree before the
							// calculate request.
							req.setRequestParam("action", "reset");
							tree.processRequest(req);

							tree.processRequest(calcReq);

							if (calcReq.wasAccepted())
							{
								// Dropping costType makes putTariffDetail use only costTypeList;
								// without a list nothing is stored, so the zero full cost and
								// amount are never added.
								calcReq.dropResponseParam("costType");

								// The configured sid is passed as the service, so every entry is
								// stored under that service.
								putTariffDetail(tariffDetailMap, calcReq, cid, sid, 0.0d, 0l);
							}
						}
					}

					affectedContracts.add(cid);
				}

				ps.close();
			}
		}
	}

	/**
	 * Возвращает список идентификаторов учитываемых тарификатором типов начислений
	 * @param moduleSetup настройки модуля
	 * @param calcType тип рассчета
	 * @return множество идентификаторов
	 */
	final public static Set<Integer> getCostTypeIdSet(Preferences moduleSetup, int calcType)
	{
		// Only keys that parse to a positive integer are taken as type ids.
		Set<Integer> result = new HashSet<Integer>();

		ParameterMap typeMap = moduleSetup.sub("tariff_detail.cost_type.");
		for (Map.Entry<String, String> e : typeMap.entrySet())
		{
			final int id = Utils.parseInt(e.getKey(), 0);
			if (id > 0)
			{
				// A type without a calc_type setting counts as CALC_TYPE_COMMON, so it is returned
				// only when calcType is 1.
				int _calcType = Utils.parseInt(typeMap.get(id + ".calc_type", null), CALC_TYPE_COMMON);
				if (calcType == _calcType)
					result.add(id);
			}
		}

		return result;
	}

	/**
	 * Возвращает список идентификаторов, разделенных запятыми, учитываемых тарификатором.
	 * Если список пуст - возвращается пустая строка
	 * @param moduleSetup настройки модуля
	 * @param calcType тип рассчета
	 * @return строка идентификаторов
	 */
	final public static String getCostTypeIdString(Preferences moduleSetup, int calcType)
	{
		Set<Integer> result = getCostTypeIdSet(moduleSetup, calcType);
		// An empty set gives an empty string.
		if (result.size() == 0)
			return "";

		// The builder starts with about five characters per id.
		StringBuilder ids = new StringBuilder(result.size() * 5);
		for (Integer id : result)
		{
			ids.append(id).append(",");
		}
		// Drops the trailing comma, so "3,12," becomes "3,12"; order follows the HashSet.
		if (ids.length() > 0)
			ids.setLength(ids.length() - 1);

		return ids.toString();
	}

	/**
	 * Получить множество идентификаторов учитываемых тарификатором типов начислений, для которых
	 * установлен флаг 'без учета дельтирования услуги'.
	 * @param moduleSetup настройки модуля
	 * @return множество идентификаторов, если не задано - пустое множество, но не null
	 */
	final public static Set<Integer> getCostTypeRangeTakeAllIdSet(Preferences moduleSetup)
	{
		Set<Integer> result = new HashSet<Integer>(8);

		ParameterMap typeMap = moduleSetup.sub("tariff_detail.cost_type.");
		for (Map.Entry<String, String> e : typeMap.entrySet())
		{
			final int id = Utils.parseInt(e.getKey(), 0);
			// Only a range_take_all value of exactly 1 marks a type; a missing or other value
			// counts as 0.
			if (id > 0 && Utils.parseInt(typeMap.get(id + ".range_take_all", null), 0) == 1)
				result.add(id);
		}

		return result;
	}
}
