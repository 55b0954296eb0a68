/*
 * Base node for one service of a module. It looks up the request's cost list for its configured
 * service id. When its check passes, it runs the children once per cost entry, setting
 * req.serviceCost to each entry in turn. If the request has no costs for that service, the node
 * cancels. postExecute is called in both cases.
 */
package ru.seltevo.bgbilling.kernel.tariff.tree.server;

import java.util.List;

import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.worker.ThreadContext;

/**
 * Базовый класс для дочерних нод, использующий список стоимостей услуг модуля.
 *
 */
public class ModuleServiceTariffTreeNode<C extends TariffContext, S extends AbstractTariffRequest.ServiceCost, R extends AbstractTariffRequest<S>>
    extends TariffTreeNode<R, C, TreeContext, ThreadContext>
{

    /** id услуги */
    protected final int serviceId;

    public ModuleServiceTariffTreeNode( int id, ParameterMap parameterMap )
    {
        super( id, parameterMap );

        // SERVICE_COST_ID
        int localServiceId = parameterMap.getInt( "sid", 0 );
        // Falls back first to "__default" and then to the empty-named key when "sid" is missing or
        // zero. If all three give 0, serviceId stays 0.
        if( localServiceId == 0 )
        {
            localServiceId = parameterMap.getInt( "__default", 0 );
        }
        if( localServiceId == 0 )
        {
            localServiceId = parameterMap.getInt( "", 0 );
        }

        this.serviceId = localServiceId;
    }

    @Override
    protected int executeImpl( Long treeNodeId, Long parentTreeNodeId, R req, C context, TreeContext treeContext, ThreadContext workerContext )
    {
        return RESULT_OK;
    }

    /**
     * Перед непосредственной обработкой услуги получает ее из мапы
     */
    @Override
    public int execute( Long treeNodeId, Long parentTreeNodeId, R req, TariffTreeNodeHolder holder, C context, TreeContext treeContext,
        ThreadContext workerContext )
    {
        // Null when the request carries no costs for serviceId.
        List<S> serviceCostList = req.getServiceCost().get( serviceId );

        int result;
        if( serviceCostList != null )
        {
            result = executeImpl( treeNodeId, parentTreeNodeId, req, context, treeContext, workerContext );
        }
        else
        {
            result = RESULT_CANCEL;
        }

        // RESULT_OK is possible here only when serviceCostList is non-null, because the null
        // branch forces RESULT_CANCEL; that ordering keeps size() from being called on null.
        if( result == RESULT_OK )
        {
            int size = serviceCostList.size();
            for( int i = 0; i < size; i++ )
            {
                // The shared req.serviceCost is overwritten on each pass and keeps the last entry
                // afterwards. For example, three cost entries run the whole child subtree three
                // times, once per entry.
                req.serviceCost = serviceCostList.get( i );
                executeChildren( parentTreeNodeId, req, holder, context, treeContext, workerContext );
            }
        }

        postExecute( treeNodeId, parentTreeNodeId, req, holder, context, treeContext, workerContext, result );

        return result;
    }
}
