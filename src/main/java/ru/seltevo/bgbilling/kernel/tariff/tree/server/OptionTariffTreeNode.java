/*
 * Gates a branch on the contract's tariff options at the request time. With options configured, it
 * passes when the contract holds any of them (mode 0) or all of them (any other mode). It then
 * records the parent id in the request's accepted set. With no options configured it acts as a
 * fallback that passes only if no sibling has already claimed the same parent in this request.
 */
package ru.seltevo.bgbilling.kernel.tariff.tree.server;

import seltevo.billing.common.TimeUtils;

import java.util.HashSet;
import java.util.Set;

import ru.seltevo.bgbilling.kernel.tariff.option.server.bean.ContractTariffOptionList;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.Utils;
import ru.seltevo.common.worker.ThreadContext;

/**
 * Нода, рассматривающая опции абонента в режиме ИЛИ либо ЛОГИЧЕСКОЕ И.
 *
 */
public class OptionTariffTreeNode
    extends TariffTreeNode<AbstractTariffRequest<?>, TariffContext, TreeContext, ThreadContext>
{
    private final Set<Integer> options;
    private final boolean modeOr;

    public OptionTariffTreeNode( int id, ParameterMap parameterMap )
    {
        super( id, parameterMap );

        // OPTIONS
        options = new HashSet<>( Utils.toIntegerList( parameterMap.get( "options", "" ) ) );

        // MODE
        modeOr = parameterMap.getInt( "mode", 0 ) == 0;
    }

    @Override
    protected int executeImpl( Long treeNodeId, Long parentTreeNodeId, AbstractTariffRequest<?> req, TariffContext ctx, TreeContext treeContext,
        ThreadContext workerContext )
    {
        if( options.size() == 0 )
        {
            // This set is shared by every OptionTariffTreeNode in the request and is keyed by
            // parent node id.
            final Set<Long> acceptedSet = req.getAcceptedSet( OptionTariffTreeNode.class );

            // If an earlier sibling under this parent has already accepted, cancel. Otherwise
            // claim the parent, so later option-less siblings there cancel.
            if( acceptedSet.contains( parentTreeNodeId ) == false )
            {
                acceptedSet.add( parentTreeNodeId );
                return RESULT_OK;
            }

            return RESULT_CANCEL;
        }
        else
        {
            // Served from the per-contract cache in TariffContext. It is null when loading failed,
            // which cancels the branch.
            final ContractTariffOptionList options = ctx.getContractTariffOptionList( req.getConnectionSet(), req.cid );

            if( options == null )
                return RESULT_CANCEL;

            if( modeOr )
            {
                if( options.contains( TimeUtils.convertCalendarToDate( req.getTime() ).getTime(), this.options ) == false )
                    return RESULT_CANCEL;
            }
            else
            {
                if( options.containsAll( TimeUtils.convertCalendarToDate( req.getTime() ), this.options ) == false )
                    return RESULT_CANCEL;
            }

            // Marking the parent here makes an option-less sibling evaluated afterwards cancel, so
            // it only catches requests that no option node matched.
            final Set<Long> acceptedSet = req.getAcceptedSet( OptionTariffTreeNode.class );
            acceptedSet.add( parentTreeNodeId );
            return RESULT_OK;
        }
    }
}
