/*
 * Builds a module's tariff tree for calculation. Node rows of the requested tree and its ancestor
 * trees are read from the database into a temporary XML element, grouped by parent id, and turned
 * into TariffTreeNode objects whose classes come from the module's tariff.xml. The type-to-class
 * map is parsed once per module and kept in a concurrent cache on the builder. Each node is
 * wrapped in a TariffTreeNodeHolder with its depth and a combined tree/node id, and the root
 * holder goes into a TariffModuleTree.
 */
package ru.seltevo.bgbilling.kernel.tariff.tree.server;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

/**
 * Класс построения дерева тарифа.
 */
public class AbstractTariffTreeBuilder
{
    private static final Logger log = Logger.getLogger( AbstractTariffTreeBuilder.class );

    /**
     * Flat row of one tree item before it is instantiated; deep is 0 for the requested tree and
     * grows by one per ancestor tree.
     */
    protected class TreeNode
    {
        int id;
        int parent;
        int deep;
        String type;
        Map<String, String> data;
    }

    /**
     * Module name to a map of node type to class, filled by getTypesClasses.
     */
    private final ConcurrentHashMap<String, ConcurrentHashMap<String, Class<?>>> _typesClasses = new ConcurrentHashMap<>();

    /**
     * Получаем общий файл настроек модулей.
     * 
     * @param module
     *            - модуль
     * 
     * @return InputStream
     */
    public InputStream getModuleTariffConfigIS( String module )
    {
        // Both paths are absolute: the module's own tariff.xml first, then the common config of the
        // module name.
        InputStream result = AbstractTariffTreeBuilder.class.getResourceAsStream( new StringBuilder( "/ru/seltevo/bgbilling/modules/" ).append( module ).append( "/tariff/common/tariff.xml" ).toString() );
        if( result == null )
            result = AbstractTariffTreeBuilder.class.getResourceAsStream( new StringBuilder( "/seltevo/billing/common/tariff/" ).append( module ).append( ".xml" ).toString() );
        return result;
    }

    /**
     * Кеш (this) с типами ( String - уникальный id элемента, Class клас аналог элемента дерева тарифа) для каждого модуля.
     * 
     * @param module
     *            - модуль
     * @return ConcurrentHashMap с классами
     */
    protected ConcurrentHashMap<String, Class<?>> getTypesClasses( String module )
    {
        // A missing config returns null without caching, so later calls look for it again; an
        // IOException is printed and also leaves the module uncached. Two threads missing the
        // cache at once both parse, and the later put wins.
        ConcurrentHashMap<String, Class<?>> result = _typesClasses.get( module );
        if( result == null )
        {
            try
            {
                InputStream is = getModuleTariffConfigIS( module );
                if( is == null )
                    return null;
                Document tariffConfig = XMLUtils.parseDocument( is );
                is.close();
                result = loadChildsClasses( module, tariffConfig );
                _typesClasses.put( module, result );
            }
            catch( IOException e )
            {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Заполняем кэш классов для каждого модуля
     * 
     * @param module
     *            - модуль
     * @param doc
     *            - документ настроек тарифа модуля
     * @return классы узлов по их типам
     */
    private ConcurrentHashMap<String, Class<?>> loadChildsClasses( String module, Document doc )
    {
        final ConcurrentHashMap<String, Class<?>> result = new ConcurrentHashMap<>();
        if( doc != null )
        {
            for( Element item : XMLUtils.selectElements( doc, "/data/tree/node" ) )
            {
                // Items whose class fails to load are logged and left out, so nodes of that type
                // are later dropped together with their subtrees.
                final String type = item.getAttribute( "type" );
                String className = item.getAttribute( "class2" );
                // Class names are rewritten before loading: the default node name maps to
                // FolderTariffTreeNode, and the npay package prefix is replaced.
                if( "seltevo.billing.server.tariff.DefaultTariffTreeNode".equals( className ) )
                    className = FolderTariffTreeNode.class.getName();
                className = className.replace( "seltevo.billing.server.npay", "ru.seltevo.bgbilling.module.npay.server.tariff" );
                try
                {
                    Class<?> clazz = Class.forName( className );
                    result.put( type, clazz );
                }
                catch( Exception ex )
                {
                    log.error( ex.getMessage(), ex );
                }
            }
            return result;
        }
        return result;
    }

    /**
     * Создание узла из базы
     * 
     * @param con
     *            используемое соединение
     * @param tree_id
     *            по нему и mid находим mtree
     * @param mid
     *            по нему и tree_id находим mtree
     * @param tree
     *            XML элемент дерева дополняемый узлами
     * @param editable
     *            возможность редактировать
     * @throws BGException
     *             тип исключения
     */
    protected boolean addMTreeItems( Connection con, int tree_id, int mid, Element tree, boolean editable, int deep ) throws BGException
    {
        boolean result = false;
        try
        {
            int mtree = 0;
            int mtreeParent = 0;
            // The module tree row gives mtree and its parent tree; false is returned when no row
            // exists for this mid and tree_id.
            String query = "SELECT id, parent_tree FROM module_tariff_tree WHERE mid=? AND tree_id=?";
            PreparedStatement ps = con.prepareStatement( query );
            ps.setInt( 1, mid );
            ps.setInt( 2, tree_id );
            ResultSet rs = ps.executeQuery();
            if( rs.next() )
            {
                mtree = rs.getInt( 1 );
                mtreeParent = rs.getInt( 2 );
                ps.close();
                // With no parent on the module row, the parent is taken from tariff_tree for the
                // same tree_id.
                if( mtreeParent == 0 )
                {
                    query = "SELECT parent_tree FROM tariff_tree WHERE id=?";
                    ps = con.prepareStatement( query );
                    ps.setInt( 1, tree_id );
                    rs = ps.executeQuery();
                    if( rs.next() )
                    {
                        mtreeParent = rs.getInt( 1 );
                    }
                    rs.close();
                    ps.close();
                }
                if( mtreeParent != 0 )
                {
                    // Ancestor items are appended before this tree's own items, marked not
                    // editable and one level deeper, and the ancestor's own result is ignored.
                    // E.g. tree 5 with parent tree 3 gives tree 3's items at deep 1, then tree 5's
                    // items at deep 0.
                    this.addMTreeItems( con, mtreeParent, mid, tree, false, deep + 1 );
                }
                // Set after the recursion, so the ancestor's id is overwritten and the element
                // keeps the mtree of the requested tree.
                tree.setAttribute( "id", String.valueOf( mtree ) );
                // Items come in pos order, which becomes the order of children under each parent
                // in loadTariffModuleTree.
                query = "SELECT id, type, parent_node, data FROM mtree_node WHERE mtree_id=? ORDER BY pos";
                ps = con.prepareStatement( query );
                ps.setInt( 1, mtree );
                rs = ps.executeQuery();
                while( rs.next() )
                {
                    Element item = XMLUtils.createElement( tree, "item" );
                    item.setAttribute( "id", rs.getString( 1 ) );
                    item.setAttribute( "type", rs.getString( 2 ) );
                    item.setAttribute( "parent", rs.getString( 3 ) );
                    item.setAttribute( "data", rs.getString( 4 ) );
                    item.setAttribute( "editable", String.valueOf( editable ) );
                    item.setAttribute( "deep", String.valueOf( deep ) );
                }
                rs.close();
                ps.close();
                result = true;
            }
            if( !ps.isClosed() )
                ps.close();
        }
        catch( Exception ex )
        {
            // Any failure, including SQL errors, is rethrown as BGException.
            throw new BGException( ex );
        }
        return result;
    }

    /**
     * Разбираем поле data с разделителем % по ключу и значению (через &)
     * 
     * @param data
     *            тип содержимое с разделителем
     * @return Hash по key=parameter_id[&]value=parameter_value%
     */
    protected final HashMap<String, String> getDataInHash( String data )
    {
        HashMap<String, String> result = new HashMap<String, String>();
        // StringTokenizer skips empty tokens, so repeated separators add nothing, and a pair is
        // kept only when it splits into exactly two parts. E.g. "1&10%2&20%3&" gives 1=10 and
        // 2=20, and "3&" is skipped.
        StringTokenizer pairsSt = new StringTokenizer( data, "%" );
        while( pairsSt.hasMoreTokens() )
        {
            String pair = pairsSt.nextToken();
            StringTokenizer key_value = new StringTokenizer( pair, "&" );
            if( key_value.countTokens() == 2 )
            {
                String key = key_value.nextToken();
                String value = key_value.nextToken();
                result.put( key, value );
            }
        }
        // The whole raw string is also stored under the empty key.
        result.put( "", data );
        return result;
    }

    /**
     * Возвращает представление ветки в виде XML элемента
     * 
     * @param con
     *            соединение к базе
     * @param treeId
     *            по нему и mid находим mtree
     * @param mid
     *            по нему и treeId находим mtree
     * @return XML элемент дерева или null, если дерево не найдено
     * @throws BGException
     *             тип исключения
     */
    private Element getTreeElement( Connection con, int treeId, int mid ) throws BGException
    {
        Document doc = XMLUtils.newDocument();
        Element tree = doc.createElement( "tree" );
        doc.appendChild( tree );
        // The top tree is editable and at depth 0; null means no module tree row was found.
        boolean result = this.addMTreeItems( con, treeId, mid, tree, true, 0 );
        return result ? tree : null;
    }

    /**
     * Построение дерева тарифа модуля
     * 
     * @param con
     *            соединение к базе
     * @param treeId
     *            по нему и mid находим mtree
     * @param mid
     *            по нему и treeId находим mtree
     * @param module
     *            модуль
     * @return дерево тарифа модуля или null, если корень не найден
     * @throws BGException
     *             тип исключения
     */
    protected TariffModuleTree loadTariffModuleTree( Connection con, int treeId, int mid, String module ) throws BGException
    {
        TariffTreeNodeHolder root = null;
        Element tree = getTreeElement( con, treeId, mid );
        if( tree != null )
        {
            NodeList nl = tree.getElementsByTagName( "item" );
            int size = nl.getLength();

            Map<Integer, List<TreeNode>> childsByParents = new HashMap<>();

            TreeNode rootNode = null;

            // Ids that do not parse become -1, while a non-numeric deep or parent throws
            // NumberFormatException.
            for( int i = 0; i < size; i++ )
            {
                final Element item = (Element)nl.item( i );
                final int id = Utils.parseInt( item.getAttribute( "id" ), -1 );
                final String type = item.getAttribute( "type" );
                final String data = item.getAttribute( "data" );
                final int deep = Integer.parseInt( item.getAttribute( "deep" ) );
                final int parent = Integer.parseInt( item.getAttribute( "parent" ) );

                final TreeNode node = new TreeNode();
                node.id = id;
                node.type = type;
                node.data = getDataInHash( data );
                node.deep = deep;
                node.parent = parent;

                // When several items have parent 0, as happens once ancestor trees are merged in,
                // the last one read is kept. Since ancestor items come first, the requested tree's
                // root wins if it has one.
                if( parent == 0 )
                {
                    rootNode = node;
                }
                else
                {
                    // Children are grouped by parent id across all merged trees, in document
                    // order.
                    List<TreeNode> childs = childsByParents.get( new Integer( parent ) );
                    if( childs == null )
                    {
                        childs = new ArrayList<>();
                        childsByParents.put( new Integer( parent ), childs );
                    }
                    childs.add( node );
                }
            }

            if( rootNode != null )
            {
                // Without a type map, or without any parent-0 item, root stays null and the method
                // warns and returns null.
                ConcurrentHashMap<String, Class<?>> typesClasses = getTypesClasses( module );

                if( typesClasses != null )
                {
                    root = loadChild( treeId, typesClasses, rootNode, childsByParents );
                }
            }
        }

        if( root == null )
        {
            log.warn( new StringBuilder( "Root of tree not found for tree:" ).append( treeId ).append( " module:" ).append( mid ).toString() );
            return null;
        }

        return new TariffModuleTree( root, treeId, mid, module );
    }

    private TariffTreeNodeHolder loadChild( int treeId, final ConcurrentHashMap<String, Class<?>> typesClasses, final TreeNode node, final Map<Integer, List<TreeNode>> childsByParents )
    {
        // Removing the list rather than reading it means each parent's children are built once. In
        // a parent cycle, the repeated node finds no list and becomes a leaf, so the recursion
        // ends.
        final List<TreeNode> children = childsByParents.remove( Integer.valueOf( node.id ) );

        List<TariffTreeNodeHolder> childrenNodes = null;
        if( children != null )
        {
            childrenNodes = new ArrayList<>();

            // Children are built depth-first before their parent; those that come back null are
            // left out.
            for( TreeNode child : children )
            {
                TariffTreeNodeHolder n = loadChild( treeId, typesClasses, child, childsByParents );
                if( n != null )
                    childrenNodes.add( n );
            }
        }

        // An unknown type, a missing (int, ParameterMap) constructor or a failing constructor
        // returns null, dropping this node and all its children.
        Class<?> clazz = typesClasses.get( node.type );
        if( clazz != null )
        {
            try
            {
                Constructor<?> constr = clazz.getConstructor( new Class[] { int.class, ParameterMap.class } );

                TariffTreeNode<?, ?, ?, ?> result = (TariffTreeNode<?, ?, ?, ?>)constr.newInstance( new Object[] { node.id, new ParameterMap.DefaultParameterMap( node.data ) } );

                // A node without children gets null, not an empty array.
                TariffTreeNodeHolder[] ch = childrenNodes != null ? childrenNodes.toArray( new TariffTreeNodeHolder[childrenNodes.size()] ) : null;

                // старшие 32 бита - id дерева, младшие - id узла
                long treeNodeId = ~0xffffffffL & (long)treeId << 32 | 0xffffffffL & node.id;

                // E.g. treeId 5 and node id 17 give 5 << 32 | 17 = 21474836497; the mask keeps a
                // negative node id from spilling into the tree bits. Nodes from ancestor trees
                // also carry the requested treeId.
                return new TariffTreeNodeHolder( treeNodeId, node.deep, result, ch );
            }
            catch( Exception ex )
            {
                ex.printStackTrace();
            }
        }

        return null;
    }
}
