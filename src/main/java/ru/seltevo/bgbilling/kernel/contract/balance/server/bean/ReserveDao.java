/*
 * Stores and reads contract fund reserves in contract_reserve and keeps a per-contract running
 * total in contract_reserve_total. Saving a new reserve inserts it, commits, and, if it has an end
 * date, schedules a ReserveJob that closes it at that moment. closeReserve marks an open reserve
 * as closed. recalculationSumReserve rebuilds a contract's total from the reserves active now and
 * then climbs to the head contract. getReserveSum and getBalanceWithReserve read that stored
 * total, so they are only as current as the last recalculation.
 */
package ru.seltevo.bgbilling.kernel.contract.balance.server.bean;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.contract.bean.ContractUtils;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractDao;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Reserve;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.model.AbstractIdDao;
import ru.seltevo.common.model.Period;
import ru.seltevo.oss.kernel.job.server.JobScheduler;

public class ReserveDao extends AbstractIdDao<Reserve> {
    /**
     * The name is padded with spaces, as is the reserve table name below, because queries
     * concatenate it directly between SQL keywords.
     */
    private static final String TABLE_RESERVE_TOTAL = " contract_reserve_total ";
    private static final Logger logger = Logger.getLogger(BalanceDao.class);

    /**
     * таблица, в которой хранятся резервы.
     */
    public ReserveDao(Connection con) {
        // The padding spaces are required: several queries glue tableName straight onto FROM,
        // UPDATE, SET or WHERE with no space of their own.
        super(con, -1, " contract_reserve ");
    }

    /**
     * является ли использованным тип резервирования
     *
     * @param reserveTypeId
     * @return
     * @throws BGException
     */
    public boolean isUseReserveType(int reserveTypeId) throws BGException {
        // Any single row with this type id is enough; only the existence of a row is checked, not
        // its contents.
        try (PreparedStatement ps = con.prepareStatement("SELECT * FROM " + tableName + " WHERE typeId=" + reserveTypeId)) {
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                return true;
            }
        } catch (SQLException ex) {
            throw new BGException(ex);
        }
        return false;
    }

    @Override
    protected void updateImpl(Reserve reserve) throws BGException, SQLException {
        StringBuilder query;
        PreparedStatement ps;
        if (reserve.getId() < 1) {
            query = new StringBuilder();
            // The insert is positional, so it follows the table's column order: id, cid, typeId,
            // sum, dateCreate, dateTo, dateClose, comment. That is the same order as the select in
            // getReserveList. The id 0 lets the database assign the key, and the creation time is
            // the server's NOW().
            query.append("INSERT INTO ").append(tableName).append(" VALUES(0,?,?,?,NOW(),?,?,?)");
            ps = con.prepareStatement(query.toString(), Statement.RETURN_GENERATED_KEYS);
            ps.setInt(1, reserve.getContractId());
            ps.setInt(2, reserve.getTypeId());
            ps.setBigDecimal(3, reserve.getSum());
            // Only the period's end is stored. Its start is not written, and getFromRS rebuilds
            // the period from dateCreate, so a reloaded reserve always starts at its creation
            // time.
            ps.setTimestamp(4, reserve.getPeriod() != null ? TimeUtils.convertDateToTimestamp(reserve.getPeriod().getDateTo()) : null);
            // A new reserve is always open; dateClose is set later only by closeReserve.
            ps.setTimestamp(5, null);
            ps.setString(6, reserve.getComment());
            ps.executeUpdate();
            // The insert is committed here, before the closing job is scheduled, so the job can
            // find the row.
            con.commit();

            // добавление задания
            if (reserve.getPeriod() != null && reserve.getPeriod().getDateTo() != null) {
                addReservJob(reserve.getPeriod().getDateTo(), ServerUtils.lastInsertId(ps));
            }
            reserve.setId(ServerUtils.lastInsertId(ps));
        } else {
            query = new StringBuilder();
            // Existing reserves change only type, comment and sum. Contract, dates and any
            // scheduled closing job stay as they were, and this branch does not commit.
            query.append("UPDATE").append(tableName).append("SET typeId=?, comment=?, sum=? WHERE id=").append(reserve.getId());
            ps = con.prepareStatement(query.toString());
            ps.setInt(1, reserve.getTypeId());
            ps.setString(2, reserve.getComment());
            ps.setBigDecimal(3, reserve.getSum());
            ps.executeUpdate();
        }
        ps.close();
    }

    /**
     * возвращает список резреваов договора. Период не задан - ищет без ограничений по периоду.
     *
     * @param cid
     * @param period
     * @param reserveMembers
     * @return
     * @throws BGException
     */
    public List<Reserve> getReserveList(int cid, Period period, int reserveMembers) throws BGException {
        String cids = ContractUtils.getCidsStringForQuery(cid, reserveMembers, con);
        // A null id list means there are no contracts to search, so an empty list is returned
        // instead of running the query.
        if (cids == null) {
            return new ArrayList<>();
        }

        StringBuilder query = new StringBuilder();
        query.append("SELECT cr.id,cr.cid,cr.typeId,cr.sum,cr.dateCreate,cr.dateTo,cr.dateClose,cr.comment FROM  ").append(tableName).append(" cr WHERE cid IN(").append(cids).append(")");
        if (period != null) {
            // This keeps reserves that overlap the period. A reserve matches if it is closed or
            // ends on or after the start, or has neither date, and if it was created on or before
            // the end. A NULL bound makes its side true. For example, with the period 1–31 March,
            // a reserve created 10 February with dateTo 5 March is included.
            query.append(" AND (? IS NULL OR(cr.dateClose IS NOT NULL AND cr.dateClose>=?) OR(cr.dateTo IS NOT NULL AND cr.dateTo>=?) OR(cr.dateClose IS NULL AND cr.dateTo IS NULL) ) AND (? IS NULL OR cr.dateCreate<=?)");
        }
        query.append(" ORDER BY cr.dateCreate");
        try (PreparedStatement ps = con.prepareStatement(query.toString())) {
            if (period != null) {
                // Parameters 1–3 all carry the period start and 4–5 the period end, matching the
                // order of the placeholders above.
                ps.setTimestamp(1, TimeUtils.convertDateToTimestamp(period.getDateFrom()));
                ps.setTimestamp(2, TimeUtils.convertDateToTimestamp(period.getDateFrom()));
                ps.setTimestamp(3, TimeUtils.convertDateToTimestamp(period.getDateFrom()));
                ps.setTimestamp(4, TimeUtils.convertDateToTimestamp(period.getDateTo()));
                ps.setTimestamp(5, TimeUtils.convertDateToTimestamp(period.getDateTo()));
            }

            return getListFromRS(ps.executeQuery());
        } catch (SQLException ex) {
            throw new BGException(ex);
        }
    }

    /**
     * Закрывает резерв. Закрыть можно, если он существует и ещё не закрыт.
     *
     * @param reserveId
     * @return
     * @throws BGException
     */
    public boolean closeReserve(int reserveId) throws BGException {
        boolean result = false;
        try {
            // The aggregate always yields one row. COUNT(*)=1 confirms the id exists, and
            // dateClose IS NULL confirms the reserve is still open, so a missing or already closed
            // id gives false and nothing is written.
            PreparedStatement ps = con.prepareStatement("SELECT IF(cr.dateClose IS NULL AND COUNT(*)=1 ,TRUE ,FALSE ) as result FROM" + tableName + " cr WHERE id=" + reserveId);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                result = rs.getBoolean("result");
            }
            rs.close();
            ps.close();

            if (result) {
                // Closing stamps the server's current time and commits at once. The result is true
                // only when this call performed the close.
                ps = con.prepareStatement("UPDATE " + tableName + "SET dateClose=NOW() WHERE id=" + reserveId);
                ps.executeUpdate();
                ps.close();
                con.commit();
            }

        } catch (SQLException ex) {
            throw new BGException(ex);
        }

        return result;
    }

    /**
     * Возвращает сумму зарезарвированных средств для договора и всех его подчиненных договоров.
     *
     * @param cid идентификатор договора.
     * @return сумма зарезервированных средств.
     * @throws BGException
     */
    public BigDecimal getReserveSum(int cid) throws BGException {
        BigDecimal sum = new BigDecimal(0);
        // Reads the stored total kept by recalculationSumReserve rather than summing reserves. If
        // the contract has no total row, zero is returned.
        try (PreparedStatement ps = con.prepareStatement("SELECT sum FROM " + TABLE_RESERVE_TOTAL + " WHERE cid=" + cid)) {
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                sum = rs.getBigDecimal("sum");
            }
        } catch (SQLException ex) {
            throw new BGException(ex);
        }
        return sum;
    }

    public BigDecimal getReserveSumByDate(int cid, Date date) throws BGException {
        BigDecimal sum = new BigDecimal(0);
        // Mode 2 picks the set of related contracts from ContractUtils. A null list returns zero.
        String cids = ContractUtils.getCidsStringForQuery(cid, 2, con);
        if (cids == null) {
            return sum;
        }

        // A reserve counts if it was created by the date and was not closed before it; one closed
        // exactly at the date still counts.
        try (PreparedStatement ps = con.prepareStatement("SELECT SUM(sum) as sum FROM" + tableName + "WHERE cid IN (" + cids + ") AND dateCreate<=? AND (dateClose IS NULL OR dateClose>=?)")) {
            ps.setTimestamp(1, TimeUtils.convertDateToTimestamp(date));
            ps.setTimestamp(2, TimeUtils.convertDateToTimestamp(date));
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                sum = rs.getBigDecimal("sum");
            }
        } catch (SQLException ex) {
            throw new BGException(ex);
        }
        // SUM over no rows gives NULL, which is turned into zero here.
        return sum == null ? BigDecimal.ZERO : sum;
    }

    /**
     * пересчет общей суммы резерва после создания/очистки резерва
     *
     * @param cid
     * @throws BGException
     */
    public void recalculationSumReserve(int cid) throws BGException {
        try {
            ContractDao dao = new ContractDao(con, 0);
            Contract contract = dao.get(cid);

            BigDecimal sum = BigDecimal.ZERO;
            // Unlike getReserveSumByDate, a reserve closed exactly now is excluded here
            // (dateClose>NOW() is strict).
            PreparedStatement ps = con.prepareStatement("SELECT SUM(sum) as sum FROM" + tableName + "WHERE cid=" + cid + " AND dateCreate<=NOW() AND (dateClose IS NULL OR dateClose>NOW() )");
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                sum = rs.getBigDecimal("sum") == null ? BigDecimal.ZERO : rs.getBigDecimal("sum");
            }
            rs.close();
            ps.close();

            // A head contract's total also includes the active reserves of sub-contracts whose
            // scid is this contract and whose sub_mode is 0. For example, own reserves of 100 and
            // 50 plus 30 on such a sub give a total of 180.
            if (contract.isSuper()) {
                ps = con.prepareStatement("SELECT SUM(cr.sum) as subSum FROM" + tableName + "cr LEFT JOIN contract c ON c.id=cr.cid WHERE c.scid=" + cid + " AND c.sub_mode=? AND dateCreate<=NOW() AND (dateClose IS NULL OR dateClose>NOW())");
                ps.setInt(1, 0);
                rs = ps.executeQuery();
                if (rs.next()) {
                    sum = sum.add(rs.getBigDecimal("subSum") == null ? BigDecimal.ZERO : rs.getBigDecimal("subSum"));
                }
                ps.close();
                rs.close();
            }

            // This is an upsert keyed on cid: the first call creates the total row, and later
            // calls overwrite its sum. It does not commit, so the caller's transaction decides.
            ps = con.prepareStatement("INSERT INTO " + TABLE_RESERVE_TOTAL + " SET cid=" + cid + ", sum=? ON DUPLICATE KEY UPDATE sum=?");
            ps.setBigDecimal(1, sum);
            ps.setBigDecimal(2, sum);
            ps.executeUpdate();
            ps.close();

            // After a dependent sub-contract's total changes, the head contract is recalculated so
            // its total includes the new figure.
            if (contract.isDependSub()) {
                // обновление итоговой суммы в головном договоре
                recalculationSumReserve(contract.getSuperCid());
            }
        } catch (SQLException ex) {
            throw new BGException(ex);
        }
    }

    /**
     * возвращает баланс с учетом резервирования (если стоит настройка учета резерава в балансе).
     *
     * @param contract
     * @param balance
     * @return
     * @throws BGException
     */
    public BigDecimal getBalanceWithReserve(Contract contract, BigDecimal balance, Calendar calendar) throws BGException {
        // With the flag off, the balance is returned unchanged.
        if(flagReserve){
            // проверка текущего периода
            Calendar calendar2 = Calendar.getInstance();
            // Reserves are subtracted only when the given calendar falls in the current year and
            // month. Any other month returns the balance as given.
            if(calendar.get(Calendar.YEAR)!=calendar2.get(Calendar.YEAR) || calendar.get(Calendar.MONTH)!=calendar2.get(Calendar.MONTH)){
                return balance;
            }

            // если договор зависимый субдоговор, то вычитаем сумму резервов головного договора
            if(contract.isDependSub()){
                // A dependent sub-contract is charged with its head contract's stored total. For
                // example, a balance of 500 with a head total of 180 gives 320.
                return balance.subtract(getReserveSum(contract.getSuperCid()));
            }else {
                return balance.subtract(getReserveSum(contract.getId()));
            }
        }
        return balance;
    }

    /**
     * флаг показывающий нужно ли учитывать резерв в балансе.
     */
    public static final boolean flagReserve;

    static {
        boolean _flagReserve = false;
        try {
            _flagReserve = Setup.getSetup().getBoolean("contract.balance.reserve.influenceToBalance", false);
        }catch (Throwable t){
            logger.error(t.getMessage(), t);
        }

        flagReserve = _flagReserve;
    }

    @Override
    protected Reserve getFromRS(ResultSet rs) throws SQLException, BGException {
        // The reserve period runs from creation (dateCreate) to the planned end (dateTo). The
        // actual closing time is passed separately.
        return new Reserve(rs.getInt("id"), rs.getInt("cid"), rs.getInt("typeId"), new Period(rs.getTimestamp("dateCreate"), rs.getTimestamp("dateTo")), rs.getTimestamp("dateClose"), rs.getBigDecimal("sum"), rs.getString("comment"));
    }


    private void addReservJob(Date date, int reserveId) throws BGException {
        JobScheduler jobExecutor = JobScheduler.getInstance("reserve", 0);
        HashMap<String, String> map = new HashMap<>();
        map.put("reserveId", Integer.toString(reserveId));
        // The job runs at the reserve's end date and receives the id as a string parameter, which
        // ReserveJob parses back.
        jobExecutor.schedule(ReserveJob.class, new ParameterMap.DefaultParameterMap(map), date);
    }
}
