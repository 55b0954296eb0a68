/*
 * Common base for per-module resource tables, each named as the base name, an underscore and the
 * module id. It offers category moves, counts and deletes, plus a factory that picks the concrete
 * manager by module name through reflection. Subclasses map rows and write single resources. Id
 * lists passed as strings are checked to hold only digits, whitespace and commas before being
 * spliced into the SQL text.
 */
package seltevo.billing.server.admin.resource.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;

public abstract class ResourceManager<T extends Resource> {
    protected Connection con;
    protected int mid;
    protected String tableName;

    public ResourceManager(Connection con, int mid) {
        this.con = con;
        this.mid = mid;
        // String.valueOf turns a null base name into the text null instead of throwing.
        // getTableName runs here, before subclass fields are set.
        tableName = new StringBuilder(String.valueOf(getTableName())).append("_").append(mid).toString();
    }

    public abstract void updateResource(T resource) throws BGException;

    public void changeResourceCategory(String ids, int categoryId) {
        try {
            // ids вставляются в запрос как есть, поэтому допускаются только числа через запятую
            if (ids == null || !ids.matches("[\\d\\s,]+")) {
                // A null or non-matching list returns without touching the table and without
                // reporting anything.
                return;
            }
            String query = new StringBuilder().append("UPDATE ").append(tableName).append(" SET category_id=? WHERE id IN (").append(ids).append(")").toString();
            PreparedStatement ps = con.prepareStatement(query);
            // Only category_id is a bound parameter. The id list becomes part of the SQL text, so
            // 4, 7 gives WHERE id IN (4, 7).
            ps.setInt(1, categoryId);
            ps.executeUpdate();
            ps.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Counts resources placed directly in this category, not those in its subcategories. Returns 0
     * on failure.
     */
    public int getResourceCount(int categoryId) {
        int result = 0;
        try {
            String query = new StringBuilder("SELECT COUNT(*) FROM ").append(tableName).append(" WHERE category_id=?").toString();
            PreparedStatement ps = con.prepareStatement(query);
            ps.setInt(1, categoryId);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                result = rs.getInt(1);
            }
            rs.close();
            ps.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    public void deleteResource(String id) {
        try {
            // id вставляются в запрос как есть, поэтому допускаются только числа через запятую
            if (id == null || !id.matches("[\\d\\s,]+")) {
                return;
            }
            // For example, 12 deletes one row and 12,15 deletes two. Only this resource table is
            // changed; use rows are not deleted here.
            String query = new StringBuilder("DELETE FROM ").append(tableName).append(" WHERE id IN(").append(id).append(")").toString();
            PreparedStatement ps = con.prepareStatement(query);
            ps.executeUpdate();
            ps.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing in this class; subclasses can override it.
     */
    public void syncResourceUse() throws BGException {
    }

    /**
     * Fills the shared columns id, date1, date2 and category_id for subclass row mapping.
     */
    protected void loadStandartResourceFromRs(ResultSet rs, Resource res) throws SQLException {
        res.setId(rs.getInt("id"));
        res.setDateFrom(rs.getDate("date1"));
        res.setDateTo(rs.getDate("date2"));
        res.setCategoryId(rs.getInt("category_id"));
    }

    protected abstract T getResourceFromRs(ResultSet rs) throws SQLException;

    protected abstract String getTableName();

    public static ResourceManager<?> newResourceManager(String module, Connection con, int mid) throws BGException {
        try {
            // Maps ipn, dialup and phone to a class loaded by name. Any other name leaves clazz
            // null, and the resulting exception is wrapped in BGException. So are a missing class,
            // a class that is not a ResourceManager, or a missing constructor.
            Class<?> clazz = null;
            if ("ipn".equals(module)) {
                clazz = Class.forName("seltevo.billing.server.ipn.bean.IPNResourceManager");
            } else if ("dialup".equals(module)) {
                clazz = Class.forName("seltevo.billing.server.dialup.bean.DialupIPResourceManager");
            } else if ("phone".equals(module)) {
                clazz = Class.forName("seltevo.billing.server.admin.resource.bean.NumberResourceManager");
            }
            // Integer.TYPE selects a constructor taking a primitive int, matching the (Connection,
            // int) constructor of this class.
            return clazz.asSubclass(ResourceManager.class).getConstructor(Connection.class, Integer.TYPE).newInstance(con, mid);
        } catch (Exception e) {
            throw new BGException(e);
        }
    }
}
