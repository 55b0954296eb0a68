/*
 * Manages the per-module table of resource uses, where each row ties a resource to a contract for
 * a date range. Subclasses name the table, map rows and insert uses. This class reads uses joined
 * to contract data, replaces a resource's whole use list inside a savepoint, checks whether
 * resources were ever used, and frees or closes a contract's uses.
 */
package seltevo.billing.server.admin.resource.bean;

import seltevo.billing.common.TimeUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;

public abstract class ResourceUseManager<T extends ResourceUse> {
    protected Connection con;
    protected String tableName;
    protected int mid;

    public ResourceUseManager(Connection con, int mid) {
        this.con = con;
        this.mid = mid;
        // The table name is the base name, an underscore and mid. getTableName runs before
        // subclass fields are initialised.
        tableName = new StringBuilder(String.valueOf(getTableName())).append("_").append(mid).toString();
    }

    abstract protected T getResourceUseFromRs(ResultSet rs);

    protected abstract void insertResourceUseList(int resourceId, List<T> resourceUseList) throws Exception;

    protected abstract String getTableName();

    public List<T> getResourceUse(int resourceId) {
        List<T> result = new ArrayList<T>();
        try {
            // The LEFT JOIN keeps uses whose contract row is missing; their contract id reads as 0
            // and the title and comment as null. Rows come ordered by start date.
            StringBuilder query = new StringBuilder()
                .append("SELECT ruse.*, contract.id, contract.title, contract.comment FROM ")
                .append(tableName).append(" AS ruse ")
                .append("LEFT JOIN contract ON ruse.cid=contract.id ")
                .append("WHERE resource_id=? ORDER BY date1");
            PreparedStatement ps = con.prepareStatement(query.toString());
            ps.setInt(1, resourceId);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                T res = getResourceUseFromRs(rs);
                result.add(res);
            }
            rs.close();
            ps.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public void updateResourceUse(int resourceId, List<T> useList) throws BGException {
        boolean restoreAutoCommit = false;
        Savepoint savepoint = null;
        try {
            // If auto-commit was on, it is switched off and this method commits by itself. If the
            // caller already runs a transaction, committing is left to the caller.
            if (con.getAutoCommit()) {
                con.setAutoCommit(false);
                restoreAutoCommit = true;
            }
            // The savepoint lets a failure undo only this delete-and-insert, not earlier work in
            // the caller's transaction.
            savepoint = con.setSavepoint();
            // Deleting first and then inserting replaces the list as a whole, so an empty list
            // clears every use of the resource.
            String query = "DELETE FROM " + tableName + " WHERE resource_id=?";
            PreparedStatement psDel = con.prepareStatement(query);
            psDel.setInt(1, resourceId);
            psDel.executeUpdate();
            psDel.close();
            insertResourceUseList(resourceId, useList);
            if (restoreAutoCommit) {
                con.commit();
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (savepoint != null) {
                try {
                    con.rollback(savepoint);
                } catch (SQLException ex) {
                    ex.printStackTrace();
                }
            }
            // After the rollback the error is rethrown. Callers see this failure, unlike the other
            // methods here, which only print theirs.
            throw new BGException(e);
        } finally {
            // Auto-commit is restored only when this method turned it off; otherwise the caller's
            // setting stays.
            if (restoreAutoCommit) {
                try {
                    con.setAutoCommit(true);
                } catch (SQLException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    public boolean wasResourceUsed(String resourceId) {
        boolean result = false;
        try {
            // resourceId вставляются в запрос как есть, поэтому допускаются только числа через запятую
            if (resourceId == null || !resourceId.matches("[\\d\\s,]+")) {
                return result;
            }
            String query = new StringBuilder()
                .append("SELECT COUNT(*) FROM ").append(tableName)
                .append(" WHERE resource_id IN (").append(resourceId).append(" )").toString();
            PreparedStatement ps = con.prepareStatement(query);
            ResultSet rs = ps.executeQuery();
            // True when any listed id has at least one use row. A rejected list or a failed query
            // returns false.
            result = rs.next() && rs.getInt(1) > 0;
            rs.close();
            ps.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Reads columns by table-qualified labels, so the result set must come from a query that
     * aliases the use table as ruse and joins contract, as getResourceUse does.
     */
    protected void loadStandartResourceUseFromRs(ResourceUse ruse, ResultSet rs) throws Exception {
        ruse.setResourceId(rs.getInt("ruse.resource_id"));
        ruse.setDateFrom(rs.getDate("ruse.date1"));
        ruse.setDateTo(rs.getDate("ruse.date2"));
        ruse.setContractId(rs.getInt("contract.id"));
        ruse.setContractTitle(rs.getString("contract.title"));
        ruse.setContractComment(rs.getString("contract.comment"));
    }

    /**
     * Deletes every use of the contract, open or closed, across all resources in this table.
     */
    public void freeResources(int cid) {
        try {
            PreparedStatement ps = con.prepareStatement(new StringBuilder().append("DELETE FROM ").append(this.tableName).append(" WHERE cid=?").toString());
            ps.setInt(1, cid);
            ps.executeUpdate();
            ps.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void closeResourceUse(int cid, Date date) {
        try {
            // Sets the end date on every use of the contract, including uses already closed, so
            // their earlier date2 is overwritten. NumberResourceUseManager overrides this method
            // to close only open uses.
            PreparedStatement ps = con.prepareStatement(new StringBuilder().append("UPDATE ").append(this.tableName).append(" SET date2=? WHERE cid=?").toString());
            ps.setDate(1, TimeUtils.convertDateToSqlDate(date));
            ps.setInt(2, cid);
            ps.executeUpdate();
            ps.close();
        } catch(SQLException e) {
            e.printStackTrace();
        }
    }
}
