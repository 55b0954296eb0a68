/*
 * Stores and queries IP address ranges held as long pairs ip1..ip2, each with an optional validity
 * period date1..date2, on top of the generic ResourceManager. Reads go through addFilters, which
 * appends category and IP conditions to a "WHERE 1>0" base, and each row becomes an
 * IPResourceRange via getResourceFromRs. Writes save one range, insert a new range for a category,
 * or change dates or delete rows for a checked list of ids. checkResource is an overlap test a
 * caller can run before saving. installModule and uninstallModule create and drop the tables
 * suffixed with the module id.
 */
package seltevo.billing.server.admin.resource.bean.ip;

import seltevo.billing.common.IPUtils;
import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.admin.resource.bean.ResourceManager;
import seltevo.billing.server.util.Iter;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.server.util.ServerUtils;

public abstract class IPResourceRangeManager extends ResourceManager<IPResourceRange>
{
    public IPResourceRangeManager(Connection con, int mid)
    {
        super(con, mid);
    }

    /**
     * Chooses the statement by id: a positive id updates that row, with the id bound as the fifth
     * parameter, while zero or a negative id inserts a new row and asks for generated keys.
     * Parameters one to four are bound the same way for both statements, and the value from
     * ServerUtils.lastInsertId is then written back into the passed bean's id.
     */
    @Override
    public void updateResource(IPResourceRange ip) throws BGException
    {
        try
        {
            PreparedStatement ps;

            if (ip.getId() > 0)
            {
                ps = con.prepareStatement("UPDATE " + tableName + " SET date1=?, date2=?, ip1=?, ip2=? WHERE id=?");
                ps.setInt(5, ip.getId());
            }
            else
            {
                ps = con.prepareStatement("INSERT INTO " + tableName + " (date1, date2, ip1, ip2) VALUES (?,?,?,?)", Statement.RETURN_GENERATED_KEYS);
            }

            ps.setDate(1, TimeUtils.convertDateToSqlDate(ip.getDateFrom()));
            ps.setDate(2, TimeUtils.convertDateToSqlDate(ip.getDateTo()));
            ps.setLong(3, ip.getIp1());
            ps.setLong(4, ip.getIp2());

            ps.executeUpdate();

            ip.setId(ServerUtils.lastInsertId(ps));
            ps.close();
        }
        catch (SQLException e)
        {
            throw new BGException(e);
        }
    }

    /**
     * Loads all matching ranges, sorted by start address, into a list and closes the result set
     * and statement before returning; getResourceIterator runs the same query but streams the
     * rows. SQL errors are rethrown as BGException.
     */
    public List<IPResourceRange> getResourceList(int categoryId, long ip1, long ip2, boolean mask) throws BGException
    {
        List<IPResourceRange> result = new ArrayList<IPResourceRange>();

        try
        {
            StringBuilder query = new StringBuilder();

            query.append("SELECT * FROM ");
            query.append(tableName);
            // 1>0 is always true, so addFilters can begin every condition with AND whether or not
            // any filter applies.
            query.append(" WHERE 1>0 ");

            addFilters(categoryId, ip1, ip2, query, mask);

            query.append(" ORDER BY ip1");

            PreparedStatement ps = con.prepareStatement(query.toString());

            ResultSet rs = ps.executeQuery();

            while (rs.next())
                result.add(getResourceFromRs(rs));

            rs.close();
            ps.close();
            return result;
        }
        catch (SQLException e)
        {
            throw new BGException(e);
        }
    }

    @Override
    protected IPResourceRange getResourceFromRs(ResultSet rs) throws SQLException
    {
        IPResourceRange result = new IPResourceRange();
        // The base class fills the common columns before the two range bounds are read.
        loadStandartResourceFromRs(rs, result);
        result.setIp1(rs.getLong("ip1"));
        result.setIp2(rs.getLong("ip2"));
        return result;
    }

    /**
     * Appends filters as literal numbers. With mask set, ip1 is a network address and ip2 a prefix
     * length, and both ends of a stored range must fall in that network, which is checked by
     * shifting off the host bits. Without mask, ip1..ip2 is an address interval, and a stored
     * range matches if it overlaps it anywhere. A zero address in mask mode, or a zero upper bound
     * otherwise, adds no IP condition.
     */
    protected void addFilters(int categoryId, long ip1, long ip2, StringBuilder query, boolean mask)
    {
        if (categoryId > 0)
        {
            query.append(" AND category_id=");
            query.append(categoryId);
        }

        if (mask)//если запрашиваем по маске
        {
            if (ip1 != 0)//если задана маска и ip адрес
            {
                // With ip2 = 24 both sides are shifted right by 8, so a stored range matches only
                // if its ip1 and its ip2 share their top 24 bits with the given address.
                query.append(" AND (ip1>>" + (32 - ip2) + ") = (" + ip1 + ">>" + (32 - ip2) + ")");
                query.append(" AND (ip2>>" + (32 - ip2) + ") = (" + ip1 + ">>" + (32 - ip2) + ")");
            }
        }
        else
        {
            if (ip2 != 0)//если задан диапазон IP адресов
            {
                // For a query of 10..20, a stored range 15..30 passes (15<=20 and 30>=10), while
                // 21..30 fails because 21<=20 is false.
                query.append(" AND ip1<=" + ip2 + " AND ip2>=" + ip1 );
            }
        }
    }

    @Override
    protected String getTableName()
    {
        // Base table name; installModule creates this table with an underscore and the module id
        // appended.
        return "ip_resource_range";
    }

    /**
     * Throws BGException naming the first stored range that overlaps ip1..ip2 and is valid on the
     * given date; a null date1 or date2 counts as an open start or end. The overlap test matches
     * addFilters: against a stored 10..20, a request 15..30 conflicts and 21..30 does not. An SQL
     * error is printed, and the method then returns without throwing.
     */
    public void checkResource(long ip1, long ip2, Calendar date) throws BGException
    {
        try
        {
            PreparedStatement ps = con.prepareStatement("SELECT ip1, ip2 FROM " + tableName +
                    " WHERE (?<=ip2) AND (?>=ip1) AND (date1 IS NULL OR date1<=?) AND (date2 IS NULL OR date2>=?)");

            ps.setLong(1, ip1);
            ps.setLong(2, ip2);
            // The same date is bound twice because the range must have started by that day and not
            // have ended before it.
            ps.setDate(3, TimeUtils.convertCalendarToSqlDate(date));
            ps.setDate(4, TimeUtils.convertCalendarToSqlDate(date));

            ResultSet rs = ps.executeQuery();

            if (rs.next())
            {
                long _ip1 = rs.getLong(1);
                long _ip2 = rs.getLong(2);
                rs.close();

                throw new BGException("Диапазон " + IPUtils.convertLongIpToString(ip1) + "-" + IPUtils.convertLongIpToString(ip2) + " пересекается с диапазоном " +
                        IPUtils.convertLongIpToString(_ip1) + "-" + IPUtils.convertLongIpToString(_ip2) + " на указанную дату!");
            }

            rs.close();
            ps.close();
        }
        catch (SQLException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Inserts one range for the category that starts on the given date. date2 is not set, so by
     * the table definition it stays NULL and the range has no end. SQL errors are only printed.
     */
    public void addResources(int categoryId, Calendar date, long ip1, long ip2)
    {
        try
        {
            java.sql.Date sqlDate = TimeUtils.convertCalendarToSqlDate(date);

            StringBuilder sb = new StringBuilder();
            sb.append("INSERT INTO ").append(tableName).append(" (date1, category_id, ip1, ip2) VALUES (?,?,?,?)");
            PreparedStatement ps = con.prepareStatement(sb.toString());

            ps.setDate(1, sqlDate);
            ps.setInt(2, categoryId);
            ps.setLong(3, ip1);
            ps.setLong(4, ip2);

            ps.executeUpdate();
            ps.close();
        }
        catch (SQLException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Deletes every range whose id is in the comma-separated list. A list that fails the pattern
     * raises an exception that the catch below prints, so nothing is deleted.
     */
    @Override
    public void deleteResource(String id)
    {
        try
        {
            // only a comma-separated list of numeric ids may go into the query
            if (!id.matches("\\s*\\d+(\\s*,\\s*\\d+)*\\s*"))
            {
                throw new SQLException("Invalid id list: " + id);
            }

            String query = "DELETE FROM " + tableName + " WHERE id IN("+id+")";

            PreparedStatement ps = con.prepareStatement(query);

            ps.executeUpdate();
            ps.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Streams matching ranges instead of loading a list. The open result set and its statement go
     * to Iter.ResultSetIterator with a loader that calls getResourceFromRs and are not closed
     * here, so the connection must stay usable while the caller iterates. Any failure is printed
     * and an empty iterable is returned.
     */
    public Iterable<IPResourceRange> getResourceIterator(int categoryId, long ip1, long ip2, boolean mask)
    {
        try
        {
            StringBuilder query = new StringBuilder();

            query.append("SELECT * FROM ");
            query.append(tableName);
            query.append(" WHERE 1>0 ");

            addFilters(categoryId, ip1, ip2, query, mask);

            query.append(" ORDER BY ip1");

            PreparedStatement ps = con.prepareStatement(query.toString());

            ResultSet rs = ps.executeQuery();

            return new Iter.ResultSetIterator<IPResourceRange>(rs, new Iter.LoadFromRS<IPResourceRange>()
            {
                @Override
                public IPResourceRange getFromRS(ResultSet rs) throws SQLException
                {
                    return getResourceFromRs(rs);
                }
            }, ps);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return Collections.emptyList();
        }
    }

    /**
     * Sets the same date1 and date2 on every range listed in ids. An invalid list is rejected
     * before any SQL runs, and the error is only printed.
     */
    public void updateResourcePeriod(String ids, Calendar date1, Calendar date2)
    {
        try
        {
            // only a comma-separated list of numeric ids may go into the query
            if (!ids.matches("\\s*\\d+(\\s*,\\s*\\d+)*\\s*"))
            {
                throw new SQLException("Invalid id list: " + ids);
            }

            String query = "UPDATE " + tableName + " SET date1=?, date2=? WHERE id IN("+ids+")";

            PreparedStatement ps = con.prepareStatement(query);

            ps.setDate(1, TimeUtils.convertCalendarToSqlDate(date1));
            ps.setDate(2, TimeUtils.convertCalendarToSqlDate(date2));
            ps.executeUpdate();
            ps.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Returns the ranges for the listed ids in database order. On an invalid list the result is
     * empty; on an SQL error it holds only the rows read before the failure.
     */
    public List<IPResourceRange> getResourceListByIds(String ids)
    {
        List<IPResourceRange> result = new ArrayList<IPResourceRange>();
        try
        {
            // only a comma-separated list of numeric ids may go into the query
            if (!ids.matches("\\s*\\d+(\\s*,\\s*\\d+)*\\s*"))
            {
                throw new SQLException("Invalid id list: " + ids);
            }

            String query = "SELECT * FROM " + tableName + " WHERE id IN (" + ids + ")";

            PreparedStatement ps = con.prepareStatement(query);

            ResultSet rs = ps.executeQuery();

            while (rs.next())
                result.add(getResourceFromRs(rs));

            rs.close();
            ps.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns null when no row has this id or an error occurs. id is the primary key, so the loop
     * reads at most one row.
     */
    public IPResourceRange getResource(int id)
    {
        IPResourceRange result = null;
        try
        {
            String query = "SELECT * FROM " + tableName + " WHERE id=?";

            PreparedStatement ps = con.prepareStatement(query);

            ps.setInt(1, id);
            ResultSet rs = ps.executeQuery();
            while (rs.next())
            {
                result = getResourceFromRs(rs);
            }

            rs.close();
            ps.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return  result;
    }

    /**
     * Reads a usage record from a joined result set. Dates and contract fields are looked up by
     * labels qualified with ruse and contract, so the calling query must expose them under those
     * names; resource_id and item_id are read unqualified.
     */
    protected IPResourceRangeUse getResourceUseFromRs(ResultSet rs) throws SQLException
    {
        IPResourceRangeUse ruse = new IPResourceRangeUse();
        ruse.setResourceId(rs.getInt("resource_id"));
        ruse.setDateFrom(rs.getDate("ruse.date1"));
        ruse.setDateTo(rs.getDate("ruse.date2"));
        ruse.setContractId(rs.getInt("contract.id"));
        ruse.setContractTitle(rs.getString("contract.title"));
        ruse.setContractComment(rs.getString("contract.comment"));
        ruse.setItemId(rs.getInt("item_id"));
        return ruse;
    }

    /**
     * Creates the category table and the range table for this module id. The composite index
     * covers category_id, both dates and both bounds, the columns that the filters and the overlap
     * check compare.
     */
    public void installModule() throws SQLException
    {

        Statement st = con.createStatement();
        String query;

        query = "CREATE TABLE  ip_resource_category_" + mid + "(" +
                "id int(11) NOT NULL auto_increment, " +
                "title varchar(200) NOT NULL, " +
                "comment varchar(250) NOT NULL, " +
                "parent_id int(11) NOT NULL, " +
                "PRIMARY KEY  (id) " +
                ")";

        st.executeUpdate(query);

        query = "CREATE TABLE  ip_resource_range_" + mid + "(" +
                "id int(11) NOT NULL auto_increment, " +
                "category_id int(11) NOT NULL, " +
                "date1 date default NULL, " +
                "date2 date default NULL, " +
                "ip1 bigint(20) NOT NULL, " +
                "ip2 bigint(20) NOT NULL, " +
                "PRIMARY KEY  (id), " +
                "KEY idx (category_id, date1, date2, ip1, ip2) " +
                ")";

        st.executeUpdate(query);

        st.close();
    }

    /**
     * Drops four tables for this module id, including ip_resource and ip_resource_use, which
     * installModule does not create.
     */
    public void uninstallModule() throws SQLException
    {
        ServerUtils.dropExistTable(con, "ip_resource_category_" + mid);
        ServerUtils.dropExistTable(con, "ip_resource_range_" + mid);
        ServerUtils.dropExistTable(con, "ip_resource_" + mid);
        ServerUtils.dropExistTable(con, "ip_resource_use_" + mid);
    }
}
