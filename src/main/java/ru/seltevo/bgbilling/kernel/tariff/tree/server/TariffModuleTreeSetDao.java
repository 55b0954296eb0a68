/*
 * Builds TariffModuleTreeSet objects for one contract by reading tree links from the database and
 * resolving each tree id through the shared TariffTreeCache. The moment and day lookups each run
 * two queries on the same result list. Personal links from contract_tree_link run first and trees
 * of the contract's tariff plans second, so personal entries always precede plan entries. The
 * overload taking a ContractTariff list skips the link tables and maps plan ids to tree ids in one
 * query. The lookup statements are prepared lazily, kept in fields and reused with new parameters;
 * freeResources closes them.
 */
package ru.seltevo.bgbilling.kernel.tariff.tree.server;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.contract.bean.ContractTariff;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.common.BGException;

/**
 * Загрузка линков привязки дерев тарифов к договору и создание TariffModuleTreeSet
 */
public class TariffModuleTreeSetDao
{
    private static final Logger log = Logger.getLogger(TariffModuleTreeSetDao.class);

    /**
     * Used for every query here and handed to the cache for tree loading on a miss; this class
     * never closes it, only the statements it prepared on it.
     */
    private final Connection con;

    public TariffModuleTreeSetDao(Connection con)
    {
        this.con = con;
    }

    /**
     * Null until the first call of the matching method; afterwards the same statement is reused
     * and only its parameters change.
     */
    private PreparedStatement realtimeTariffPS = null;
    private PreparedStatement realtimePersonalTariffPS = null;

    /**
     * Возвращает набор древивидных тарифов на заданный момент времени.
     * @param cid
     * @param time
     * @param module - имя модуля
     * @param mid - номер модуля
     * @param emid - идентификатор модуля, ограничивающего услуги
     * @param eid - идентификатор услуги
     * @return TariffModuleTreeSet
     */
    public TariffModuleTreeSet getRealtimeTariffTreeSet(int cid, Date time, String module, int mid, int emid, int eid) throws BGException
    {
        List<TariffModuleTreeSet.Entry> result = new ArrayList<TariffModuleTreeSet.Entry>(8);
        try
        {
            java.sql.Date sqlTime = TimeUtils.convertDateToSqlDate(time);
            Calendar utilCalendar = new GregorianCalendar();

            // Rows are either generic (emid=0 and eid=0) or bound to exactly the given emid/eid.
            // Only links not ended before the moment are kept, and date1 is not filtered but
            // travels into the entry's start millis. Sorting emid and eid descending puts bound
            // rows before generic ones when ids are positive; for example, with emid=3 and eid=7,
            // a (3,7) link comes before a (0,0) link, then pos orders within each group.
            PreparedStatement ps = realtimePersonalTariffPS;
            if (ps == null)
                ps = realtimePersonalTariffPS = con.prepareStatement(
                    "SELECT tree_id, date1, date2 FROM contract_tree_link WHERE cid=?" +
                    " AND ((emid=0 AND eid=0) OR (emid=? AND eid=?)) AND (date2 IS NULL OR date2>=?) ORDER BY emid DESC, eid DESC, pos ASC");
            ps.setInt(1, cid);
            ps.setInt(2, emid);
            ps.setInt(3, eid);
            ps.setDate(4, sqlTime);
            loadTreeEntries(module, mid, result, utilCalendar, ps);

            // Same filter as the personal query, except an open end date may also be stored as the
            // zero date '0000-00-00'. These entries are appended after the personal ones in the
            // same list.
            ps = realtimeTariffPS;
            if (ps == null)
                ps = realtimeTariffPS = 
                    con.prepareStatement("SELECT tree_id, date1, date2 FROM contract_tariff INNER JOIN tariff_plan ON contract_tariff.tpid=tariff_plan.id" +
                    " WHERE cid=? AND ((emid=0 AND eid=0) OR (emid=? AND eid=?)) AND ( isNull(date2) OR date2='0000-00-00' OR date2>=? )" +
        		    " ORDER BY emid DESC, eid DESC, pos ASC");

            ps.setInt(1, cid);
            ps.setInt(2, emid);
            ps.setInt(3, eid);
            ps.setDate(4, sqlTime);
            loadTreeEntries(module, mid, result, utilCalendar, ps);
        }
        catch (Exception ex)
        {
            throw new BGException(ex);
        }

        // An empty list still yields a set, so a contract with no links gets an empty
        // TariffModuleTreeSet, not null.
        return new TariffModuleTreeSet(result);
    }

    /**
     * Метод создает набор TariffTree из заданного массива договорных тарифов.
     *
     * @param module - имя модуля
     * @param mid - номер модуля
     * @param tariffList
     * @return TariffModuleTreeSet
     */
    public TariffModuleTreeSet getRealtimeTariffTreeSet(String module, int mid, List<ContractTariff> tariffList) throws BGException
    {
        List<TariffModuleTreeSet.Entry> result = new ArrayList<TariffModuleTreeSet.Entry>(8);
        try
        {
            // An empty list returns an empty set without touching the database.
            if( tariffList.size()>0 )
            {
                Map<Integer, Integer> tariffTreeMap = new HashMap<Integer, Integer>();

                // загрузим соответствие id тарифа - tree_id
                StringBuilder tariffIds = new StringBuilder(20);
                // Joins plan ids with commas. For example, plans 5, 9 and 5 give "5,9,5"; the
                // repeated id is harmless inside IN().
                for( ContractTariff tariff: tariffList )
                {
                    if (tariffIds.length() > 0)
                        tariffIds.append(",");
                    tariffIds.append(tariff.getTariffPlanId());
                }

                // The id list is part of the SQL text, so this statement is built per call and
                // closed right after reading, unlike the cached lookup statements.
                String query = new StringBuilder("SELECT id, tree_id FROM tariff_plan WHERE id IN(").append(tariffIds.toString()).append(")").toString();
                PreparedStatement ps = con.prepareStatement(query);
                ResultSet rs = ps.executeQuery();
                while( rs.next() )
                    tariffTreeMap.put(rs.getInt(1), rs.getInt(2));
                ps.close();

                TariffTreeCache tariffTreeBuilder = TariffTreeCache.getInstance();
                Calendar utilCalendar = new GregorianCalendar();
                // Entries follow the order of tariffList. A plan with no tariff_plan row is logged
                // and skipped, so the set can hold fewer entries than the list.
                for( ContractTariff tariff: tariffList )
                {
                    Integer treeId = tariffTreeMap.get(tariff.getTariffPlanId());
                    if( treeId == null )
                    {
                        log.error("Not found treeId for tariff: " + tariff.getTariffPlanId());
                        continue;
                    }
                    AtomicReference<TariffModuleTree> treeRef = tariffTreeBuilder.getModuleTree(con, treeId, mid, module);
                    if( treeRef != null )
                    {
                        // The contract tariff's Calendar dates are turned into the entry's start
                        // and end millis, the same way the database dates are in loadTreeEntries.
                        result.add(new TariffModuleTreeSet.Entry(treeRef,
                            TimeUtils.convertDateToMillisFrom(utilCalendar, TimeUtils.convertCalendarToDate(tariff.getDate1())),
                            TimeUtils.convertDateToMillisTo(utilCalendar, TimeUtils.convertCalendarToDate(tariff.getDate2()))));
                    }
                }
            }
        }
        catch( Exception ex )
        {
            throw new BGException(ex);
        }

        return new TariffModuleTreeSet(result);
    }

    private PreparedStatement dayTariffPS = null;
    private PreparedStatement dayPersonalTariffPS = null;

    /**
     * Возвращает набор древивидных тарифов на заданный день.
     * @param cid
     * @param time
     * @param module - имя модуля
     * @param mid - номер модуля
     * @param emid - идентификатор модуля, ограничивающего услуги
     * @param eid - идентификатор услуги
     * @return TariffModuleTreeSet
     */
    public TariffModuleTreeSet getTariffTreeSetForDay(int cid, Calendar time, String module, int mid, int emid, int eid)
        throws BGException
    {
        List<TariffModuleTreeSet.Entry> result = new ArrayList<TariffModuleTreeSet.Entry>(8);

        try
        {
            java.sql.Date day = TimeUtils.convertCalendarToSqlDate(time);
            Calendar utilCalendar = new GregorianCalendar();

            // Unlike the moment query, this also requires date1 to be null or not after the day.
            // Only links active on that day are returned, so the same day value fills both
            // placeholders.
            PreparedStatement ps = dayPersonalTariffPS;
            if (ps == null)
                ps = dayPersonalTariffPS = con.prepareStatement(
                "SELECT tree_id, date1, date2 FROM contract_tree_link WHERE cid=? AND ((emid=0 AND eid=0) OR (emid=? AND eid=?))"+
                    "  AND (date1 IS NULL OR date1<=?) AND (date2 IS NULL OR date2>=?) ORDER BY emid DESC, eid DESC, pos ASC");

            ps.setInt(1, cid);
            ps.setInt(2, emid);
            ps.setInt(3, eid);
            ps.setDate(4, day);
            ps.setDate(5, day);
            loadTreeEntries(module, mid, result, utilCalendar, ps);

            ps = dayTariffPS;
            // Plan counterpart of the day query; both dates accept NULL or the zero date
            // '0000-00-00' as open.
            if (ps == null)
                ps = dayTariffPS =
                con.prepareStatement("SELECT tree_id, date1, date2 FROM contract_tariff INNER JOIN tariff_plan ON contract_tariff.tpid=tariff_plan.id" +
        			" WHERE cid=? AND ((emid=0 AND eid=0) OR (emid=? AND eid=?)) AND ( isNull(date1) OR date1='0000-00-00' OR date1<=? ) AND ( isNull(date2) OR date2='0000-00-00' OR date2>=? )" +
    	            " ORDER BY emid DESC, eid DESC, pos ASC");

            ps.setInt(1, cid);
            ps.setInt(2, emid);
            ps.setInt(3, eid);
            ps.setDate(4, day);
            ps.setDate(5, day);
            loadTreeEntries(module, mid, result, utilCalendar, ps);
        }
        catch (Exception ex)
        {
            throw new BGException(ex);
        }

        return new TariffModuleTreeSet(result);
    }

    /**
     * Подготовка части TariffModuleTreeSet из линков привязки к дереву
     *
     * @param module
     * @param mid
     * @param result
     * @param utilCalendar
     * @param ps
     */
    private void loadTreeEntries(String module, int mid, List<TariffModuleTreeSet.Entry> result, Calendar utilCalendar, PreparedStatement ps)
        throws SQLException
    {
        TariffTreeCache tariffTreeBuilder = TariffTreeCache.getInstance();

        ResultSet rs = ps.executeQuery();
        while( rs.next() )
        {
            int treeId = rs.getInt(1);
            Date dateFrom = rs.getDate(2);
            Date dateTo = rs.getDate(3);
            AtomicReference<TariffModuleTree> treeRef = tariffTreeBuilder.getModuleTree(con, treeId, mid, module);
            if( treeRef != null )
            {
                result.add(new TariffModuleTreeSet.Entry(treeRef,
                    TimeUtils.convertDateToMillisFrom(utilCalendar, dateFrom), 
                    TimeUtils.convertDateToMillisTo(utilCalendar, dateTo)));
            }
        }
        // Only the result set is closed; the statement stays open for the next call.
        rs.close();
    }

    /**
     * Освобождение подготовленных запросов в БД
     * @throws BGException
     */
    public void freeResources() throws BGException
    {
        try
        {
            // check skips statements never prepared or already closed, so calling freeResources
            // twice does no harm.
            if(check(realtimePersonalTariffPS))
                realtimePersonalTariffPS.close();
            if(check(realtimeTariffPS))
                realtimeTariffPS.close();
            if(check(dayPersonalTariffPS))
                dayPersonalTariffPS.close();
            if(check(dayTariffPS))
                dayTariffPS.close();
        }
        catch (SQLException e)
        {
            throw new BGException(e);
        }
    }

    private boolean check(PreparedStatement ps) throws SQLException {
        if(ps != null && !ps.isClosed())
            return true;

        return false;
    }

}
