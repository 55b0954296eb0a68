package ru.seltevo.bgbilling.kernel.tariff.tree.server;

import java.util.List;
import java.util.Set;

import ru.seltevo.common.worker.ThreadContext;

/**
 * Immutable placement of a node in a tree: the node, its tree node id, its depth level and its
 * child holders. Calls go holder.execute, then node.execute, then each child holder, so the id and
 * the children come from the holder, not the node. The node field uses the raw TariffTreeNode
 * type, so generic checks are skipped on these calls.
 */
public final class TariffTreeNodeHolder
{
    public final Long treeNodeId;
    public final int level;
    public final TariffTreeNode node;
    public final TariffTreeNodeHolder[] children;

    public TariffTreeNodeHolder( Long treeNodeId, int level, TariffTreeNode node, TariffTreeNodeHolder[] children )
    {
        this.treeNodeId = treeNodeId;
        this.level = level;
        this.node = node;
        this.children = children;
    }

    public int execute( Long parentTreeNodeId, AbstractTariffRequest<?> req, TariffContext context, TreeContext treeContext, ThreadContext workerContext )
    {
        return node.execute( treeNodeId, parentTreeNodeId, req, this, context, treeContext, workerContext );
    }

    /**
     * Same as execute, but when request info is enabled it appends "OK:" or "CANCEL:" with the
     * node's fingerprint. Children are run through plain execute, so only this node's outcome is
     * recorded.
     */
    int executeDebug( Long parentTreeNodeId, AbstractTariffRequest<?> req, TariffContext context, TreeContext treeContext, ThreadContext workerContext )
    {
        int result = node.execute( treeNodeId, parentTreeNodeId, req, this, context, treeContext, workerContext );

        if( req.isInfoEnabled() )
        {
            if( result == TariffTreeNode.RESULT_OK )
                req.addInfo( "OK: " + node.fingerprint + "\n" );
            else
                req.addInfo( "CANCEL: " + node.fingerprint + "\n" );
        }

        return result;
    }

    /**
     * Depth-first, parent before its own subtree; this holder itself is never added. The match is
     * on the exact runtime class, so subclasses of a listed class are not collected.
     */
    public void getNodeList(List<TariffTreeNodeHolder> result, Set<Class<?>> classes)
    {
        TariffTreeNodeHolder[] children = this.children;
        if( children != null )
        {
            int size = children.length;
            for( int i=0; i<size; i++ )
            {
                TariffTreeNodeHolder child = children[i];
                if( classes.contains( child.node.getClass() ) )
                {
                    result.add( child );
                }
                child.getNodeList( result, classes );
            }
        }
    }
}
