package ru.seltevo.bgbilling.kernel.tariff.tree.server;

import ru.seltevo.common.ParameterMap;

/**
 * Passes only while the request is not yet accepted and its time range id equals this node's
 * time_range, which TimeFilterTariffTreeNode may set. A missing parameter means -1.
 */
public class TimeRangeFilterTariffTreeNode
    extends DefaultTariffTreeNode<AbstractTariffRequest<?>, TariffContext>
{
    private final int timeRange;

    public TimeRangeFilterTariffTreeNode( int id, ParameterMap parameterMap )
    {
        super( id, parameterMap );
        timeRange = parameterMap.getInt( "time_range", -1 );
    }

    @Override
    public int executeImpl( Long treeNodeId, AbstractTariffRequest<?> req, TariffContext context )
    {
        if( req.isAccepted() )
            return RESULT_CANCEL;

        if( req.getTimeRangeId() == timeRange )
            return RESULT_OK;

        return RESULT_CANCEL;
    }
}
