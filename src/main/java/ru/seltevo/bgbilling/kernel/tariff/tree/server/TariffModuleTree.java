package ru.seltevo.bgbilling.kernel.tariff.tree.server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.locks.ReentrantLock;

import ru.seltevo.common.worker.ThreadContext;

/**
 * Тариф - дерево из нод, которые интепретируют алгоритм выбора услуги.
 *
 */
public final class TariffModuleTree
    extends ReentrantLock
{
    /** Корневая вершина тарифа */
    private final TariffTreeNodeHolder rootNode;
    /** идентификатор дерева услуг тарифа */
    private final int treeId;
    /** идентификатор тарифного модуля */
    private final int mid;
    /** тарифный модуль */
    private final String module;

    long lmTimeAtInit;

    public TariffModuleTree( TariffTreeNodeHolder rootNode, int treeId, int mid, String module )
    {
        this.rootNode = rootNode;
        this.treeId = treeId;
        this.mid = mid;
        this.module = module;
        this.lmTimeAtInit = -1;
    }

    /**
     * Guarded by this tree's own lock because WeakHashMap is not thread-safe; an entry goes away
     * once its TariffContext is no longer referenced.
     */
    private final WeakHashMap<TariffContext, TreeContext> treeContextMap = new WeakHashMap<>();

    /**
     * Получит tree контекст.
     *
     * @param context tariff контекст
     * @return tree контекст
     */
    private TreeContext getTreeContext( TariffContext context )
    {
        lock();
        try
        {
            TreeContext result = treeContextMap.get( context );
            if( result == null )
            {
                // One TreeContext per TariffContext, created on first use and reused afterwards.
                treeContextMap.put( context, result = context.createTreeContext( this ) );
            }

            return result;
        }
        finally
        {
            unlock();
        }
    }

    /**
     * Passed as the parent id of the root node.
     */
    private static final Long ZERO = Long.valueOf( 0 );

    /**
     * Выполнить обработку дерева тарифа.
     *
     * @param req     запрос
     * @param context тарифный контекст
     * @return результат {1 - ok, 0 - error}
     */
    public int execute( AbstractTariffRequest<?> req, TariffContext context )
    {
        if( rootNode != null )
        {
            return rootNode.execute( ZERO, req, context, getTreeContext( context ), null );
        }
        else
        {
            req.addError( "Root node for tariff not found!" );
            return 0;
        }
    }

    /**
     * Выполнить обработку дерева тарифа.
     *
     * @param req     запрос
     * @param context тарифный контекст
     * @param workerContext контекст worker'а
     * @return результат {1 - ok, 0 - error}
     */
    public int execute( AbstractTariffRequest<?> req, TariffContext context, ThreadContext workerContext )
    {
        if( rootNode != null )
        {
            return rootNode.execute( ZERO, req, context, getTreeContext( context ), workerContext );
        }
        else
        {
            req.addError( "Root node for tariff not found!" );
            return 0;
        }
    }

    /**
     * Получить путь к ноде относительно корня в дереве тарифа.
     *
     * @param child нода
     * @return список нод, пустой, если переданная нода не найдена
     */
    public List<TariffTreeNodeHolder> getPath( TariffTreeNodeHolder child )
    {
        final List<TariffTreeNodeHolder> result = new ArrayList<>();
        getPath0( child, rootNode, result );
        // getPath0 adds nodes from the found one upwards, so reversing puts the root side first.
        // The root itself is never included, so passing the root gives an empty list.
        Collections.reverse( result );
        return result;
    }

    /**
     * Рекурсивный поиск пути к ноде find среди потомков ноды parent.
     *
     * @param find   искомая нода
     * @param parent нода у которой происходит поиск
     * @param path   список
     * @return true - нода находится в синтаксическом дереве относительно узла parent
     */
    private boolean getPath0( TariffTreeNodeHolder find, TariffTreeNodeHolder parent, List<TariffTreeNodeHolder> path )
    {
        // Nodes are matched by treeNodeId, not by identity.
        if( parent.treeNodeId == find.treeNodeId )
        {
            return true;
        }

        final int size = parent.children.length;
        for( int i = 0; i < size; i++ )
        {
            if( getPath0( find, parent.children[i], path ) )
            {
                // Added after the recursive call returns, so deeper nodes come first.
                path.add( parent.children[i] );
                return true;
            }
        }

        return false;
    }

    /**
     * @return treeId
     */
    public int getTreeId()
    {
        return treeId;
    }

    /**
     * @return mid
     */
    public int getMid()
    {
        return mid;
    }

    /**
     * @return module
     */
    public String getModule()
    {
        return module;
    }

    /**
     * @return rootNode
     */
    public TariffTreeNodeHolder getRootNode()
    {
        return rootNode;
    }

    /**
     * Собирает ноды дерева с указанными типами, начиная с корневой ноды.
     *
     * @param result  список для найденных нод
     * @param classes типы нод
     */
    public void getNodeList( List<TariffTreeNodeHolder> result, Class<?>... classes )
    {
        // Duplicate classes collapse into one; with no classes the set is empty.
        final Set<Class<?>> classSet = new HashSet<>( Arrays.asList( classes ) );
        rootNode.getNodeList( result, classSet );
    }
}
