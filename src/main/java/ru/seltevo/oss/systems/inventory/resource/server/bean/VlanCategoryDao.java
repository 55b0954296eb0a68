/*
 * Stores VLAN categories (id, parent id and title) through the inherited AbstractIdDao operations
 * and assembles them into one tree under a root built in memory.
 */
package ru.seltevo.oss.systems.inventory.resource.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.TreeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.AbstractIdDao;
import ru.seltevo.oss.systems.inventory.resource.common.bean.VlanCategory;

public class VlanCategoryDao
    extends AbstractIdDao<VlanCategory>
{
    public VlanCategoryDao(Connection con, int mid)
    {
        super(con, mid, "inv_vlan_category");
    }

    @Override
    protected VlanCategory getFromRS(ResultSet rs)
        throws SQLException, BGException
    {
        final VlanCategory result = new VlanCategory();

        result.setId(rs.getInt("id"));
        result.setParentId(rs.getInt("parentId"));
        result.setTitle(rs.getString("title"));

        return result;
    }

    @Override
    protected void updateImpl(VlanCategory b)
        throws BGException, SQLException
    {
        // A null bean or a blank title is rejected with BGIllegalArgumentException before any SQL
        // runs.
        if(b == null || Utils.isBlankString(b.getTitle())) {
            throw new BGIllegalArgumentException();
        }

        PreparedStatement ps;

        // A non-positive id inserts the row and reads back the generated key. Otherwise the id is
        // bound as parameter 3, after parentId and title.
        if (b.getId() <= 0) {
            ps = con.prepareStatement(new StringBuilder("INSERT INTO").append(" ").append(tableName).append(" (parentId, title) VALUES (?,?)").toString(), Statement.RETURN_GENERATED_KEYS);
        } else {
            ps = con.prepareStatement(new StringBuilder("UPDATE").append(" ").append(tableName).append(" SET parentId=?, title=? WHERE id=?").toString());

            ps.setInt(3, b.getId());
        }
        ps.setInt(1, b.getParentId());
        ps.setString(2, b.getTitle());
        ps.executeUpdate();

        if (b.getId() <= 0) {
            b.setId(ServerUtils.lastInsertId(ps));
        }
        ps.close();
    }

    public VlanCategory root()
        throws BGException
    {
        // The root is made in memory with id 0 and never stored. All rows from the inherited list,
        // called with nulls, are passed with it to TreeUtils.tree. Id 0 is also what getInt gives
        // for a null parentId.
        VlanCategory root = new VlanCategory();
        root.setId(0);
        root.setTitle("Категории Vlan ресурсов");

        return TreeUtils.tree(list(null, null), root);
    }
}
