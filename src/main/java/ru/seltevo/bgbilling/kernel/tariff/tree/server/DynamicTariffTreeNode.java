/*
 * Wraps a node class named by the "className" parameter. The wrapper creates that class through
 * DynamicClassManager with the same id and parameter map, then hands all execution to it. If the
 * name is blank or creation fails, the wrapped node stays null and every request to the wrapper is
 * cancelled.
 */
package ru.seltevo.bgbilling.kernel.tariff.tree.server;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.dynamic.server.DynamicClassManager;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.Utils;
import ru.seltevo.common.worker.ThreadContext;

/**
 * Нода дерева тарифа в виде класса, загружаемого из динамического jar-файла.
 *
 */
public class DynamicTariffTreeNode
    extends TariffTreeNode<AbstractTariffRequest<?>, TariffContext, TreeContext, ThreadContext>
{
    private static final Logger logger = Logger.getLogger( DynamicTariffTreeNode.class );

    /**
     * Constructor signature looked up on the loaded class. It must accept an int id and a
     * ParameterMap, matching the arguments passed in the constructor below.
     */
    private static final Class<?>[] types = { int.class, ParameterMap.class };

    private final String className;
    private final TariffTreeNode<AbstractTariffRequest<?>, TariffContext, TreeContext, ThreadContext> node;

    @SuppressWarnings("unchecked")
    public DynamicTariffTreeNode( int id, ParameterMap parameterMap )
    {
        super( id, parameterMap );

        this.className = parameterMap.get( "className", "" );

        TariffTreeNode<AbstractTariffRequest<?>, TariffContext, TreeContext, ThreadContext> node = null;

        try
        {
            // A missing or blank className skips loading entirely and leaves node null.
            if( Utils.notBlankString( className ) )
            {
                node = DynamicClassManager.getInstance().newInstance( TariffTreeNode.class, className, types, new Object[] { id, parameterMap } );
            }
        }
        catch( BGException e )
        {
            logger.error( e.getMessage(), e );
        }

        this.node = node;
    }

    /**
     * The whole execute is overridden, not just executeImpl. This lets the wrapped node run its
     * own check, its children and its post-processing with the original arguments, holder
     * included.
     */
    @Override
    public int execute( Long treeNodeId, Long parentTreeNodeId, AbstractTariffRequest<?> req, TariffTreeNodeHolder holder, TariffContext ctx,
        TreeContext treeContext, ThreadContext workerContext )
    {
        if( node != null )
        {
            return node.execute( treeNodeId, parentTreeNodeId, req, holder, ctx, treeContext, workerContext );
        }

        return RESULT_CANCEL;
    }

    @Override
    protected int executeImpl( Long treeNodeId, Long parentTreeNodeId, AbstractTariffRequest<?> req, TariffContext context, TreeContext treeContext,
        ThreadContext workerContext )
    {
        throw new UnsupportedOperationException();
    }
}
