/*
 * Stores and edits tariff trees in the database. Each top-level tree is bound to a tariff plan or
 * a contract, each per-module tree may inherit from a parent tree, and each module tree holds
 * ordered nodes. Instance methods run on the connection given to the constructor: addMTreeItems
 * renders a module tree and its inherited parents into XML, and the node methods create, move,
 * clone, reorder and delete rows. Each node edit queues its module tree in a static map. One
 * background thread, started on first use, later writes the modification time and pushes it down
 * to inheriting trees. Most methods print exceptions and return -1, null, false or 0 rather than
 * throwing.
 */
package seltevo.billing.server.tariff;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.bgbilling.kernel.event.events.PersonalTariffTreeUpdateEvent;
import ru.seltevo.bgbilling.kernel.tariff.server.event.TariffTreeModifiedEvent;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

/**
 * Each instance works only through its own caller-supplied connection, while the deferred
 * timestamp state further down is static and shared by every instance.
 */
public class TariffTreeBuilder
{
	private static final Logger log = Logger.getLogger(TariffTreeBuilder.class);
	/** Режим построения дерева для тарифного плана */
	public static final int TREE_FOR_TP = 1;

	/** Режим построения дерева для контракта */
	public static final int TREE_FOR_CID = 2;
	/**
	 * The caller owns this connection, and no method here closes it.
	 */
	private Connection con;

	public TariffTreeBuilder(Connection con)
	{
		this.con = con;
	}
        
        /**
         * Loads the module's XML tariff description from the classpath as raw bytes; any failure,
         * including a missing resource, is printed and null is returned.
         */
        public byte[] getModuleTariffConfig(String module)
        {
            byte[] result = (byte[])null;
            try
            {
                InputStream is = TariffTreeBuilder.class.getResourceAsStream("/seltevo/billing/common/tariff/" + module + ".xml");        
                result = Utils.readByBlock(is);
                is.close();
                
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
            return result;
        }
        
	/**
	 * The meaning of the two int arguments depends on mode: for TREE_FOR_CID, param is the
	 * contract id and id the tree id; for TREE_FOR_TP, param is the tree id and id the tariff plan
	 * id.
	 */
	public void linkTree(int id, int mode, int param)
	{
		try
		{
			String query = null;
			PreparedStatement ps, psDel;
			// Existing links for the contract are deleted before the insert, so a contract ends up
			// linked to exactly one tree after this call.
			if(mode == TREE_FOR_CID)
			{
				query = "DELETE FROM contract_tree_link WHERE cid=?";
				psDel = con.prepareStatement(query);
				psDel.setInt(1, param);
				psDel.executeUpdate();
				psDel.close();
				query = "INSERT INTO contract_tree_link ( cid, tree_id ) VALUES ( ?, ? )";
			}
			else
				if(mode == TREE_FOR_TP)
				{
					query = "UPDATE tariff_plan SET tree_id=? WHERE id=?";
				}
			// Both branches bind their two parameters in the same order, which is why a single
			// statement can finish either mode.
			ps = con.prepareStatement(query);
			ps.setInt(1, param);
			ps.setInt(2, id);
			ps.executeUpdate();
			ps.close();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/** Функция для создания нового дерева. Не имеет аргументов */
	public int createTree()
	{
		// The new tree row has only generated columns; its key is returned, or -1 if the insert or
		// key lookup failed.
		int result = -1;
		try
		{
			String query = "INSERT INTO tariff_tree () VALUES () ";
			PreparedStatement ps = con.prepareStatement(query, Statement.RETURN_GENERATED_KEYS);
			ps.executeUpdate();
			result = ServerUtils.lastInsertId(ps);
			ps.close();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return result;
	}

	/**
	 * Synchronized on the instance. Returns true only when a module tree exists for the (mid,
	 * tree_id) pair, even though items are appended to the given element as a side effect.
	 */
	public synchronized boolean addMTreeItems(int tree_id, int mid,
											     Element tree,
												 boolean editable,
												 int deep)
	{
		boolean result = false;
		try	
		{
			int mtree = 0;
			int mtreeParent = 0;
			String query = "SELECT id, parent_tree FROM module_tariff_tree WHERE mid=? AND tree_id=?";
			PreparedStatement ps = con.prepareStatement(query);
			ps.setInt(1, mid);
			ps.setInt(2, tree_id);
			ResultSet rs = ps.executeQuery();
			if(rs.next())
			{
				mtree = rs.getInt(1);
				mtreeParent =  rs.getInt(2);
				ps.close();
				// Parent items are appended before this tree's own items, marked not editable and
				// with deep increased by one. Example: tree 5 inheriting from tree 3, called with
				// deep 0, yields tree 3's items at deep 1, then tree 5's at deep 0.
				if (mtreeParent != 0)
					addMTreeItems(mtreeParent, mid, tree, false, deep + 1);

				// This runs after the recursive call, so the element's id ends up as the outermost
				// (requested) module tree, overwriting any id set by parent levels.
				tree.setAttribute("id", String.valueOf(mtree));
				query = "SELECT id, type, parent_node, data FROM mtree_node WHERE mtree_id=? ORDER BY pos";
				ps = con.prepareStatement(query);
				ps.setInt(1, mtree);
				rs = ps.executeQuery();
				while(rs.next())
				{
					Element item = XMLUtils.createElement(tree, "item");
					item.setAttribute("id", rs.getString(1));
					item.setAttribute("type", rs.getString(2));
					item.setAttribute("parent", rs.getString(3));
					item.setAttribute("data", rs.getString(4));
					item.setAttribute("editable", String.valueOf(editable));
					item.setAttribute("deep", String.valueOf(deep));
				}
				result = true;
			}
			ps.close();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return result;
	}
        
        /**
         * Returns a message when any module tree names this tree as its parent, and null
         * otherwise; null is also returned after a printed exception.
         */
        public String deleteTree(int treeId)
        {
            try
            {
                PreparedStatement ps = null;
                String query = "SELECT COUNT(*) FROM module_tariff_tree WHERE parent_tree=?";
                ps = con.prepareStatement(query);
                ps.setInt(1, treeId);
                ResultSet rsCount = ps.executeQuery();
                // The descendant check counts children from every module, not one module, so a
                // single inheriting module tree blocks deletion of the whole tree.
                if (rsCount.next() && rsCount.getInt(1)>0)
                {
                        return "У дерева имеются потомки!";
                }
                
                ps.close();
                query = "SELECT id FROM module_tariff_tree WHERE tree_id=?";
                ps = con.prepareStatement(query);
                ps.setInt(1, treeId);

                query = "DELETE FROM mtree_node WHERE mtree_id=?";
                PreparedStatement psDeleteNodes = con.prepareStatement(query);

                query = "DELETE FROM module_tariff_tree WHERE id=?";
                PreparedStatement psDeleteModuleTree = con.prepareStatement(query);

                query = "DELETE FROM tariff_tree WHERE id=?";
                PreparedStatement psDeleteTariffTree = con.prepareStatement(query);
                
                // Nodes of each module tree are deleted before the module tree row itself, and the
                // tariff_tree row is deleted only after all module trees are gone.
                ResultSet rs = ps.executeQuery();
                while (rs.next())
                {
                    int mtreeId = rs.getInt(1);
                    psDeleteNodes.setInt(1, mtreeId);
                    psDeleteNodes.executeUpdate();

                    psDeleteModuleTree.setInt(1, mtreeId);
                    psDeleteModuleTree.executeUpdate();
                }
                ps.close();
                psDeleteTariffTree.setInt(1, treeId);
                psDeleteTariffTree.executeUpdate();

                psDeleteNodes.close();
                psDeleteModuleTree.close();
                psDeleteTariffTree.close();
                return null;
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
            return null;
        }


        /**
         * An empty result means the module tree was deleted or did not exist; otherwise the text
         * describes the blocking descendant or the exception message.
         */
        public String deleteMtree(int treeId, int moduleId)
        {
            StringBuffer report = new StringBuffer();
            try
            {
                String query = "SELECT id FROM module_tariff_tree WHERE tree_id=? AND mid=?";
                PreparedStatement ps = con.prepareStatement(query);
                ps.setInt(1, treeId);
                ps.setInt(2, moduleId);
                ResultSet rs = ps.executeQuery();
                if(rs.next())
                {
                    int mtreeId = rs.getInt(1);					

                    ps.close();

                    // Only descendants of the same module block deletion; LIMIT 1 is enough
                    // because one descendant is reported.
                    query = "SELECT tree_id FROM module_tariff_tree WHERE parent_tree=? AND mid=? LIMIT 1";
                    ps = con.prepareStatement(query);
                    ps.setInt(1, treeId);
                    ps.setInt(2, moduleId);
                    rs = ps.executeQuery();
                    // getTreeRef describes the descendant as a tariff plan or contract tariff,
                    // falling back to an empty string.
                    if(rs.next() && rs.getInt(1) > 0)
                    {
                        report.append("У поддерева имеется потомок: ").append(getTreeRef(rs.getInt(1)));
                        rs.close();
                        ps.close();
                    }
                    else
                    {
                        ps.close();

                        query = "DELETE FROM mtree_node WHERE mtree_id=?";
                        ps = con.prepareStatement(query);
                        ps.setInt(1, mtreeId);
                        ps.executeUpdate();
                        ps.close();
                        
                        query = "DELETE FROM module_tariff_tree WHERE id=?";
                        ps = con.prepareStatement(query);
                        ps.setInt(1, mtreeId);
                        ps.executeUpdate();
                        ps.close();
                    }
                }
                rs.close();
                ps.close();
            }
            catch(Exception e)
            {
                e.printStackTrace();
                report.append(e.getMessage());
            }
            return report.toString();
        }

	/**
	 * True when at least one module tree row exists for the pair; errors give false.
	 */
	public boolean checkMtree(int treeId, int moduleId)
	{
		boolean result = false;
		try
		{
			String query = "SELECT * FROM module_tariff_tree WHERE tree_id=? AND mid=?";
			PreparedStatement ps = con.prepareStatement(query);
			ps.setInt(1, treeId);
			ps.setInt(2, moduleId);
			result = ps.executeQuery().next();
			ps.close();
		}
		catch(Exception e)
		{
			e.printStackTrace();			
		}
		return result;
	}
	/**
	 * Acts as an upsert: an existing row for (treeId, moduleId) only gets its parent replaced, and
	 * a row is inserted when the update touched none. A parent of 0 is read by addMTreeItems as
	 * having no parent.
	 */
	public void createMtree(int treeId, int moduleId, int parentTreeId)
	{
		try
		{
			String query = "UPDATE module_tariff_tree SET parent_tree=? WHERE tree_id=? AND mid=?";
			PreparedStatement ps = con.prepareStatement(query);
			ps.setInt(1, parentTreeId);
			ps.setInt(2, treeId);
			ps.setInt(3, moduleId);
			// executeUpdate returns the number of matched rows, so 0 means no module tree exists
			// yet for this pair.
			if(ps.executeUpdate() == 0)
			{
				ps.close();
				query = "INSERT INTO module_tariff_tree (tree_id, mid, parent_tree) VALUES (?, ?, ?)";
				ps = con.prepareStatement(query);
				ps.setInt(1, treeId);
				ps.setInt(2, moduleId);
				ps.setInt(3, parentTreeId);
				ps.executeUpdate();
			}
			ps.close();			
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/** Создание узла */
	public int createMtreeNode(int mtree, int parent, String type)
	{
		// getMaxPosIntNode returns -1 when the parent has no children, so the first child gets pos
		// 0; with children at 0, 1, 2 the new node gets 3. The maximum is taken over every node
		// with this parent id in any module tree.
		int pos = getMaxPosIntNode(parent);
		pos++;
		String query = "INSERT INTO mtree_node(" +
						" parent_node, mtree_id, type, pos, data ) VALUES( ?, ? ,?, ?, '' )";
		int result = -1;
		try
		{
			PreparedStatement ps = con.prepareStatement(query);
			ps.setInt(1, parent);
			ps.setInt(2, mtree);
			ps.setString(3, type);
			ps.setInt(4, pos);
			ps.executeUpdate();
			result = ServerUtils.lastInsertId(con);
			// The modification time is only queued here; the background thread writes it some
			// seconds later.
			updateMTreeModifTime(mtree);
			ps.close();
		}
		catch(Exception ex)
		{
			System.err.println("Ошибка создания узла: MTREE:" + mtree + " ;parent:" + parent + " ;type:" + type);
			ex.printStackTrace();		
		}
		return result;
	}

	/** Обновление содержимого узла */
	public void updateMtreeNode(int id, String data)
	{
		try
		{
			String query = "UPDATE mtree_node SET data=? WHERE id=?";
			PreparedStatement ps = con.prepareStatement(query);
			ps.setString(1, data);
			ps.setInt(2, id);
			ps.executeUpdate();
			// The owning module tree is looked up after the data update; the node's mtree_id is
			// unchanged by this statement.
			updateMTreeModifTime(getMtreeIdForNode(id));
			ps.close();
		}
		catch(Exception ex)
		{
			System.err.println("Ошибка обновления содержания узла:" + id + " ;data:" + data);
			ex.printStackTrace();
		}
	}

	/** Удаление узла */
	public void deleteMtreeNode(int code)
	{
		try
		{
			// The owning module tree must be queued before the row is deleted, because afterwards
			// getMtreeIdForNode can no longer find the node.
			updateMTreeModifTime(getMtreeIdForNode(code));
			String query = "SELECT id FROM mtree_node WHERE parent_node=?";
			PreparedStatement ps = con.prepareStatement(query);
			ps.setInt(1, code);
			ResultSet rs = ps.executeQuery();
			// Children are removed depth-first by recursion before the node itself, so the whole
			// subtree goes; each recursive call re-queues the same module tree, which only moves
			// its deadline.
			while(rs.next())
			{
				deleteMtreeNode(rs.getInt(1));
			}
			rs.close();
			ps.close();
			
			query = "DELETE FROM mtree_node WHERE id=?";
			ps = con.prepareStatement(query);
			ps.setInt(1, code);
			ps.executeUpdate();
			ps.close();
		}
		catch(SQLException ex)
		{
			System.err.println("Ошибка удаления узла: " + code);
			ex.printStackTrace();
		}
	}
        
        /**
         * Guards creation of the single updater thread so that concurrent first calls cannot start
         * two threads.
         */
        private final static Object CREATE_UPDATER_MUTEX = new Object();
        private volatile static Thread updaterThread = null;
        /**
         * Maps module tree id to the earliest time in milliseconds at which its modification time
         * may be written. Re-queueing replaces the deadline, so a burst of edits produces one
         * database write after it quiets down.
         */
        private static Map<Integer, Long> treeUpdateTime = new ConcurrentHashMap<Integer, Long>();
        /**
         * Example: edits at t=0 and t=5000 give a deadline of 13000. Since the thread checks every
         * 9000 ms, the write happens on the first check after 13000.
         */
        private static final long UPDATE_TIMEOUT = 8000L;
        private static final long CHECK_INTERVAL = 9000L;
        
        /**
         * Lazy and idempotent: only the first call starts the thread, and later calls find
         * updaterThread set and return.
         */
        private static void createUpdaterThread()
        {
            synchronized(CREATE_UPDATER_MUTEX)
            {
                if (updaterThread == null)
                {
                    // The loop never ends. Each pass writes every entry whose deadline has passed,
                    // then sleeps CHECK_INTERVAL.
                    updaterThread = new Thread()
                    {
                        @Override
                        public void run()
                        {
                            while(true)
                            {
                                try
                                {
                                    long current = System.currentTimeMillis();
                                    for(Map.Entry<Integer, Long> me:treeUpdateTime.entrySet())
                                    {
                                        // Entries still inside their quiet period are skipped and
                                        // picked up on a later pass.
                                        if (me.getValue() < current)
                                        {
                                            // The static thread has no instance connection, so it
                                            // borrows one from the pool per due entry and always
                                            // returns it in the finally block.
                                            Connection con = 
                                                    Setup.getSetup().getDBConnectionFromPool();
                                            try
                                            {
                                                int mtreeId = me.getKey();
                                                if (log.isDebugEnabled())
                                                    log.debug("Update modif time for mtree: " + mtreeId);
                                                updateMTreeModifTimeInBase(con, mtreeId);
                                                // The entry is removed only after the database write
                                                // returns, so a write that throws leaves it queued
                                                // for the next pass.
                                                treeUpdateTime.remove(mtreeId);
                                            }
                                            finally
                                            {
                                                ServerUtils.closeConnection(con);
                                                con = null;
                                            }
                                        }
                                    }
                                    // An exception anywhere in the pass is logged and the loop
                                    // continues, so the thread keeps running.
                                    sleep(CHECK_INTERVAL);
                                }
                                catch(Exception e)
                                {
                                    log.error(e.getMessage(), e);
                                }
                            }
                        }
                    };
                    updaterThread.start();
                }
            }
        }

	/**
	 * Обновление даты модификации дерева. Принимает на входе id дерева.
	 * <p>Т.к. в переданном дереве могли быть изменены ссылки на дочерние узлы,
	 * то пробегаемся по всем деревьям начиная от переданного, и всех его потомков сверху вниз,
	 * сбрасывая время их модификации.
	 * @param	mtree_id Уникальный номер дерева + номер модуля
	 */
	private static void updateMTreeModifTimeInBase(Connection con, int mtree_id)
	{
		try	
		{
			//сначала получим номер дерева и модуля
			String query = "SELECT tree_id, mid FROM module_tariff_tree WHERE id=?";
			PreparedStatement ps = con.prepareStatement(query);
			ps.setInt(1, mtree_id);
			ResultSet rs = ps.executeQuery();
			// An unknown module tree id finds no row, and nothing is updated.
			if(rs.next())
			{
				int tree_id = rs.getInt(1);
				int mid = rs.getInt(2);
				updateMTreeModifTime(con, mtree_id, tree_id, mid);
			}
			rs.close();
			ps.close();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();	
		}
	}

	/**
	 * Обновление даты модификации дерева. Принимает на входе 3 параметра - id дерева, его номер и номер модуля  
	 * <p>Т.к. в переданном дереве могли быть изменены ссылки на дочерние узлы,
	 * то пробегаемся по всем деревьям начиная от переданного, и всех его потомков сверху вниз,
	 * сбрасывая время их модификации.
	 * @param	mtree_id Уникальный номер дерева + номер модуля
	 * @param	tree_id Номер дерева
	 * @param	mid Номер модуля
	 */
	private static void updateMTreeModifTime(Connection con, int mtree_id, int tree_id, int mid)
	{
		try
		{		
			//обновляем время модификации текущего дерева
			String query = "UPDATE module_tariff_tree SET lm=? WHERE id=?";
			PreparedStatement ps = con.prepareStatement(query);
			// lm holds epoch milliseconds from System.currentTimeMillis, the same value
			// getLastModificationTimeForTree returns.
			ps.setLong(1, System.currentTimeMillis());
			ps.setInt(2, mtree_id);
			ps.executeUpdate();
			ps.close();

			//теперь по этому же алгоритму нужно обновить деревья при помощи которых вдруг могли наследовать текущее дерево
			query = "SELECT id FROM tariff_tree WHERE parent_tree=?";
			ps = con.prepareStatement(query);	
			ps.setInt(1, tree_id);		
			ResultSet rs = ps.executeQuery();
			// Each child tree without a module tree for this mid is skipped, and so is its subtree
			// on this path.
			while(rs.next()) //да, их может быть несколько
			{		
				int child_tree_id = rs.getInt(1);
				query = "SELECT id FROM module_tariff_tree WHERE tree_id=? AND mid=?";
				PreparedStatement ps2 = con.prepareStatement(query);
				ps2.setInt(1, child_tree_id);
				ps2.setInt(2, mid);		
				ResultSet rsMtreeData = ps2.executeQuery();
				if(rsMtreeData.next())
				{	
					int child_mtree_id = rsMtreeData.getInt(1);
					updateMTreeModifTime(con, child_mtree_id, child_tree_id, mid);
				}
				rsMtreeData.close();
				ps2.close();				
			}
			rs.close();
			ps.close();

			//осталось сбросить данные для дерева-наследника
			query = "SELECT id, tree_id, mid FROM module_tariff_tree WHERE parent_tree=?";
			ps = con.prepareStatement(query);
			ps.setInt(1, tree_id); 
			rs = ps.executeQuery();
			while(rs.next())
			{
				int childMtreeId = rs.getInt(1);			
				int childTreeId = rs.getInt(2);			
				int childMid = rs.getInt(3);

				updateMTreeModifTime(con, childMtreeId, childTreeId, childMid);
			}
			rs.close();
			ps.close();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
        
        /**
         * Instance entry point for all node edits: it starts the updater if needed and queues the
         * module tree with a deadline UPDATE_TIMEOUT from now, without touching the database.
         */
        private void updateMTreeModifTime(int mtree_id)
        {
            createUpdaterThread();
            
            if (log.isDebugEnabled())
                log.debug("Set mtree: " + mtree_id + " on update.");
            treeUpdateTime.put(mtree_id, System.currentTimeMillis() + UPDATE_TIMEOUT);
        }

	/**
	 * Appends one event for the module tree's own tree and mid, then one per inheriting tree of
	 * the same module, depth-first. Nothing is added for an unknown id, and SQL errors are
	 * rethrown as BGException.
	 */
	public void getMtreeModifiedEvents(int mtreeId, int userId, List<TariffTreeModifiedEvent> events) throws BGException
	{
		try
		{
			// получим данные для текущего дерева
			String query = "SELECT tree_id, mid FROM module_tariff_tree WHERE id=?";
			PreparedStatement ps = con.prepareStatement(query);
			ps.setInt(1, mtreeId);
			ResultSet rs = ps.executeQuery();
			if(rs.next())
			{
				int treeId = rs.getInt(1);			
				int mid = rs.getInt(2);

				events.add(new TariffTreeModifiedEvent(mid, treeId, userId));
				// The private overload walks parent_tree links within the same mid, so trees of
				// other modules are not reported.
				getMtreeModifiedEvents(treeId, mid, userId, events);
			}
			rs.close();
			ps.close();
		}
		catch(SQLException ex)
		{
			throw new BGException(ex);				
		}
	}

	/**
	 * For each direct child, the event is added before the recursion, so a parent's event always
	 * precedes its descendants' events in the list.
	 */
	private void getMtreeModifiedEvents(int parentTreeId, int mid, int userId, List<TariffTreeModifiedEvent> events) throws BGException
	{
		try
		{
			// получим деревья-наследники текущего дерева
			String query = "SELECT tree_id FROM module_tariff_tree WHERE parent_tree=? AND mid=?";
			PreparedStatement ps = con.prepareStatement(query);
			ps.setInt(1, parentTreeId);
			ps.setInt(2, mid);
			ResultSet rs = ps.executeQuery();
			while(rs.next())
			{
				int treeId = rs.getInt(1);			
				events.add(new TariffTreeModifiedEvent(mid, treeId, userId));
				getMtreeModifiedEvents(treeId, mid, userId, events);
			}
			rs.close();
			ps.close();
		}
		catch(SQLException e)
		{
			throw new BGException(e);		
		}			
	}	

	/**
	 * Returns the module tree that owns the node, or -1 when the node is missing or the query
	 * fails.
	 */
	private int getMtreeIdForNode(int node_id)
	{
		int result = -1;
		try
		{
			String query = "SELECT mtree_id FROM mtree_node WHERE id=?";
			PreparedStatement ps = con.prepareStatement(query);
			ps.setInt(1, node_id);
			ResultSet rs = ps.executeQuery();
			if (rs.next())
				result = rs.getInt(1);
			ps.close();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return result;
	}
	
	/** Возвращает дату модификации дерева */
	public long getLastModificationTimeForTree(int treeId, int mid)
	{
		// Returns 0 when no module tree exists for the pair, when lm is NULL (JDBC getLong gives 0
		// for SQL NULL), or on error.
		long result = 0;
		try
		{
			String query = "SELECT id FROM module_tariff_tree WHERE mid=? AND tree_id=?";
			PreparedStatement ps = con.prepareStatement(query);
			ps.setInt(1, mid);
			ps.setInt(2, treeId);
			ResultSet rs = ps.executeQuery();
			if(rs.next())
			{
				int mtree_id = rs.getInt(1);

				ps.close();
				query = "SELECT lm FROM module_tariff_tree WHERE id=?";
				ps = con.prepareStatement(query);
				ps.setInt(1, mtree_id);
				rs = ps.executeQuery();
				if(rs.next())
				{
					result = rs.getLong(1);
				}
			}
			rs.close();
			ps.close();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Установка расположения по вертикали для заданного узла
	 * @param	code Идентификатор заданного узла
	 * @param	pos	Позиция заданного узла
	 */
	public void setNodePos(int code, int pos)
	{
		try
		{
			// Only this node's pos changes and siblings are not shifted, so two siblings can end
			// up sharing a position; checkOrderChildren detects that and fixOrder renumbers.
			String query = "UPDATE mtree_node SET pos=? WHERE id=?";
			PreparedStatement ps = con.prepareStatement(query);
			ps.setInt(1, pos);
			ps.setInt(2, code);
			ps.executeUpdate();
			updateMTreeModifTime(getMtreeIdForNode(code));
			ps.close();
		}
		catch(Exception ex)
		{
			System.err.println("Ошибка установления позиции узла: " + code);
			ex.printStackTrace();
		}
	}
	
	/**
	 * Возвращает позицию узла.
	 * @param	code - номер узла
	 * @return	позиция узла
	 */
	public int getNodePos(int code)
	{
		int result = -1;
		try
		{
			String query = "SELECT pos FROM mtree_node WHERE id=?";
			PreparedStatement ps = con.prepareStatement(query);
			ps.setInt(1, code);
			ResultSet rs = ps.executeQuery();
			if(rs.next())
			{
				// A NULL pos is returned as -1, the same value as a missing node.
				if(rs.getObject(1) != null)
					result = rs.getInt(1);	
			}
			rs.close();
			ps.close();
		}
		catch(Exception ex)
		{
			System.err.println("Ошибка получения максимальной позиции внутри узла: " + code);
			ex.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Возвращает максимальную позицию всех дочерних узлов.
	 * @param	code - номер узла
	 * @return	максимальная позиция всех дочерних узлов
	 */
	private int getMaxPosIntNode(int code)
	{
		// -1 is returned both for a parent without children (MAX gives NULL) and on error, which
		// callers increment into position 0.
		int result = -1;
		try
		{
			// Filtered by parent only, not by module tree.
			String query = "SELECT MAX(pos) FROM mtree_node WHERE parent_node=?";
			PreparedStatement ps = con.prepareStatement(query);
			ps.setInt(1, code);
			ResultSet rs = ps.executeQuery();
			if(rs.next())
			{
				if(rs.getObject(1) != null)
				{
					result = rs.getInt(1);
				}	
			}
			rs.close();
			ps.close();
		}
		catch(Exception ex)
		{
			System.err.println("Ошибка получения максимальной позиции внутри узла: " + code);
			ex.printStackTrace();
		}
		return result;
	}
	
	/** изменяет ячейку-родитель*/
	public void changeParent(int id, int new_parent)
	{
		try
		{
			// The node is appended after the new parent's last child, for example pos 4 when the
			// largest child position is 3. The node's mtree_id is not changed, so no check is made
			// that the parent belongs to the same tree.
			int pos = getMaxPosIntNode(new_parent);
			String query = "UPDATE mtree_node SET parent_node=?, pos=? WHERE id=?";
			PreparedStatement ps = con.prepareStatement(query);
			ps.setInt(1, new_parent);
			pos ++;
			ps.setInt(2, pos);
			ps.setInt(3, id);
			ps.executeUpdate();
			// The node's mtree_id is read after the move, and since it is unchanged it is the same
			// module tree as before.
			updateMTreeModifTime(getMtreeIdForNode(id));
			ps.close();
		}
		catch(Exception ex)
		{
			System.err.println("Error in TariffTreeBuilder.changeParent()");
			ex.printStackTrace();
		}
	}
	
	/**
	 * Клонирует узел
	 * @param	id номер узла
	 * @param	parent_id номер родителя
	 * @return	результат в виде идентификатора базы
	 */
	public int cloneNode(int id, int parent_id)
	{
		int result = -1;
		try
		{
			String query = "SELECT mtree_id, type, data, pos FROM mtree_node WHERE id=?";
			PreparedStatement ps = con.prepareStatement(query);
			ps.setInt(1, id);
			ResultSet rs = ps.executeQuery();
			// Only the single row is copied, not its children. The copy keeps the source's
			// mtree_id, type and data, and is placed last under parent_id.
			int pos = getMaxPosIntNode(parent_id);			
			if (rs.next())
			{
				query = "INSERT INTO mtree_node ( parent_node, mtree_id, type, data, pos ) VALUES ( ?, ?, ?, ?, ? )";
				PreparedStatement psInsert = con.prepareStatement(query, Statement.RETURN_GENERATED_KEYS);
				psInsert.setInt(1, parent_id);
				// The source's module tree is also the one queued for a modification time update.
				psInsert.setInt(2, rs.getInt("mtree_id"));
				psInsert.setString(3, rs.getString("type"));
				psInsert.setString(4, rs.getString("data"));
				pos++;
				psInsert.setInt(5, pos);
				psInsert.executeUpdate();
				result = ServerUtils.lastInsertId(psInsert);
				updateMTreeModifTime(rs.getInt("mtree_id"));
				psInsert.close();
			}
			rs.close();
			ps.close();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}		
		return result;
	}	
	
	/** Проверяет целостность сортировки
	 *  @param  parentId номер родителя
	 *  @param  treeId номер дерева
	 *  @return результат в виде boolean (true - все в порядке, false нашли ошибку)
	 */
	public boolean checkOrderChildren(int parentId, int treeId) throws BGException
	{
		try
		{
			// Positions are read in ascending order, so any duplicate values sit next to each
			// other and one pass comparing neighbours finds them. For example, 0, 1, 1, 3 gives
			// false, while the gap at 2 is accepted.
			String query = "SELECT pos, mtree_id FROM mtree_node WHERE parent_node=? AND mtree_id=? ORDER BY pos";
			PreparedStatement ps = con.prepareStatement(query);
			ps.setInt(1, parentId);
			ps.setInt(2, treeId);
			ResultSet rs = ps.executeQuery();
			int previous = 0;
			if (rs.next())
			{
				previous = rs.getInt(1);				
				while (rs.next())
				{
					if (previous == rs.getInt(1))
					{
						rs.close();
						ps.close();
						return false;
					}
					previous = rs.getInt(1);
				}
				rs.close();
				ps.close();
				return true;
			}			
			else
			{
				// A parent without children in this module tree counts as correctly ordered.
				rs.close();
				ps.close();
				return true;				
			}
		}
		catch(Exception ex)
		{			
			throw new BGException();
		}
	}
	
	/** Исправление позиций нод
	 *  @param  parentId номер родителя
	 *  @param  treeId номер дерева
	 */
	public void fixOrder(int parentId, int treeId) throws BGException
	{
		try
		{
			String query = "SELECT id FROM mtree_node WHERE parent_node=? AND mtree_id=? ORDER BY pos";
			PreparedStatement ps = con.prepareStatement(query);
			ps.setInt(1, parentId);
			ps.setInt(2, treeId);
			ResultSet rs = ps.executeQuery();
			// Renumbers children to 0, 1, 2, … in their current pos order. Ties keep whatever
			// order the database returns.
			int pos = 0;
			while (rs.next())
			{
				// setNodePos queues the module tree again for each child, which only pushes its
				// deadline.
				setNodePos(rs.getInt(1), pos++); 
			}
			rs.close();
			ps.close();
		}
		catch(Exception ex)
		{			
			throw new BGException();
		}
	}
	
	/**
	 * Проверяет, находятся ли узлы на одном дереве
	 * @param	node1 первый узел
	 * @param	node2 второй узел
	 * @return	результат в виде boolean (true - в одном дереве, false - нет)
	 */
	public boolean checkOneTree(int node1, int node2) throws BGException
	{
		try
		{
			// Compares owning module trees, so two nodes that both fail to resolve give -1 on each
			// side and yield true.
			if (getMtreeIdForNode(node1) == getMtreeIdForNode(node2))
				return true;
			else
				return false;
		}
		catch(Exception ex)
		{
			throw new BGException();
		}
	}
	
	/**
	 * Возвращает строку, описывающую дерево
	 * @param	tree_id номер дерева
	 * @return	описание 
	 */
	public String getTreeRef(int tree_id) throws SQLException
	{
		String ref = "";
		String query = "SELECT title FROM tariff_plan WHERE tree_id=?";
		PreparedStatement ps = con.prepareStatement(query);
		ps.setInt(1, tree_id);
		ResultSet rs = ps.executeQuery();
		// A tariff plan title takes precedence over a contract link. When neither matches, the
		// empty string is returned, and SQL errors propagate to the caller.
		if (rs.next())
		{
			ref = "Тарифный план '" + rs.getString(1) + "'";
			rs.close();
			ps.close();
		}
		else
		{
			ps.close();
			query = "SELECT t1.title, t2.title FROM contract AS t1, contract_tree_link AS t2 WHERE t2.tree_id=? AND t2.cid=t1.id";
			ps = con.prepareStatement(query);
			ps.setInt(1, tree_id);
			rs = ps.executeQuery();
			if (rs.next())
			{
				ref = "Тариф '" + rs.getString(2) + "' для договора '" + rs.getString(1) + "'";
			}
			rs.close();
			ps.close();
		}
		return ref;
	}
	
	/** идентификатор контракта к которому относится узел*/
	public int getCidForNode(int nodeId)
	{
		int result = -1;
		try
		{
			// Left joins keep the node row when the tree has no contract link. In that case cid is
			// NULL, which getInt turns into 0, so 0 means no contract while -1 means a missing
			// node or an error.
			String query = "SELECT contract_tree_link.cid FROM mtree_node LEFT JOIN module_tariff_tree ON module_tariff_tree.id= mtree_node.mtree_id LEFT JOIN contract_tree_link ON contract_tree_link.tree_id= module_tariff_tree.tree_id WHERE mtree_node.id =?";
			PreparedStatement ps = con.prepareStatement(query);
			ps.setInt(1, nodeId);
			ResultSet rs = ps.executeQuery();
			if(rs.next())
				result = rs.getInt(1);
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
	 * Same result convention as getCidForNode, starting from a module tree id instead of a node
	 * id.
	 */
	public int getCidForMTree(int mTreeId)
	{
		int result = -1;
		try
		{
			String query = "SELECT contract_tree_link.cid FROM module_tariff_tree LEFT JOIN contract_tree_link ON contract_tree_link.tree_id= module_tariff_tree.tree_id WHERE module_tariff_tree.id =?";
			PreparedStatement ps = con.prepareStatement(query);
			ps.setInt(1, mTreeId);
			ResultSet rs = ps.executeQuery();
			if(rs.next())
				result = rs.getInt(1);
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
	 * Создание события PersonalTariffTreeUpdateEvent
	 * @param	userId пользователь
	 * @param	nodeId узел или -1
	 * @param	mTreeId дерево модуля или -1
	 * @param	treeId дерево или -1
	 * @param	context контекст
	 */
	public void createPersonalTariffTreeUpdateEvent(int userId, int nodeId, int mTreeId, int treeId, ServerContext context) throws SQLException, BGException
	{
		int cid = 0;
		int ptid = 0;
		PreparedStatement ps = null;
		// Uses the first argument that is not -1, in the order node, module tree, tree; when all
		// three are -1 no query runs and nothing is published.
		if (nodeId != -1)
		{
			String query = "SELECT contract_tree_link.id, contract_tree_link.cid FROM mtree_node LEFT JOIN module_tariff_tree ON module_tariff_tree.id= mtree_node.mtree_id LEFT JOIN contract_tree_link ON contract_tree_link.tree_id= module_tariff_tree.tree_id WHERE mtree_node.id =?";
			ps = con.prepareStatement(query);			
			ps.setInt(1, nodeId);
		}
		else 
			if (mTreeId != -1)
			{
				String query = "SELECT contract_tree_link.id, contract_tree_link.cid FROM module_tariff_tree LEFT JOIN contract_tree_link ON contract_tree_link.tree_id= module_tariff_tree.tree_id WHERE module_tariff_tree.id =?";
				ps = con.prepareStatement(query);
				ps.setInt(1, mTreeId);			
			}
			else
				if (treeId != -1)
				{
					String query = "SELECT contract_tree_link.id, contract_tree_link.cid FROM contract_tree_link WHERE contract_tree_link.tree_id =?";
					ps = con.prepareStatement(query);
					ps.setInt(1, treeId);			
				}
		// Only the first matching link row is read.
		if (ps != null)
		{
			ResultSet rs = ps.executeQuery();
			if (rs.next())
			{
				ptid = rs.getInt(1);
				cid = rs.getInt(2);
			}
			ps.close();
		}
		// NULL link columns from the left joins read as 0, so an event is published only for trees
		// actually linked to a contract, and it goes through context.publishAfterCommit.
		if ((ptid != 0) && (cid != 0))
			context.publishAfterCommit(new PersonalTariffTreeUpdateEvent(userId, cid, ptid));
	}
}
