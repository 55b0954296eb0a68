/*
 * Tariff tree node that lets a request pass or cancels it according to contract groups. A
 * configured group mask is matched against the request's groups, and each pass is recorded under
 * the parent node id. A node without groups that runs later under the same parent is then
 * cancelled.
 */
package ru.seltevo.bgbilling.kernel.tariff.tree.server;

import java.util.Set;

import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.Utils;
import ru.seltevo.common.worker.ThreadContext;

public class ContractGroupsTariffTreeNode
    extends TariffTreeNode<AbstractTariffRequest<AbstractTariffRequest.ServiceCost>, TariffContext, TreeContext, ThreadContext>
{
    private final long contractGroups;

    private final boolean modeOr;

    public ContractGroupsTariffTreeNode( int id, ParameterMap parameterMap )
    {
        super( id, parameterMap );
        contractGroups = Utils.enumToMask( parameterMap.get( "contractGroups", "" ) );
        // Mode 0 means any shared group suffices; any other value requires all configured groups.
        modeOr = parameterMap.getInt( "mode", 0 ) == 0;
    }

    @Override
    protected int executeImpl( Long treeNodeId, Long parentTreeNodeId, AbstractTariffRequest<AbstractTariffRequest.ServiceCost> req, TariffContext context, TreeContext treeContext, ThreadContext workerContext )
    {
        // без групп узел срабатывает только если у родителя ещё не было принятых узлов этого типа
        if( contractGroups == 0 )
        {
            final Set<Long> acceptedSet = req.getAcceptedSet( ContractGroupsTariffTreeNode.class );
            if( !acceptedSet.contains( parentTreeNodeId ) )
            {
                acceptedSet.add( parentTreeNodeId );
                return RESULT_OK;
            }
            return RESULT_CANCEL;
        }
        if( modeOr )
        {
            // E.g. node mask 0110 and request 0100: any-mode passes, while all-mode cancels, since
            // 0100 & 0110 = 0100, not 0110.
            if( ( contractGroups & req.contractGroups ) == 0 )
                return RESULT_CANCEL;
        }
        else
        {
            if( ( contractGroups & req.contractGroups ) != contractGroups )
                return RESULT_CANCEL;
        }

        final Set<Long> acceptedSet = req.getAcceptedSet( ContractGroupsTariffTreeNode.class );

        acceptedSet.add( parentTreeNodeId );
        return RESULT_OK;
    }
}
