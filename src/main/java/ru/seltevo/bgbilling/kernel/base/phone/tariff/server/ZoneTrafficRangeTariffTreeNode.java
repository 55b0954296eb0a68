/*
 * Node that passes when the traffic already accumulated by the item in the configured zone,
 * divided by 60, lies within from..to. A to of 0 means no upper limit. Requests that are already
 * accepted are skipped.
 */
package ru.seltevo.bgbilling.kernel.base.phone.tariff.server;

import ru.seltevo.bgbilling.kernel.tariff.tree.server.DefaultTariffTreeNode;
import ru.seltevo.common.ParameterMap;

public class ZoneTrafficRangeTariffTreeNode extends DefaultTariffTreeNode<AbstractPhoneTariffRequest<AbstractPhoneTariffRequest.AbstractPhoneServiceCost>, AbstractPhoneTariffContext>
{
    private final int zone;
    private final int mode;
    private final int from;
    private final int to;

    public ZoneTrafficRangeTariffTreeNode( int id, ParameterMap parameterMap ) {
        super( id, parameterMap );
        zone = parameterMap.getInt( "zone", 0 );
        mode = parameterMap.getInt( "mode", 0 );
        from = parameterMap.getInt( "from", 0 );
        to = parameterMap.getInt( "to", 0 );
    }

    @Override
    protected int executeImpl( Long treeNodeId, AbstractPhoneTariffRequest<AbstractPhoneTariffRequest.AbstractPhoneServiceCost> req, AbstractPhoneTariffContext ctx ) {
        if( req.isAccepted() ) {
            return RESULT_CANCEL;
        }
        int monthDays = req.getAccountingMonthDays();
        int periodDays = req.serviceCost.accountingPeriodDays;
        // A missing cache entry counts as 0. Integer division by 60 drops the remainder, so 119
        // becomes 1.
        Integer trafficValue = ctx.itemZoneTrafficCache.getZoneTraffic( req.itemId, zone );
        if( trafficValue != null ) {
            trafficValue /= 60;
        } else {
            trafficValue = 0;
        }
        int from = this.from;
        int to = this.to;
        // In mode 0 the bounds are scaled by the share of the month the period covers: from 100
        // and to 300, with a 15-day period in a 30-day month, give part 0.5 and bounds 50..150.
        // The int casts truncate. Other modes use the bounds as configured.
        if( mode == 0 ) { // пропорционально периоду
            double part = (double)periodDays / monthDays;
            from = (int)(from*part);
            to = (int)(to*part);
        }
        if( trafficValue != null && trafficValue >= from && (to == 0 || trafficValue <= to) ) {
            return RESULT_OK;
        }
        return RESULT_CANCEL;
    }
}
