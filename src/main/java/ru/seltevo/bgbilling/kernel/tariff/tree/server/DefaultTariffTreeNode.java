/*
 * Adapts TariffTreeNode for nodes that need neither the parent id nor the tree and worker
 * contexts. The final six-argument hooks drop those arguments and forward to narrower methods.
 * Subclasses implement only the three-argument executeImpl. They may override postExecuteImpl,
 * which by default passes the execute result through.
 */
package ru.seltevo.bgbilling.kernel.tariff.tree.server;

import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.worker.ThreadContext;

/**
 * Нода дерева тарифа, в которой не используется TreeContext и ThreadContext.
 *
 */
public abstract class DefaultTariffTreeNode<R extends AbstractTariffRequest<?>, C extends TariffContext>
    extends TariffTreeNode<R, C, TreeContext, ThreadContext>
{
    public DefaultTariffTreeNode( int id, ParameterMap parameterMap )
    {
        super( id, parameterMap );
    }

    @Override
    protected final int executeImpl( Long treeNodeId, Long parentTreeNodeId, R req, C ctx, TreeContext treeContext, ThreadContext workerContext )
    {
        return executeImpl( treeNodeId, req, ctx );
    }

    /**
     * @see {@link TariffTreeNode#executeImpl(Long, Long, AbstractTariffRequest, TariffContext, TreeContext, ThreadContext)}
     */
    protected abstract int executeImpl( Long treeNodeId, R req, C ctx );

    @Override
    protected final int postExecuteImpl( Long treeNodeId, Long parentTreeNodeId, R req, C ctx, TreeContext treeContext, ThreadContext workerContext,
        int executeResult )
    {
        return postExecuteImpl( treeNodeId, req, ctx, executeResult );
    }

    /**
     * @see {@link TariffTreeNode#postExecuteImpl(Long, Long, AbstractTariffRequest, TariffContext, TreeContext, ThreadContext, int)}
     */
    protected int postExecuteImpl( Long treeNodeId, R req, C ctx, int executeResult )
    {
        return executeResult;
    }
}
