/*
 * Stores VLAN number ranges with title, validity dates, comment and category through the inherited
 * AbstractIdDao operations, and checks each range before saving. Three list helpers return all
 * resources, those of one category, or those of a set of categories.
 */
package ru.seltevo.oss.systems.inventory.resource.server.bean;

import seltevo.billing.common.TimeUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.AbstractIdDao;
import ru.seltevo.oss.systems.inventory.resource.common.bean.VlanResource;

public class VlanResourceDao
    extends AbstractIdDao<VlanResource>
{
    public VlanResourceDao(Connection con, int mid)
    {
        super(con, mid, "inv_vlan_resource");
    }

    @Override
    protected VlanResource getFromRS(ResultSet rs)
        throws SQLException, BGException
    {
        final VlanResource result = new VlanResource();

        result.setId(rs.getInt("id"));
        result.setTitle(rs.getString("title"));
        result.setVlanFrom(rs.getInt("vlanFrom"));
        result.setVlanTo(rs.getInt("vlanTo"));
        // Dates are set straight from getDate as java.sql.Date values, while saving converts them
        // with TimeUtils.
        result.setDateFrom(rs.getDate("dateFrom"));
        result.setDateTo(rs.getDate("dateTo"));
        result.setComment(rs.getString("comment"));
        result.setCategoryId(rs.getInt("categoryId"));

        return result;
    }

    @Override
    protected void updateImpl(VlanResource b)
        throws BGException, SQLException
    {
        // Both bounds must be non-negative, vlanTo must not be below vlanFrom, and the title must
        // not be blank. A range of 100 to 100 passes, while 100 to 99 or -1 to 10 throws
        // BGIllegalArgumentException before any SQL runs.
        if(b.getVlanTo() < 0 || b.getVlanFrom() < 0 || b.getVlanTo() < b.getVlanFrom()
                || Utils.isBlankString(b.getTitle()))
        {
            throw new BGIllegalArgumentException();
        }

        PreparedStatement ps;

        // A non-positive id inserts the row and reads back the generated key. Otherwise the id is
        // parameter 8 after the seven shared columns bound below, so both column lists must keep
        // one order.
        if (b.getId() <= 0) {
            ps = con.prepareStatement(new StringBuilder("INSERT INTO").append(" ").append(tableName)
                    .append(" (title, vlanFrom, vlanTo, ") // 1 2 3
                    .append(" dateFrom, dateTo, comment, categoryId )") // 4 5 6 7
                    .append(" VALUES (?,?,?,?,?,?,?)").toString(), Statement.RETURN_GENERATED_KEYS);
        } else {
            ps = con.prepareStatement(new StringBuilder("UPDATE").append(" ").append(tableName)
                    .append(" SET title=?, vlanFrom=?, vlanTo=?,") // 1 2 3
                    .append(" dateFrom=?, dateTo=?, comment=?, categoryId = ?") // 4 5 6 7
                    .append(" WHERE id=?").toString());

            ps.setInt(8, b.getId());
        }
        ps.setString(1, b.getTitle());
        ps.setInt(2, b.getVlanFrom());
        ps.setInt(3, b.getVlanTo());
        ps.setDate(4, TimeUtils.convertDateToSqlDate(b.getDateFrom()));
        ps.setDate(5, TimeUtils.convertDateToSqlDate(b.getDateTo()));
        ps.setString(6, b.getComment());
        ps.setInt(7, b.getCategoryId());
        ps.executeUpdate();

        if (b.getId() <= 0) {
            b.setId(ServerUtils.lastInsertId(ps));
        }
        ps.close();
    }

    public List<VlanResource> list() throws BGException {
        // Passes no filter condition to the inherited list.
        return list(null, "id");
    }

    public List<VlanResource> list(int categoryId) throws BGException {
        // categoryId is passed as a bound parameter.
        return list("categoryId=?", "id", categoryId);
    }

    public List<VlanResource> list(Set<Integer> categoryIds) throws BGException {
        // An empty set returns a new empty list without a query, since an empty IN () list is not
        // valid SQL. Otherwise Utils.toString joins the ids into the IN clause.
        if (categoryIds.size() == 0) {
            return new ArrayList<>();
        }
        return list("categoryId IN (" + Utils.toString(categoryIds) + ")", "id");
    }
}
