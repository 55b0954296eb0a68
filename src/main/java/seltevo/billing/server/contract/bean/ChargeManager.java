/*
 * Reads, lists, deletes and saves rows of contract_charge, running every statement on the JDBC
 * connection given to the constructor. getChargeList builds a filtered query over one contract or
 * its related contracts, and the shorter overloads fill in defaults for it. getChargeById and
 * getChargeList both turn rows into Charge objects through getChargeFromRs. updateCharge chooses
 * insert or update from the charge id and writes a newly generated id back into the charge.
 * getTypeTitleMap reads the catalog of charge types.
 */
package seltevo.billing.server.contract.bean;

import seltevo.billing.common.TimeUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.model.Period;

/**
 * Реализует работу с начислениями на контракты.
 *
 * @deprecated
 */
@Deprecated
public class ChargeManager {
    /**
     * All methods share this connection, and the class never closes it.
     */
    private Connection con;

    public ChargeManager(Connection con) {
        this.con = con;
    }

    public Charge getChargeById(int id) throws SQLException {
        // Stays null when no row has the id, so callers must check for null.
        Charge result = null;
        String query = "SELECT * FROM contract_charge WHERE id=?";
        PreparedStatement ps = con.prepareStatement(query);
        ps.setInt(1, id);
        ResultSet rs = ps.executeQuery();
        if (rs.next()) {
            result = getChargeFromRs(rs);
        }
        rs.close();
        ps.close();
        return result;
    }

    /**
     * ContractUtils turns cid and members into the text of an IN list. Its BGException is rethrown
     * as SQLException, so callers handle a single exception type.
     */
    public List<Charge> getChargeList(int cid, int chargeTypeId, Period period, int members)
            throws SQLException {
        List<Charge> result = new ArrayList<Charge>();

        String cids = null;

        try {
            cids = ContractUtils.getCidsStringForQuery(cid, members, con);
        } catch (BGException e) {
            throw new SQLException(e);
        }

        // A null list of contract ids means nothing to search, so an empty list is returned
        // without querying.
        if (cids == null) {
            return result;
        }

        Date dateFrom = null;
        Date dateTo = null;

        if (period != null) {
            dateFrom = period.getDateFrom();
            dateTo = period.getDateTo();
        }

        // The contract ids are placed in the SQL text. The type and date filters go in as bound
        // parameters below.
        StringBuilder query = new StringBuilder(
                "SELECT c.id, c.cid, c.comment, c.dt, c.pt, c.summa, c.uid, c.lm FROM contract_charge c "
                        + "WHERE c.cid IN(").append(cids).append(")");
        // Filters are appended in the same order in which they are bound below, so index stays in
        // step. For example, type 5 with only an end date gives "pt=?" at position 1 and "dt <= ?"
        // at position 2.
        if (chargeTypeId > 0) {
            query.append(" AND c.pt=?");
        }
        // Both bounds are inclusive. A period with a null start or end leaves that side open.
        if (dateFrom != null) {
            query.append(" AND c.dt >= ?");
        }
        if (dateTo != null) {
            query.append(" AND c.dt <= ?");
        }
        // Rows come back in ascending date order.
        query.append(" ORDER BY dt");

        PreparedStatement ps = con.prepareStatement(query.toString());
        int index = 1;
        if (chargeTypeId > 0) {
            ps.setInt(index++, chargeTypeId);
        }
        if (dateFrom != null) {
            ps.setDate(index++, TimeUtils.convertDateToSqlDate(dateFrom));
        }
        if (dateTo != null) {
            ps.setDate(index++, TimeUtils.convertDateToSqlDate(dateTo));
        }
        ResultSet rs = ps.executeQuery();
        while (rs.next()) {
            result.add(getChargeFromRs(rs));
        }
        rs.close();
        ps.close();
        return result;
    }

    public List<Charge> getChargeList(int cid, int chargeTypeId, Period period) throws SQLException {
        // members is fixed at 1 here.
        return getChargeList(cid, chargeTypeId, period, 1);
    }

    public List<Charge> getChargeList(int cid) throws SQLException {
        // A type id of -1 fails the greater-than-zero test, so this returns charges of every type
        // with no date limits.
        return getChargeList(cid, -1);
    }

    public List<Charge> getChargeList(int cid, int chargeTypeId) throws SQLException {
        return getChargeList(cid, chargeTypeId, null, 1);
    }

    /**
     * Deleting an id that has no row does nothing, because the update count is ignored.
     */
    public void deleteCharge(int id) throws SQLException {
        String query = "DELETE FROM contract_charge WHERE id=?";
        PreparedStatement ps = con.prepareStatement(query);
        ps.setInt(1, id);
        ps.executeUpdate();
        ps.close();
    }

    /**
     * Сохраняет в БД объект начисления. Если параметр id > 0, то выполняется
     * update, иначе insert.
     *
     * @param charge начисление
     * @throws BGException
     */
    public void updateCharge(Charge charge) throws BGException {
        if (charge == null) {
            throw new BGException("Charge is null!");
        }
        try {
            int index = 1;
            String query = null;
            PreparedStatement ps = null;
            // An id of zero or less means the charge is new. The insert asks for generated keys so
            // ServerUtils.lastInsertId can read them afterwards.
            if (charge.getId() <= 0) {
                query = "INSERT INTO contract_charge SET dt=?, cid=?, pt=?, uid=?, summa=?, comment=?";
                ps = con.prepareStatement(query, Statement.RETURN_GENERATED_KEYS);
            } else {
                query = "UPDATE contract_charge SET dt=?, cid=?, pt=?, uid=?, summa=?, comment=? WHERE id=?";
                ps = con.prepareStatement(query);
            }
            // Both statements take the same six values in the same order. Only the update adds the
            // id as a seventh parameter.
            ps.setDate(index++, TimeUtils.convertDateToSqlDate(charge.getDate()));
            ps.setInt(index++, charge.getContractId());
            ps.setInt(index++, charge.getTypeId());
            ps.setInt(index++, charge.getUserId());
            ps.setBigDecimal(index++, charge.getSum());
            ps.setString(index++, charge.getComment());
            if (charge.getId() > 0) {
                ps.setInt(index++, charge.getId());
            }
            ps.executeUpdate();
            // Storing the new id on the charge makes a second call update the same row instead of
            // inserting a duplicate.
            if (charge.getId() <= 0) {
                charge.setId(ServerUtils.lastInsertId(ps));
            }
            ps.close();
        } catch (SQLException ex) {
            // SQL errors reach the caller as BGException, unlike the other methods, which throw
            // SQLException.
            throw new BGException(ex);
        }
    }

    /**
     * Предоставляет сведения о типах начислений.
     *
     * @return Map &lt;id типа, название типа&gt;
     */
    public Map<Integer, String> getTypeTitleMap() {
        // On an SQLException the stack trace is printed and the entries read so far are returned,
        // so the map may be empty.
        HashMap<Integer, String> map = new HashMap<Integer, String>();
        String query = "SELECT id,title FROM contract_charge_types";
        try (PreparedStatement ps = con.prepareStatement(query)) {
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // If two rows share an id, the later row's title replaces the earlier one.
                    map.put(rs.getInt("id"), rs.getString("title"));
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return map;
    }

    /**
     * Получает начисление из ResultSet.
     *
     * @param rs ResultSet для получения начисления
     * @return начисление
     * @throws SQLException
     */
    private Charge getChargeFromRs(ResultSet rs) throws SQLException {
        // Columns are read by name, so any query feeding this method must select id, cid, comment,
        // dt, pt, summa, uid and lm. The SELECT * and the explicit column list above both do.
        Charge result = new Charge();
        result.setId(rs.getInt("id"));
        result.setContractId(rs.getInt("cid"));
        result.setComment(rs.getString("comment"));
        result.setDate(rs.getDate("dt"));
        result.setTypeId(rs.getInt("pt"));
        result.setSum(rs.getBigDecimal("summa"));
        result.setUserId(rs.getInt("uid"));
        result.setTimeChange(rs.getTimestamp("lm"));
        return result;
    }
}
