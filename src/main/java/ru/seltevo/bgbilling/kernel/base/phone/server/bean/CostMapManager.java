/*
 * Stores cost maps (id and title) and their items (a code with cost, title and comment) in tables
 * whose names are built from the TableManager prefix and the module id. It also rebuilds a map's
 * items as a tree keyed by code prefixes, and moves items in and out as tab-separated text. Item
 * writes go through updateItemImpl, which keeps its update and insert statements in fields;
 * updateItem closes them after one write, while importMap reuses them for every line. Each write
 * stamps the modification time under "zone_map_" plus the module id.
 */
package ru.seltevo.bgbilling.kernel.base.phone.server.bean;

import seltevo.billing.server.tariff.voice.bean.TableManager;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.base.phone.common.bean.CostMap;
import ru.seltevo.bgbilling.kernel.base.phone.common.bean.CostMapItem;
import ru.seltevo.bgbilling.kernel.directory.api.common.Directory;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.AbstractIdDao;

public class CostMapManager
    extends AbstractIdDao<CostMap>
    implements Directory<CostMap>
{
    /**
     * Item, destination and geographic code table names, fixed in the constructor; each ends with
     * the module id.
     */
    private final String itemTableName;
    private final String destTableName;
    private final String codesTableName;

    public CostMapManager(Connection con, int mid)
    {
        // The map table takes no module id suffix, unlike the other three: with prefix "p_" and
        // mid 5 it is "p_cost_map", but the item table is "p_cost_map_item_5".
        super(con, mid, TableManager.getPrefix(con, mid) + "cost_map");

        String prefix = TableManager.getPrefix(con, mid);
        this.codesTableName = prefix + "geographic_code_" + mid;
        this.destTableName = prefix + "dest_" + mid;
        this.itemTableName = prefix + "cost_map_item_" + mid;
    }

    @Override
    protected CostMap getFromRS(ResultSet rs)
        throws SQLException
    {
        CostMap result = new CostMap();

        result.setId(rs.getInt("id"));
        result.setTitle(rs.getString("title"));

        return result;
    }

    @Override
    protected void updateImpl(CostMap b)
        throws BGException, SQLException
    {
        PreparedStatement ps;
        // An id of zero or less marks a new map, so it is inserted and the generated key is
        // requested.
        if (b.getId() <= 0)
            ps = con.prepareStatement("INSERT INTO "
                                      + tableName
                                      + " (title) VALUES (?)",
                                      Statement.RETURN_GENERATED_KEYS);
        else
        {
            ps = con.prepareStatement("UPDATE "
                                      + tableName
                                      + " SET title=? WHERE id=?");
            // JDBC parameters may be bound in any order, so binding the id before the title is
            // fine.
            ps.setInt(2, b.getId());
        }

        ps.setString(1, b.getTitle());

        ps.executeUpdate();
        // After an insert the generated key is copied into the bean, so the caller holds the new
        // id.
        if (b.getId() <= 0)
            b.setId(ServerUtils.lastInsertId(ps));

        ps.close();

        ServerUtils.changeLastModificationTime(con, "zone_map_" + mid);
    }

    public List<CostMap> list(String orderBy)
        throws BGException
    {
        // A null order falls back to sorting by title.
        if (orderBy == null)
            orderBy = "title";
        return list(null, orderBy);
    }

    @Override
    public List<CostMap> list()
        throws BGException
    {
        // Passes null, so the list is sorted by title.
        return list(null);
    }

    @Override
    public CostMap get(String title)
        throws BGException
    {
        return get("title=?", title);
    }

    /**
     * Turns the flat item rows into a tree whose root is an unsaved node. Rows come sorted by
     * code, and each item is hung under the nearest earlier item whose code is a prefix of its
     * own. With destination set, each item also gets the destination reached through the
     * geographic code table; otherwise it gets its comment instead.
     */
    public CostMapItem getTree(int costMapId, boolean destination)
        throws BGException
    {
        try
        {
            final CostMapItem root = new CostMapItem();
            root.setCode("");

            if (destination)
            {
                // LEFT JOINs keep items that have no matching geographic code; for those, getInt
                // on the NULL dest_id gives 0.
                PreparedStatement ps = con.prepareStatement("SELECT item.id, item.code, item.cost, codes.dest_id, dest.title, item.title"
                                                            + " FROM " + itemTableName + " as item"
                                                            + " LEFT JOIN " + codesTableName + " AS codes ON codes.code=item.code"
                                                            + " LEFT JOIN " + destTableName + " AS dest ON dest.id=codes.dest_id"
                                                            + " WHERE item.map_id=?"
                                                            + " ORDER BY item.code");

                // Holds the chain of ancestors from the root down to the last item; 20 slots allow
                // the root plus 19 nested levels, and one level deeper throws
                // ArrayIndexOutOfBoundsException.
                final CostMapItem[] path = new CostMapItem[20];
                String lastCode = root.getCode();

                int level = 0;
                path[level] = root;
                ps.setInt(1, costMapId);
                ResultSet rs = ps.executeQuery();
                while (rs.next())
                {
                    final String currCode = rs.getString(2);
                    final CostMapItem code = new CostMapItem();
                    code.setId(rs.getInt(1));
                    code.setCode(currCode);
                    code.setCost(rs.getBigDecimal(3));
                    code.setDestinationId(rs.getInt(4));
                    code.setDestination(rs.getString(5));
                    code.setTitle(rs.getString(6));
                    // walk up the current path to the nearest ancestor whose code is a prefix
                    if (!currCode.startsWith(lastCode))
                    {
                        // Example: path is root, "7", "79" and lastCode is "79"; for "78" the loop
                        // drops to level 1 ("7"), which is a prefix, so "78" becomes a child of
                        // "7". For "791" after "79" the loop is skipped and "791" goes under "79".
                        while (--level >= 0 && !currCode.startsWith(path[level].getCode()))
                            ;
                    }
                    final CostMapItem parent = path[level];
                    parent.addChild(code);
                    // The new item overwrites that slot; deeper stale slots are never read,
                    // because level bounds the walk.
                    path[++level] = code;
                    lastCode = currCode;
                }
                rs.close();
                ps.close();
            }
            else
            {
                // Same tree build without the joins, filling the comment in place of the
                // destination.
                PreparedStatement ps = con.prepareStatement("SELECT item.id, item.code, item.cost, item.title, item.comment"
                                                            + " FROM " + itemTableName + " as item"
                                                            + " WHERE item.map_id=?"
                                                            + " ORDER BY item.code");

                final CostMapItem[] path = new CostMapItem[20];
                String lastCode = root.getCode();

                int level = 0;
                path[level] = root;
                ps.setInt(1, costMapId);
                ResultSet rs = ps.executeQuery();
                while (rs.next())
                {
                    final String currCode = rs.getString(2);
                    final CostMapItem code = new CostMapItem();
                    code.setId(rs.getInt(1));
                    code.setCode(currCode);
                    code.setCost(rs.getBigDecimal(3));
                    code.setTitle(rs.getString(4));
                    code.setComment(rs.getString(5));
                    // walk up the current path to the nearest ancestor whose code is a prefix
                    if (!currCode.startsWith(lastCode))
                    {
                        while (--level >= 0 && !currCode.startsWith(path[level].getCode()))
                            ;
                    }
                    final CostMapItem parent = path[level];
                    parent.addChild(code);
                    path[++level] = code;
                    lastCode = currCode;
                }
                rs.close();
                ps.close();
            }

            return root;
        }
        catch (SQLException e)
        {
            throw new BGException(e);
        }
    }

    /**
     * Writes one item through the shared upsert, then closes both cached statements and nulls
     * them, so the next call prepares them again.
     */
    public void updateItem(int costMapId, CostMapItem item)
        throws BGException
    {
        try
        {
            updateItemImpl(costMapId, item);

            if (updateItemPS != null)
            {
                updateItemPS.close();
                updateItemPS = null;
            }

            if (insertItemPS != null)
            {
                insertItemPS.close();
                insertItemPS = null;
            }

            ServerUtils.changeLastModificationTime(con, "zone_map_" + mid);
        }
        catch (SQLException e)
        {
            throw new BGException(e);
        }
    }

    /**
     * Prepared lazily by updateItemImpl and reused until updateItem closes them.
     */
    private PreparedStatement insertItemPS = null;
    private PreparedStatement updateItemPS = null;

    private void updateItemImpl(int costMapId, CostMapItem item)
        throws SQLException
    {
        if (updateItemPS == null)
        {
            updateItemPS = con.prepareStatement("UPDATE " + itemTableName + " SET cost=?, title=?, comment=?"
                                                + " WHERE map_id=? AND code=?");
        }

        updateItemPS.setBigDecimal(1, item.getCost());
        updateItemPS.setString(2, item.getTitle());
        updateItemPS.setString(3, item.getComment());
        updateItemPS.setInt(4, costMapId);
        updateItemPS.setString(5, item.getCode());

        // A zero row count means no row has this map id and code, so the item is inserted;
        // (map_id, code) is the key of the upsert.
        if (updateItemPS.executeUpdate() == 0)
        {
            if (insertItemPS == null)
            {
                insertItemPS = con.prepareStatement("INSERT INTO " + itemTableName + " (map_id, code, cost, title, comment) VALUES (?,?,?,?,?)");
            }
            insertItemPS.setInt(1, costMapId);
            insertItemPS.setString(2, item.getCode());
            insertItemPS.setBigDecimal(3, item.getCost());
            insertItemPS.setString(4, item.getTitle());
            insertItemPS.setString(5, item.getComment());

            insertItemPS.executeUpdate();
        }

        // Runs on every item, so updateItem stamps twice and importMap stamps once per item plus
        // once at the end.
        ServerUtils.changeLastModificationTime(con, "zone_map_" + mid);
    }

    public void deleteItem(int costMapId, String code)
        throws BGException
    {
        try
        {
            // Removes only the row with exactly this code; items with longer codes, its children
            // in getTree, stay in place.
            PreparedStatement ps = con.prepareStatement("DELETE FROM " + itemTableName
                                                        + " WHERE map_id=? AND code=?");

            ps.setInt(1, costMapId);
            ps.setString(2, code);

            ps.executeUpdate();
            ps.close();

            ServerUtils.changeLastModificationTime(con, "zone_map_" + mid);
        }
        catch (SQLException e)
        {
            throw new BGException(e);
        }
    }

    /**
     * Reads lines of code spec, title, cost and comment, or just code spec and cost when there are
     * two columns. Example: "7495\tCity\t1,50" gives title "City", cost 1.50 and comment "7495",
     * since a missing or blank comment takes the first column. Each code that parsePrefixes
     * returns for the first column becomes an item, with prfx put in front when it is not blank.
     */
    public void importMap(int costMapId, String data, String prfx, boolean update)
        throws BGException
    {
        try
        {
            if (Utils.isBlankString(prfx))
                prfx = null;

            List<CostMapItem> result = new ArrayList<CostMapItem>();

            final String[] lines = data.split("\n");
            for (final String line : lines)
            {
                // Runs of tabs count as one separator, so empty columns vanish: "7\t\t2" yields
                // two columns and is read as code "7" with cost "2".
                String[] params = line.split("[\\t]+");
                // Blank lines and lines with one column are skipped.
                if (params.length > 1)
                {
                    String comment = null;
                    if (params.length > 3)
                        comment = params[3];

                    if (Utils.isBlankString(comment))
                        comment = params[0];

                    BigDecimal cost;
                    String title;
                    if (params.length > 2)
                    {
                        // A comma decimal separator is turned into a dot before parsing.
                        cost = Utils.parseBigDecimal(params[2].trim().replaceAll(",", "."), null);
                        title = params[1];
                        if (Utils.isBlankString(title))
                            title = null;
                    }
                    else
                    {
                        cost = Utils.parseBigDecimal(params[1].trim().replaceAll(",", "."), null);
                        title = null;
                    }

                    List<String> prefixes = GeographicCodeManager.parsePrefixes(params[0], true);

                    for (String prefix : prefixes)
                    {
                        CostMapItem item = new CostMapItem();
                        if (prfx == null)
                            item.setCode(prefix);
                        else
                            item.setCode(prfx + prefix);
                        item.setCost(cost);
                        item.setTitle(title);
                        item.setComment(comment);

                        result.add(item);
                    }
                }
            }

            // Without update the map's items are deleted first, so the import replaces the map;
            // with update, matching codes are overwritten and the rest are kept.
            if (!update)
            {
                PreparedStatement ps = con.prepareStatement("DELETE FROM " + itemTableName + " WHERE map_id=?");
                ps.setInt(1, costMapId);
                ps.executeUpdate();
                ps.close();
            }

            // Writes start only after every line has been parsed into the list.
            for (CostMapItem item : result)
            {
                updateItemImpl(costMapId, item);
            }

            ServerUtils.changeLastModificationTime(con, "zone_map_" + mid);
        }
        catch (SQLException e)
        {
            throw new BGException(e);
        }
    }

    public String exportMap(int costMapId, String code)
        throws BGException
    {
        // The destination join is not needed here, since export writes comments, not destinations.
        CostMapItem root = getTree(costMapId, false);
        // A non-blank code narrows the export to that item's subtree; if findCode gives null, the
        // result is an empty string.
        if (Utils.notBlankString(code))
            root = root.findCode(code);

        final StringBuilder result = new StringBuilder(100);
        if (root != null)
            exportMap(root, result);

        return result.toString();
    }

    /**
     * Writes the node's descendants depth-first, but not the node itself, as code, title, cost
     * with two decimals, and comment joined by tabs. Depth-first order follows the tree, so items
     * come out sorted by code.
     */
    private void exportMap(CostMapItem item, StringBuilder sb)
    {
        List<CostMapItem> children = item.getChildren();
        if (children != null)
        {
            for (CostMapItem child : children)
            {
                final String cost = (child.getCost() != null ? Utils.formatBigDecimal(child.getCost(), 2) : "");
                sb.append(child.getCode())
                    .append("\t").append(Utils.maskNull(child.getTitle()))
                    .append("\t").append(cost)
                    .append("\t").append(Utils.maskNull(child.getComment()))
                    .append("\n");

                exportMap(child, sb);
            }
        }
    }
}
