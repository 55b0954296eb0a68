/*
 * Reads and writes rows of the contract_service table over a caller-supplied JDBC connection,
 * turning each row into a ContractService through getFromRS. Lookups select a contract's services
 * by module (joining the service table on mid), by a day the service must cover, by a date range
 * it must overlap, or by row id; getContractServiceSet reduces the day lookup to a set of service
 * ids. updateContractService inserts or updates depending on the id string, and the delete methods
 * remove rows by id, by contract and module, or by a comma-separated id list. SQL failures are
 * printed and not rethrown, leaving empty lists, null or unchanged rows.
 */
package seltevo.billing.server.contract.bean;

import seltevo.billing.common.TimeUtils;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;

public class ContractServiceManager
{
    /**
     * No method here closes this connection; the caller owns it.
     */
    private Connection con;

    public ContractServiceManager(Connection con)
    {
        this.con = con;
    }

    /**
     * The mid test sits in the join condition, so the inner join drops services of other modules;
     * titleLoad is true because this is the only query here that names service.title in its select
     * list.
     */
    public List<ContractService> getContractServiceList(int cid, int mid)
    {
        List<ContractService> result = new ArrayList<ContractService>();
        try
        {
            String query = "SELECT contract_service.*, service.title FROM contract_service"
                    +" INNER JOIN service ON contract_service.sid=service.id"
                    +" AND service.mid=?"
                    +" WHERE cid=?";
            PreparedStatement ps = con.prepareStatement(query);
            ps.setInt(1, mid);
            ps.setInt(2, cid);
            ResultSet rs = ps.executeQuery();
            while (rs.next())
            {
                result.add(getFromRS(rs, true));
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
     * Return list of contract services by query date
     * @param cid Contract identifier
     * @param date Date of the query
     * @return List of <code>ContractService</code> if service active at <code>date</code>
     */
    public List<ContractService> getContractServiceList(int cid, Calendar date)
    {
        List<ContractService> result = new ArrayList<ContractService>();
        try
        {
            // A row matches when the bound day is SQL NULL, or when date1 is on or before it and
            // date2 is NULL or on or after it. date1 has no NULL check, so once a day is given a
            // row with NULL date1 is skipped, since NULL<=day is unknown in SQL.
            String query =
                    "SELECT * FROM contract_service WHERE cid=? AND " +
                            "( ? IS NULL OR ( (date1<=?) AND (date2 IS NULL OR date2>=?) ) ) ORDER BY date1";
            PreparedStatement ps = con.prepareStatement(query);
            // One converted value is bound three times: once for the NULL test and once for each
            // bound.
            java.sql.Date sqlDate = TimeUtils.convertCalendarToSqlDate(date);

            ps.setInt(1, cid);
            ps.setDate(2, sqlDate);
            ps.setDate(3, sqlDate);
            ps.setDate(4, sqlDate);
            ResultSet rs = ps.executeQuery();
            while (rs.next())
            {
                result.add(getFromRS(rs, false));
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
     * Applies the same day rule as the Calendar version, narrowed to services whose service row
     * has the given mid; the java.util.Date is converted with convertDateToSqlDate.
     */
    public List<ContractService> getContractServiceList(int cid, int mid, java.util.Date date)
    {
        List<ContractService> result = new ArrayList<ContractService>();
        try
        {
            String query = "SELECT * FROM contract_service as cs "
                    +" INNER JOIN service ON cs.sid=service.id "
                    +" WHERE cs.cid=? AND (? IS NULL OR ((cs.date1<=?) AND (cs.date2 IS NULL OR cs.date2>=?)))"
                    +" AND service.mid=? ORDER BY cs.date1";
            PreparedStatement ps = con.prepareStatement(query);
            java.sql.Date sqlDate = TimeUtils.convertDateToSqlDate(date);

            ps.setInt(1, cid);
            ps.setDate(2, sqlDate);
            ps.setDate(3, sqlDate);
            ps.setDate(4, sqlDate);
            ps.setInt(5, mid);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) result.add(getFromRS(rs, false));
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
     * Возвращает идентификаторы услуг договора, действительные в момент даты
     */
    public Set<Integer> getContractServiceSet(int cid, java.util.Date date)
    {
        // The HashSet collapses repeats, so a service attached by two rows that both cover the day
        // appears once, and order is lost.
        Set<Integer> result = new HashSet<Integer>();
        for (ContractService cs : getContractServiceList(cid, TimeUtils.convertDateToCalendar(date)))
        {
            result.add(cs.getServiceId());
        }
        return result;
    }

    public ContractService getContractServiceById(int id)
    {
        ContractService result = null;
        try
        {
            String query = "SELECT * FROM contract_service WHERE id=?";
            PreparedStatement ps = con.prepareStatement(query);
            ps.setInt(1, id);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) result = getFromRS(rs, false);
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
    public ContractService getContractServiceByID(int id)
    {
        return getContractServiceById(id);
    }

    /**
     * Follows the same insert-or-update rule as for scripts: "new" inserts and stores the
     * generated key in value, and any other id is parsed, a non-numeric one giving -1, and
     * updated. Failures are only printed, so if the statement fails value keeps its previous id.
     */
    public void updateContractService(String id, ContractService value)
    {
        try
        {
            String query;
            PreparedStatement ps;
            if (id.equals("new"))
            {
                query = "INSERT INTO contract_service (cid, sid, date1, date2, comment) VALUES (?, ?, ?, ?, ?)";
                ps = con.prepareStatement(query, Statement.RETURN_GENERATED_KEYS);
            }
            else
            {
                query = "UPDATE contract_service SET cid=?, sid=?, date1=?, date2=?, comment=? WHERE id=?";
                ps = con.prepareStatement(query);
                ps.setInt(6, Utils.parseInt(id, -1));
            }
            ps.setInt(1, value.getContractId());
            ps.setInt(2, value.getServiceId());
            ps.setDate(3, TimeUtils.convertDateToSqlDate(value.getDateFrom()));
            ps.setDate(4, TimeUtils.convertDateToSqlDate(value.getDateTo()));
            ps.setString(5, value.getComment());
            ps.executeUpdate();
            if (id.equals("new"))
            {
                // Read after executeUpdate, once the generated key exists.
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
        }
    }

    public void deleteContractService(int id)
    {
        try
        {
            PreparedStatement ps = con.prepareStatement("DELETE FROM contract_service WHERE id=?");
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
     * Works in two passes: it first collects the ids of the contract's rows whose service has
     * module mid, then deletes them all in one statement. The WHERE test on csrv.cid drops the
     * NULL rows the LEFT JOIN would add, so only existing contract_service ids are collected.
     */
    public void deleteContractService(int cid, int mid)
    {
        try
        {
            String query = "SELECT csrv.id"+
                    " FROM service as srv"+
                    " LEFT JOIN contract_service as csrv ON csrv.sid=srv.id"+
                    " WHERE srv.mid=? AND csrv.cid=?";
            PreparedStatement ps = con.prepareStatement(query);
            ps.setInt(1, mid);
            ps.setInt(2, cid);
            ResultSet rs = ps.executeQuery();
            // Built as text; for example, rows 4 and 9 give "4,9", with a comma written only
            // before the second and later ids.
            String idlist = "";
            while (rs.next())
            {
                if (Utils.notBlankString(idlist))
                {
                    idlist += ",";
                }
                idlist += rs.getInt(1);
            }
            rs.close();
            ps.close();
            // Skipping an empty list avoids running DELETE with an empty IN ().
            if (Utils.notBlankString(idlist))
            {
                query = "DELETE FROM contract_service WHERE id IN (" + idlist + ")";
                ps = con.prepareStatement(query);
                ps.executeUpdate();
                ps.close();
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * @param ids comma-separated list of contract service identifiers
     */
    public void deleteContractService(String ids)
    {
        try
        {
            // rebuild the list from parsed numbers so nothing else reaches the query
            StringBuilder idList = new StringBuilder();
            // A null ids fails here with NullPointerException, which is caught below, so nothing
            // is deleted.
            for (String part : ids.split(","))
            {
                if (idList.length() > 0) idList.append(",");
                // Integer.parseInt throws on an empty or non-numeric part, which jumps to the
                // catch before any DELETE runs. For example, " 3, 7" becomes "3,7", while "3,x" or
                // "" deletes nothing.
                idList.append(Integer.parseInt(part.trim()));
            }
            PreparedStatement ps = con.prepareStatement("DELETE FROM contract_service WHERE id IN (" + idList + ")");
            ps.executeUpdate();
            ps.close();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Reads columns by name; titleLoad must be false unless the query returns a title column,
     * because getString("title") throws SQLException on a missing column.
     */
    private ContractService getFromRS(ResultSet rs, boolean titleLoad) throws SQLException
    {
        ContractService service = new ContractService();
        service.setId(rs.getInt("id"));
        service.setContractId(rs.getInt("cid"));
        service.setServiceId(rs.getInt("sid"));
        service.setDateFrom(rs.getDate("date1"));
        service.setDateTo(rs.getDate("date2"));
        service.setComment(rs.getString("comment"));
        if (titleLoad) service.setServiceTitle(rs.getString("title"));
        return service;
    }

    /**
     * Returns services from sids whose period overlaps date1..date2, with a NULL end counting as
     * open. TO_DAYS compares whole days, so the time of day is ignored. For a range of days 10 to
     * 20, a service starting on day 15 with no end matches, while one ending on day 9 does not.
     * Only SQLException is caught here.
     */
    public List<ContractService> getContractServiceList(int cid, List<Integer> sids, Calendar date1, Calendar date2)
    {
        List<ContractService> result = new ArrayList<>();
        try
        {
            PreparedStatement ps = con.prepareStatement("SELECT * FROM contract_service"+
                    " WHERE cid=? AND (date1 IS NULL OR TO_DAYS(date1)<=TO_DAYS(?)) AND (date2 IS NULL OR TO_DAYS(date2)>=TO_DAYS(?))"+
                    " AND sid IN ("+Utils.toString(sids)+")");
            ps.setInt(1, cid);
            // The row's date1 is compared with the range end date2, and its date2 with the range
            // start date1, which is what makes this an overlap test.
            ps.setDate(2, TimeUtils.convertCalendarToSqlDate(date2));
            ps.setDate(3, TimeUtils.convertCalendarToSqlDate(date1));
            ResultSet rs = ps.executeQuery();
            while(rs.next())
            {
                result.add(getFromRS(rs, false));
            }
            rs.close();
            ps.close();
        }
        catch (SQLException ex)
        {
            ex.printStackTrace();
        }

        return result;
    }
}
