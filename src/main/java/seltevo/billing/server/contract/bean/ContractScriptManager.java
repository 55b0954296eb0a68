/*
 * Reads and writes rows of the contract_script table through a JDBC connection supplied by the
 * caller, turning each row into a ContractScript with loadFromRS. Lookups return a contract's
 * scripts ordered by date1, filtered to a day they are valid on, or a single row found by id or by
 * contract and script id. updateContractScript inserts or updates depending on whether the id
 * string is "new", and the delete methods remove rows by id, by script id, or by script id within
 * a set of contracts. Query and delete methods print failures and carry on, so a failed lookup
 * yields null or a partly filled list, while updateContractScript rethrows.
 */
package seltevo.billing.server.contract.bean;

import seltevo.billing.common.TimeUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;

public class ContractScriptManager
{
    /**
     * Shared by every call; no method here closes it, so its lifetime stays with the caller.
     */
    private Connection con;

    public ContractScriptManager(Connection con)
    {
        this.con = con;
    }

    /**
     * Returns every script row of contract cid in ascending date1 order; an unknown cid or a
     * failed query gives an empty or partial list, never null.
     */
    public List<ContractScript> getContractScriptList(int cid) 
    {
        List<ContractScript> result = new ArrayList<ContractScript>();
        try
        {
            String query = "SELECT * FROM contract_script"
                    +" WHERE cid=?"
                    +" ORDER BY date1";
            PreparedStatement ps = con.prepareStatement(query);
            ps.setInt(1, cid);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                ContractScript script = new ContractScript();
                loadFromRS(script, rs);
                result.add(script);
            }
            rs.close();
            ps.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * Keeps only rows valid on the given day: both bounds are inclusive and a NULL bound is open,
     * so a row with NULL date1 and date2 equal to the query day still matches. The query has no
     * ORDER BY, so rows come back in no fixed order.
     */
    public List<ContractScript> getContractScriptList(int cid, Calendar date) {
        List<ContractScript> result = new ArrayList<ContractScript>();
        try
        {
            String query = "SELECT * FROM contract_script"+
                    " WHERE cid=?" +
                    " AND (date1 IS NULL OR date1<=?)" +
                    " AND (date2 IS NULL OR date2>=?)";
            PreparedStatement ps = con.prepareStatement(query);

            ps.setInt(1, cid);
            // The same converted day feeds both the lower-bound and the upper-bound check.
            ps.setDate(2, TimeUtils.convertCalendarToSqlDate(date));
            ps.setDate(3, TimeUtils.convertCalendarToSqlDate(date));
            ResultSet rs = ps.executeQuery();
            while (rs.next())
            {
                ContractScript contractScript = new ContractScript();
                loadFromRS(contractScript, rs);
                result.add(contractScript);
            }
            rs.close();
            ps.close();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * Returns null when no row has this id or when the query fails.
     */
    public ContractScript getContractScriptById(int id)
    {
        ContractScript result = null;
        try
        {
            String query = "SELECT * FROM contract_script"+
                    " WHERE id=?";
            PreparedStatement ps = con.prepareStatement(query);
            ps.setInt(1, id);
            ResultSet rs = ps.executeQuery();
            if (rs.next())
            {
                result = new ContractScript();
                loadFromRS(result, rs);
            }
            rs.close();
            ps.close();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return result;
    }

    @Deprecated
    public ContractScript getContractScriptByID(int id)
    {
        return getContractScriptById(id);
    }

    /**
     * If several rows share this contract and script id, only the first one the database returns
     * is mapped; with no ORDER BY, which row that is is not fixed.
     */
    public ContractScript getContractScriptByScriptId(int cid, int scriptId)
    {
        ContractScript result = null;
        try
        {
            String query = "SELECT * FROM contract_script"+
                    " WHERE cid=? AND script_id=?";
            PreparedStatement ps = con.prepareStatement(query);
            ps.setInt(1, cid);
            ps.setInt(2, scriptId);
            ResultSet rs = ps.executeQuery();
            if (rs.next())
            {
                result = new ContractScript();
                loadFromRS(result, rs);
            }
            rs.close();
            ps.close();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return result;
    }

    @Deprecated
    public ContractScript getContractScriptByScriptID(int cid, int scriptId)
    {
        return getContractScriptByScriptId(cid, scriptId);
    }

    /**
     * Saves value: id "new" inserts a row and stores the generated key back into value, while any
     * other id is parsed as an integer, that row is updated and value receives the same number. A
     * non-numeric id parses to -1, so the UPDATE matches no row yet value still gets id -1.
     * Failures, including a null id, are rethrown wrapped in RuntimeException.
     */
    public void updateContractScript(String id, ContractScript value)
    {
        try
        {
            String query = null;
            PreparedStatement ps = null;
            if ( id.equals("new") )
            {
                query = "INSERT INTO contract_script"+
                        " ( cid, date1, date2, script_id, comment)"+
                        " VALUES (?, ?, ?, ?, ?)";
                ps = con.prepareStatement(query, Statement.RETURN_GENERATED_KEYS);
            }
            else
            {
                query = "UPDATE contract_script"
                        +" SET cid=?, date1=?, date2=?, script_id=?, comment=?"
                        +" WHERE id=?";
                ps = con.prepareStatement(query);
                // Parameter 6 exists only in the UPDATE form; the five shared parameters are bound
                // below for both branches.
                ps.setInt(6, Utils.parseInt(id, -1));
            }
            ps.setInt(1, value.getContractId());
            ps.setDate(2, TimeUtils.convertCalendarToSqlDate(value.getDate1()));
            ps.setDate(3, TimeUtils.convertCalendarToSqlDate(value.getDate2()));
            ps.setInt(4, value.getScriptId());
            ps.setString(5, value.getComment());
            ps.executeUpdate();
            if ( id.equals("new") )
            {
                // Must come after executeUpdate, because the generated key exists only once the
                // insert has run.
                value.setId(ServerUtils.lastInsertId(ps));
            }
            else
            {
                value.setId(Utils.parseInt(id, -1));
            }
            ps.close();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }
    }

    public void deleteContractScript(int id)
    {
        try
        {
            String query = "DELETE FROM contract_script"
                    +" WHERE id=?";
            PreparedStatement ps = con.prepareStatement(query);
            ps.setInt(1, id);
            ps.executeUpdate();
            ps.close();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Removes this script from every contract at once.
     */
    public void deleteScript(int scriptId)
    {
        try
        {
            String query = "DELETE FROM contract_script"
                    +" WHERE script_id=?";
            PreparedStatement ps = con.prepareStatement(query);
            ps.setInt(1, scriptId);
            ps.executeUpdate();
            ps.close();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Returns early on a null or empty list, which also keeps an empty IN () clause out of the
     * SQL.
     */
    public void deleteScript(int scriptId, List<Integer> cids)
    {
        if (cids == null || cids.isEmpty()) return;
        
        try
        {
            // The contract ids go into the IN list as text produced by Utils.toString, while
            // scriptId stays a bound parameter.
            String query = new StringBuilder("DELETE FROM contract_script")
                    .append(" WHERE script_id=?")
                    .append(" AND cid IN (")
                    .append(Utils.toString(cids)).append(")")
                    .toString();
            PreparedStatement ps = con.prepareStatement(query);
            ps.setInt(1, scriptId);
            ps.executeUpdate();
            ps.close();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * The single row mapping shared by all three lookups: columns are read by name, and date1 and
     * date2 are converted to Calendar through TimeUtils.
     */
    private static void loadFromRS(ContractScript script, ResultSet rs) throws SQLException
    {
        script.setId(rs.getInt("id"));
        script.setContractId(rs.getInt("cid"));
        script.setDate1(TimeUtils.convertDateToCalendar(rs.getDate("date1")));
        script.setDate2(TimeUtils.convertDateToCalendar(rs.getDate("date2")));
        script.setScriptId(rs.getInt("script_id"));
        script.setComment(rs.getString("comment"));
    }
}
