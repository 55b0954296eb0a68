/*
 * Reads, searches and copies tariff plans stored in the tariff_plan table, along with the module
 * trees and nodes linked to them, all through the single JDBC connection passed to the
 * constructor. The read methods turn each row into a TariffPlan through loadPlanFromRS.
 * copyTariffPlan(int) first calls copyTariffPlan(TariffPlan) to insert the plan row. It then
 * creates a fresh tariff_tree row, points the copy at it, and duplicates the module_tariff_tree
 * rows and their mtree_node rows, remapping parent node ids as it goes. The query methods wrap
 * failures in BGException.
 */
package ru.seltevo.bgbilling.kernel.tariff.server.bean;

import java.math.BigDecimal;
import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;
import ru.seltevo.bgbilling.kernel.module.server.ModuleCache;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffPlan;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;

public class TariffPlanManager
{
    /**
     * Table name spliced directly into every SQL string built here; subclasses can reuse it
     * because it is protected.
     */
    protected static final String TABLE_TARIFF_PLAN = "tariff_plan";

    /**
     * Supplied by the caller; nothing in this class commits, rolls back or closes it, so
     * transaction scope belongs to whoever created the manager.
     */
    private Connection con;

    public TariffPlanManager( Connection con )
    {
        this.con = con;
    }

    /**
     * Loads every plan keyed by its id; the map is a HashMap, so iteration order does not follow
     * the table.
     */
    public Map<Integer, TariffPlan> getTariffPlanMap()
        throws BGException
    {
        Map<Integer, TariffPlan> result = new HashMap<Integer, TariffPlan>();

        try
        {
            String query = "SELECT * FROM " + TABLE_TARIFF_PLAN;
            PreparedStatement ps = this.con.prepareStatement( query );
            ResultSet rs = ps.executeQuery();
            while( rs.next() )
            {
                TariffPlan plan = new TariffPlan();
                loadPlanFromRS( plan, rs );
                result.put( new Integer( plan.getId() ), plan );
            }
            rs.close();
            ps.close();
        }
        catch( Exception ex )
        {
            throw new BGException( ex );
        }

        return result;
    }

    /**
     * Returns null when no row has this id; the int id is concatenated straight into the SQL text.
     */
    public TariffPlan getTariffPlan( int id ) throws BGException
    {
        TariffPlan result = null;
        try
        {
            Statement st = con.createStatement();
            String query = new StringBuilder( "SELECT * FROM " ).append( TABLE_TARIFF_PLAN ).append( " WHERE id=" ).append( id ).toString();
            ResultSet rs = st.executeQuery( query );
            if( rs.next() )
            {
                result = new TariffPlan();
                loadPlanFromRS( result, rs );
            }
            rs.close();
            st.close();
        }
        catch( Exception ex )
        {
            throw new BGException( ex );
        }

        return result;
    }

    /**
     * Same rows as getTariffPlanMap, but as a list sorted by title.
     */
    public List<TariffPlan> getTariffPlanList()
        throws BGException
    {
        List<TariffPlan> result = new ArrayList<TariffPlan>();

        try
        {
            Statement st = con.createStatement();
            String query = "SELECT * FROM " + TABLE_TARIFF_PLAN + " ORDER BY title";
            ResultSet rs = st.executeQuery( query );
            while( rs.next() )
            {
                TariffPlan tariffPlan = new TariffPlan();
                loadPlanFromRS( tariffPlan, rs );
                result.add( tariffPlan );
            }
            rs.close();
            st.close();
        }
        catch( Exception ex )
        {
            throw new BGException( ex );
        }
        return result;
    }

    public List<TariffPlan> getTariffPlanList( List<Integer> idFilter ) throws BGException
    {
        List<TariffPlan> result = new ArrayList<TariffPlan>();
        try
        {
            // A null or empty filter returns the empty list without querying; without this guard
            // the query would contain "IN (  )", which is invalid SQL.
            if( idFilter == null || idFilter.isEmpty() ) return result;

            StringBuffer query = new StringBuffer( "SELECT * FROM " ).append( TABLE_TARIFF_PLAN );
            // The ids are joined into the IN list by Utils.toString, so only the listed plans come
            // back, sorted by title.
            query.append( " WHERE id IN ( " ).append( Utils.toString( idFilter ) ).append( " )" );
            query.append( " ORDER BY title" );

            Statement st = this.con.createStatement();
            ResultSet rs = st.executeQuery( query.toString() );
            while( rs.next() )
            {
                TariffPlan tp = new TariffPlan();
                loadPlanFromRS( tp, rs );
                result.add( tp );
            }
            rs.close();
            st.close();
        }
        catch( Exception ex )
        {
            throw new BGException( ex );
        }
        return result;
    }

    /**
     * Selects the plan whose id is defaultID, plus any plan that passes all three filters: its gr
     * column is 0 or shares a bit with groups, its face is 0 or equals face plus one, and title
     * matches its pattern column as a LIKE pattern, or the pattern is empty or NULL. For example,
     * gr=6 matches groups=4 (6&4=4) but not groups=1, and a stored face of 2 matches face=1.
     */
    public List<TariffPlan> getTariffPlanList( int defaultID, long groups, int face, String title )
        throws BGException
    {
        List<TariffPlan> result = new ArrayList<TariffPlan>();
        try
        {
            // In "? LIKE pattern" the title argument is the tested string and the column is the
            // pattern, so the wildcards live in the table, not in the argument.
            String query = "SELECT * FROM " + TABLE_TARIFF_PLAN + " WHERE ID=? OR ( ( gr =0 OR ( gr & ? ) > 0 ) AND (face = 0 OR face - 1 = ?) AND (? LIKE pattern OR pattern = '' OR pattern IS NULL ) ) ORDER BY title";
            PreparedStatement ps = this.con.prepareStatement( query );
            ps.setInt( 1, defaultID );
            ps.setLong( 2, groups );
            ps.setInt( 3, face );
            ps.setString( 4, title );
            ResultSet rs = ps.executeQuery();
            while( rs.next() )
            {
                TariffPlan tariffPlan = new TariffPlan();
                loadPlanFromRS( tariffPlan, rs );
                result.add( tariffPlan );
            }
            rs.close();
            ps.close();
        }
        catch( Exception ex )
        {
            throw new BGException( ex );
        }

        return result;
    }

    /**
     * Deep-copies a plan and returns the new plan id. If tpid has no row, getTariffPlan returns
     * null and the resulting NullPointerException surfaces as a BGException.
     */
    public int copyTariffPlan( int tpid ) throws BGException
    {
        int copyTpId = 0;
        try
        {
            TariffPlan tp = getTariffPlan( tpid );
            copyTpId = copyTariffPlan( tp );
            // The source tree id is read here so its module trees can be found after the copy has
            // been given its own tree.
            int treeId = getTariffPlanTreeId( tpid );
            // Creates an empty top-level tree; its generated key becomes the copy's tree_id in the
            // UPDATE below.
            String query = "INSERT INTO tariff_tree SET parent_tree=0";
            PreparedStatement ps = this.con.prepareStatement( query, PreparedStatement.RETURN_GENERATED_KEYS );
            ps.executeUpdate();
            int copyTreeId = ServerUtils.lastInsertId( ps );
            ps.close();
            ps = this.con.prepareStatement( "UPDATE " + TABLE_TARIFF_PLAN + " SET tree_id=? WHERE id=?" );
            ps.setInt( 1, copyTreeId );
            ps.setInt( 2, copyTpId );
            ps.executeUpdate();
            ps.close();
            query = "SELECT * FROM module_tariff_tree WHERE tree_id=?";
            ps = this.con.prepareStatement( query );
            ps.setInt( 1, treeId );
            ResultSet rs = ps.executeQuery();
            // Parameters 2 (new tree id) and 4 (timestamp) stay fixed for the whole loop, while
            // mid and parent_tree are set per source row; parent_tree is copied unchanged from the
            // source row.
            String copyModuleTariffTreeQuery = "INSERT INTO module_tariff_tree (mid, tree_id, parent_tree, lm) VALUES ( ?, ?, ?, ? )";
            PreparedStatement psModuleTariffTree = this.con.prepareStatement( copyModuleTariffTreeQuery, PreparedStatement.RETURN_GENERATED_KEYS );
            psModuleTariffTree.setInt( 2, copyTreeId );
            psModuleTariffTree.setLong( 4, System.currentTimeMillis() );
            // Ordering by parent_node makes root nodes (parent 0) come first for each module tree,
            // so their copies' ids are already in linkNodeIds before children refer to them.
            String selectNodeQuery = "SELECT * FROM mtree_node WHERE mtree_id=? ORDER BY parent_node";
            PreparedStatement psSelectNode = this.con.prepareStatement( selectNodeQuery );
            ResultSet nodesRS = null;
            // original node id -> id of its copy
            Map<Integer, Integer> linkNodeIds = new HashMap<Integer, Integer>();
            // Each source module tree becomes a new module_tariff_tree row under the new tree, and
            // then its nodes are copied into that new row.
            while( rs.next() )
            {
                psModuleTariffTree.setInt( 1, rs.getInt( "mid" ) );
                psModuleTariffTree.setInt( 3, rs.getInt( "parent_tree" ) );
                psModuleTariffTree.executeUpdate();
                int newMTreeId = ServerUtils.lastInsertId( psModuleTariffTree );
                int mtreeId = rs.getInt( "id" );
                psSelectNode.setInt( 1, mtreeId );
                nodesRS = psSelectNode.executeQuery();
                // Prepared once per module tree and closed at the end of each pass; parameter 2
                // ties every inserted node to the newly created module tree.
                String insertNodeQuery = "INSERT INTO mtree_node ( parent_node, mtree_id, type, data, pos ) VALUES ( ?, ?, ?, ?, ? )";
                PreparedStatement psInsertNode = this.con.prepareStatement( insertNodeQuery, PreparedStatement.RETURN_GENERATED_KEYS );
                psInsertNode.setInt( 2, newMTreeId );
                while( nodesRS.next() )
                {
                    // A root keeps parent 0. Any other node gets the copied id of its parent if
                    // that parent has already been copied, and otherwise keeps the original parent
                    // id unchanged.
                    if( nodesRS.getInt( "parent_node" ) == 0 )
                    {
                        psInsertNode.setInt( 1, 0 );
                    }
                    else
                    {
                        if( linkNodeIds.get( nodesRS.getInt( "parent_node" ) ) != null )
                        {
                            psInsertNode.setInt( 1, linkNodeIds.get( nodesRS.getInt( "parent_node" ) ).intValue() );
                        }
                        else
                        {
                            psInsertNode.setInt( 1, nodesRS.getInt( "parent_node" ) );
                        }
                    }
                    psInsertNode.setString( 3, nodesRS.getString( "type" ) );
                    psInsertNode.setString( 4, nodesRS.getString( "data" ) );
                    psInsertNode.setInt( 5, nodesRS.getInt( "pos" ) );
                    psInsertNode.executeUpdate();
                    // Records source-to-copy ids so later children can be re-parented, e.g. source
                    // node 10 copied as 55 means a later node whose parent is 10 is inserted with
                    // parent 55; the map is shared across all module trees of the plan.
                    int nodeId = nodesRS.getInt( "id" );
                    int copyNodeId = ServerUtils.lastInsertId( psInsertNode );
                    linkNodeIds.put( Integer.valueOf( nodeId ), Integer.valueOf( copyNodeId ) );
                }
                psInsertNode.close();
            }
            psModuleTariffTree.close();
            psSelectNode.close();
            ps.close();
            rs.close();
        }
        catch( Exception ex )
        {
            throw new BGException( ex );
        }
        return copyTpId;
    }

    /**
     * Inserts a new plan row with the title plus " copy", the same actual flag and filter columns,
     * and lm set to the current time. The source id is ignored, and tree_id is left for
     * copyTariffPlan(int) to set afterwards. Returns the key reported by ServerUtils.lastInsertId.
     */
    public int copyTariffPlan( TariffPlan tp )
        throws BGException
    {
        int id = 0;
        try
        {
            int index = 1;
            String query = "INSERT INTO " + TABLE_TARIFF_PLAN + " SET title=?, actual=?, lm=?, gr=?, pattern=?, face=?";
            PreparedStatement ps = this.con.prepareStatement( query, PreparedStatement.RETURN_GENERATED_KEYS );
            ps.setString( index++, tp.getTitle() + " copy" );
            ps.setBoolean( index++, tp.isUsed() );
            ps.setLong( index++, System.currentTimeMillis() );
            ps.setLong( index++, tp.getFilterGroups() );
            ps.setString( index++, tp.getFilterMask() );
            ps.setInt( index++, tp.getFilterFace() );
            ps.executeUpdate();
            id = ServerUtils.lastInsertId( ps );
            ps.close();
        }
        catch( Exception ex )
        {
            throw new BGException( ex );
        }
        return id;
    }

    /**
     * Returns 0 when no plan has this id, since treeId keeps its initial value.
     */
    public int getTariffPlanTreeId( int tariffPlanId )
        throws BGException
    {
        int treeId = 0;
        try
        {
            Statement st = con.createStatement();
            String query = new StringBuilder( "SELECT tree_id FROM " ).append( TABLE_TARIFF_PLAN ).append( " WHERE id=" ).append( tariffPlanId ).toString();
            ResultSet rs = st.executeQuery( query );
            if( rs.next() )
            {
                treeId = rs.getInt( "tree_id" );
            }
            rs.close();
            st.close();
        }
        catch( Exception ex )
        {
            throw new BGException( ex );
        }
        return treeId;
    }

    /**
     * Maps each module_tariff_tree row id attached to the given tree to the module id stored in
     * its mid column.
     */
    public Map<Integer, Integer> getModuleTrees( int treeId )
        throws BGException
    {
        Map<Integer, Integer> moduleTreesMap = new HashMap<Integer, Integer>();
        try
        {
            Statement st = con.createStatement();
            String query = new StringBuilder( "SELECT id, mid FROM module_tariff_tree WHERE tree_id=" ).append( treeId ).toString();
            ResultSet rs = st.executeQuery( query );
            while( rs.next() )
                moduleTreesMap.put( rs.getInt( "id" ), rs.getInt( "mid" ) );
            rs.close();
            st.close();
        }
        catch( Exception ex )
        {
            throw new BGException( ex );
        }
        return moduleTreesMap;
    }

    /**
     * True when a module_tariff_tree row for moduleId shares a tree_id with the plan; the initial
     * true is always overwritten by rs.next() or discarded when the SQLException is rethrown.
     */
    public boolean usesModule( int tariffPlanId, int moduleId )
        throws BGException
    {
        boolean result = true;
        try
        {
            String query = new StringBuilder( "SELECT * FROM module_tariff_tree as t1 " ).append( "JOIN " ).append( TABLE_TARIFF_PLAN ).append( " AS t2 ON t1.tree_id=t2.tree_id WHERE mid=" ).toString() + moduleId + " AND t2.id=" + tariffPlanId;
            Statement st = con.createStatement();
            ResultSet rs = st.executeQuery( query );
            result = rs.next();
            rs.close();
            st.close();
        }
        catch( SQLException ex )
        {
            throw new BGException( ex );
        }
        return result;
    }

    /**
     * Fills the list and page held by searchResult with id/title pairs. The module and label joins
     * are added only when their id lists are non-empty, and the matching IN conditions are added
     * under the same tests.
     */
    public void searchTariffPlans( SearchResult<IdTitle> searchResult, int showActual, List<Integer> moduleIds, List<Integer> labelIds, String titleMask )
        throws BGException
    {
        Page page = searchResult.getPage();
        List<IdTitle> tariffList = searchResult.getList();
        try
        {
            StringBuilder query = new StringBuilder();
            // DISTINCT keeps one row per plan when the joins yield several matches, e.g. a plan
            // linked to two of the requested modules. SQL_CALC_FOUND_ROWS is the MySQL modifier
            // that keeps the unlimited row count available after a LIMIT query.
            query.append( "SELECT SQL_CALC_FOUND_ROWS DISTINCT tp.id, tp.title FROM " + TABLE_TARIFF_PLAN + " AS tp" );
            if( moduleIds != null && moduleIds.size() > 0 )
            {
                query.append( " INNER JOIN module_tariff_tree AS mtt ON tp.tree_id=mtt.tree_id" );
            }
            if( labelIds != null && labelIds.size() > 0 )
            {
                query.append( " INNER JOIN tariff_label_link AS label ON tp.id=label.tariff_id" );
            }
            // "WHERE true" lets every optional condition below begin uniformly with AND.
            query.append( " WHERE true " );
            if( moduleIds != null && moduleIds.size() > 0 )
            {
                query.append( " AND mtt.mid IN ( " + Utils.toString( moduleIds, ", " ) + " )" );
            }
            if( labelIds != null && labelIds.size() > 0 )
            {
                query.append( " AND label.label_id IN ( " + Utils.toString( labelIds, ", " ) + " )" );
            }
            // 2 means no filtering by the actual flag
            if( showActual != 2 )
            {
                query.append( " AND tp.actual=" );
                // Any value other than 2 is compared directly with tp.actual, for example 1 or 0.
                query.append( showActual );
            }
            if( Utils.notEmptyString( titleMask ) )
            {
                // The title filter is the only bind parameter in this query, which is why it is
                // always set at index 1 below.
                query.append( " AND tp.title REGEXP ?" );
            }
            query.append( " ORDER BY tp.title" );
            // A page size of 0 or less fetches all matching rows without a LIMIT.
            if( page.getPageSize() > 0 )
            {
                query.append( page.sqlLimit() );
            }
            PreparedStatement ps = con.prepareStatement( query.toString() );
            if( Utils.notEmptyString( titleMask ) )
            {
                ps.setString( 1, titleMask );
            }
            ResultSet rs = ps.executeQuery();
            while( rs.next() )
            {
                tariffList.add( new IdTitle( rs.getInt( "tp.id" ), rs.getString( "tp.title" ) ) );
            }
            rs.close();
            ps.close();
            // Called after the result set is closed, on the same connection that ran the
            // SQL_CALC_FOUND_ROWS query.
            page.processFoundRows( con );
        }
        catch( Exception ex )
        {
            throw new BGException( ex );
        }
    }

    /**
     * Only tariffs that have at least one contract_tariff row get an entry; the second and third
     * queries fill slots only for ids already present. For example, a plan with 3 contract rows, 2
     * of them in force today, and 2 child module trees yields {2, 2, 3}. A null or empty tariffIds
     * list means all tariffs.
     */
    public Map<Integer, BigDecimal[]> getTariffContractCount( List<Integer> tariffIds ) throws BGException
    {
        // tariff id -> { module tree count, current contract count, total contract count }
        Map<Integer, BigDecimal[]> counts = new HashMap<Integer, BigDecimal[]>();
        try
        {
            StringBuilder query = new StringBuilder();
            query.append( "SELECT tpid, COUNT(*) FROM contract_tariff " );
            if( tariffIds != null && !tariffIds.isEmpty() )
            {
                query.append( " WHERE tpid IN ( " );
                query.append( Utils.toString( tariffIds ) );
                query.append( " )" );
            }
            query.append( " GROUP BY tpid" );
            // One Statement serves all three queries, and each ResultSet is closed before the next
            // query runs.
            Statement st = this.con.createStatement();
            ResultSet rs = st.executeQuery( query.toString() );
            while( rs.next() )
                counts.put( Integer.valueOf( rs.getInt( 1 ) ), new BigDecimal[] { BigDecimal.ZERO, BigDecimal.ZERO, new BigDecimal( rs.getInt( 2 ) ) } );
            rs.close();
            // A contract row counts as current when it started on or before today and has no end
            // date or ends today or later.
            query = new StringBuilder( "SELECT tpid, COUNT(*) FROM contract_tariff WHERE date1 <= CURDATE() AND ( date2 IS NULL OR date2 >= CURDATE() )" );
            if( tariffIds != null && !tariffIds.isEmpty() )
                query.append( " AND tpid IN ( " ).append( Utils.toString( tariffIds ) ).append( " )" );
            query.append( " GROUP BY tpid" );
            rs = st.executeQuery( query.toString() );
            while( rs.next() )
            {
                BigDecimal[] values = counts.get( Integer.valueOf( rs.getInt( 1 ) ) );
                if( values != null )
                    values[1] = new BigDecimal( rs.getInt( 2 ) );
            }
            rs.close();
            // Counts distinct module trees whose parent_tree is the plan's tree; the LEFT JOIN
            // gives 0 for plans without any.
            query = new StringBuilder( "SELECT tp.id, COUNT( DISTINCT mtt.tree_id ) FROM " ).append( TABLE_TARIFF_PLAN ).append( " AS tp LEFT JOIN module_tariff_tree AS mtt ON mtt.parent_tree=tp.tree_id WHERE true" );
            if( tariffIds != null && !tariffIds.isEmpty() )
                query.append( " AND tp.id IN ( " ).append( Utils.toString( tariffIds ) ).append( " )" );
            query.append( " GROUP BY tp.id" );
            rs = st.executeQuery( query.toString() );
            while( rs.next() )
            {
                BigDecimal[] values = counts.get( Integer.valueOf( rs.getInt( 1 ) ) );
                if( values != null )
                    values[0] = new BigDecimal( rs.getInt( 2 ) );
            }
            rs.close();
            st.close();
        }
        catch( Exception ex )
        {
            throw new BGException( ex );
        }
        return counts;
    }

    /**
     * Lists the cached modules that have a tariff XML descriptor on the classpath, looked up in
     * the module table and sorted by title. If no module has one, no query runs and the list is
     * empty.
     */
    public List<IdTitle> getModuleList()
        throws BGException
    {
        List<IdTitle> moduleList = new ArrayList<IdTitle>();
        try
        {
            List<BGModule> modules = ModuleCache.getInstance().getModulesList();
            String files = "";
            for( BGModule module : modules )
            {
                URL url = getClass().getResource( "/seltevo/billing/common/tariff/" + module.getName() + ".xml" );
                if( url != null )
                {
                    // Builds a quoted, comma-separated IN list, e.g. modules a and b give
                    // "'a','b'".
                    if( !files.equals( "" ) )
                        files = files + ",";
                    files += "'" + module.getName() + "'";
                }
            }
            if( !files.isEmpty() )
            {
                String query = new StringBuilder( "SELECT DISTINCT module.id, module.title FROM module " ).append( "WHERE module.name IN ( " ).append( files + " ) ORDER BY module.title" ).toString();
                Statement st = con.createStatement();
                ResultSet rs = st.executeQuery( query );
                while( rs.next() )
                {
                    moduleList.add( new IdTitle( rs.getInt( "module.id" ), rs.getString( "module.title" ) ) );
                }
                rs.close();
                st.close();
            }
        }
        catch( Exception ex )
        {
            throw new BGException( ex );
        }
        return moduleList;
    }

    /**
     * Copies one row into the plan object; the actual column maps to used only when it equals 1,
     * so any other value reads as false.
     */
    private void loadPlanFromRS( TariffPlan plan, ResultSet rs )
        throws SQLException
    {
        plan.setId( rs.getInt( "id" ) );
        plan.setTitle( rs.getString( "title" ) );
        plan.setUsed( rs.getInt( "actual" ) == 1 );
        plan.setFilterGroups( rs.getLong( "gr" ) );
        plan.setFilterFace( rs.getInt( "face" ) );
        plan.setFilterMask( rs.getString( "pattern" ) );
    }
}
