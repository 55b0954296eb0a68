/*
 * Loads and edits hierarchical categories stored in a per-module table. Subclasses supply the base
 * table name and the row mapping. getCategoryTree reads every row once, buckets children by parent
 * id, then links them recursively into a list of root categories with nested subcategories. The
 * other methods run single-row queries, a child count and a delete.
 */
package seltevo.billing.server.admin.resource.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class ResourceCategoryManager<T extends ResourceCategory<T>> {
    protected Connection con;
    protected String tableName;

    public ResourceCategoryManager(Connection con, int mid) {
        this.con = con;
        // getTableName is called from the constructor, so a subclass override runs before that
        // subclass's own fields are set. For example, base name x and mid 3 give x_3.
        this.tableName = new StringBuilder().append(getTableName()).append("_").append(mid).toString();
    }

    protected abstract String getTableName();

    protected abstract T getCategoryFromRs(ResultSet rs);

    public List<T> getCategoryTree() {
        List<T> result = new ArrayList<T>();

        try {
            Map<Integer, List<T>> byParentMap = new HashMap<Integer, List<T>>();

            // ORDER BY title keeps the roots and every child list sorted by title, since rows are
            // appended in read order.
            String query = new StringBuilder("SELECT * FROM ").append(tableName).append(" ORDER BY title").toString();
            PreparedStatement ps = con.prepareStatement(query);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                T category = getCategoryFromRs(rs);

                int parentId = category.getParentId();
                // Parent id 0 marks a root. Rows whose parent id matches no category reachable
                // from a root stay in the map and are left out of the returned tree.
                if (parentId == 0) {
                    result.add(category);
                } else{
                    List<T> childList = byParentMap.get(parentId);
                    if (childList == null) {
                        childList = new ArrayList<T>(10);
                        byParentMap.put(parentId, childList);
                    }
                    childList.add(category);
                }
            }
            rs.close();
            ps.close();

            // Linking runs only after all rows are read, because in title order a child can arrive
            // before its parent.
            setChilds(result, byParentMap);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    private void setChilds(List<T> categories, Map<Integer, List<T>> byParentMap) {
        // Each category has a single parent id and roots have 0, so a parent cycle can never
        // include a root and cannot be reached from one. The recursion therefore always ends.
        for( T category : categories) {
            List<T> childList = byParentMap.get(category.getId());
            if (childList != null) {
                category.setSubCategories(childList);
                setChilds(childList, byParentMap);
            }
        }
    }

    /**
     * Counts direct children only, not deeper descendants. Returns 0 when there are none or when
     * the query fails.
     */
    public int getSubCount(int categoryId) {
        int result =0;
        try {
            String query = new StringBuilder("SELECT COUNT(*) FROM ").append(tableName).append(" WHERE parent_id=?").toString();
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

    /**
     * Fills the four shared columns; subclass getCategoryFromRs implementations can call it before
     * reading their own columns.
     */
    protected void loadStandartCategoryFields(ResultSet rs, T category) throws Exception {
        category.setId(rs.getInt("id"));
        category.setParentId(rs.getInt("parent_id"));
        category.setTitle(rs.getString("title"));
        category.setComment(rs.getString("comment"));
    }

    /**
     * Returns null when no row has this id or when the query fails.
     */
    public T getCategory(int id) {
        T result = null;
        try {
            String query = new StringBuilder("SELECT * FROM ").append(tableName).append(" WHERE id=?").toString();
            PreparedStatement ps = con.prepareStatement(query);
            ps.setInt(1, id);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                result = getCategoryFromRs(rs);
            }
            rs.close();
            ps.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Removes only this row. Child rows are not touched and keep the old parent_id.
     */
    public void deleteCategory(int id) {
        try {
            String query = new StringBuilder("DELETE FROM ").append(tableName).append(" WHERE id=?").toString();
            PreparedStatement ps = con.prepareStatement(query);
            ps.setInt(1, id);
            ps.executeUpdate();
            ps.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
