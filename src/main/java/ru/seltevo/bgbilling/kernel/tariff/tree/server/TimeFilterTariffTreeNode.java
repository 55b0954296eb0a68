package ru.seltevo.bgbilling.kernel.tariff.tree.server;

import seltevo.billing.server.tariff.TimeLimits;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.Utils;
import ru.seltevo.common.worker.ThreadContext;

/**
 * Tree node that passes only when the request time falls inside at least one configured
 * TimeLimits. Only the first sibling of this class to accept under a given parent passes, because
 * accepted parent ids are recorded in the request's accepted set for this class and later siblings
 * then cancel. On success it may also store a time range id that TimeRangeFilterTariffTreeNode
 * later compares.
 */
public class TimeFilterTariffTreeNode
    extends TariffTreeNode<AbstractTariffRequest<?>, TariffContext, TreeContext, ThreadContext>
{
    private final List<TimeLimits> _timeLimits = new ArrayList<TimeLimits>();

    private final int timeRange;

    public TimeFilterTariffTreeNode(int id, ParameterMap pm)
    {
        super( id, pm );

        for (Map.Entry<String, String> values : pm.entrySet())
        {
            // Only keys that parse as non-negative integers, such as "0" or "1", hold limit
            // strings; time_range and other keys are skipped.
            if ( Utils.parseInt(values.getKey(), -1) >= 0 )
            {
                String limitStr = values.getValue();
                _timeLimits.add( new TimeLimits(limitStr) );
            }
        }

        timeRange = pm.getInt( "time_range", -1 );
    }

    /**
     * With no limits configured any time passes. Otherwise the first matching limit ends the loop,
     * so the limits' order affects nothing but speed.
     */
    private boolean checkTime(Calendar time)
    {
        boolean result = false;
        int size = _timeLimits.size();
        if (size != 0)
        {
            for (int i = 0; i < size; i++)
            {
                TimeLimits tl = _timeLimits.get(i);
                result = tl.checkDate( time );
                if( result == true )
                {
                    return result;
                }
            }
            return result;
        }
        result = true;
        return result;
    }

    @Override
    protected int executeImpl( Long treeNodeId, Long parentTreeNodeId, AbstractTariffRequest<?> req, TariffContext context, TreeContext treeContext, ThreadContext workerContext )
    {
        Calendar time = req.getTime();

        Set<Long> acceptedSet = req.getAcceptedSet( TimeFilterTariffTreeNode.class );

        // A request without a time never passes. Nor does a second TimeFilter sibling once one
        // under the same parent has accepted.
        if( time == null || acceptedSet.contains( parentTreeNodeId ) )
            return RESULT_CANCEL;

        if( checkTime( time ) )
        {
            // Only a positive time_range changes the request. The default -1 from a missing
            // parameter leaves the request's range id as it was.
            if( timeRange > 0 )
                req.setTimeRangeId( timeRange );

            acceptedSet.add( parentTreeNodeId );
            return RESULT_OK;
        }

        return RESULT_CANCEL;
    }
}
