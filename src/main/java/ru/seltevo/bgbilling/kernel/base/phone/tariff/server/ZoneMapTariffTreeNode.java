/*
 * Node that resolves the zone and destination of the dialed number through the context's
 * ZoneDestFinder, using the configured map id. The finder fills a ZoneDestFindRequest, which is
 * kept on the request for later nodes. A positive destId or zoneId is copied to the request, and
 * the node continues only when a zone was found.
 */
package ru.seltevo.bgbilling.kernel.base.phone.tariff.server;

import seltevo.billing.server.tariff.voice.calc.ZoneDestFindRequest;
import seltevo.billing.server.tariff.voice.calc.ZoneDestFinder;

import ru.seltevo.bgbilling.kernel.tariff.tree.server.DefaultTariffTreeNode;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.Utils;

public class ZoneMapTariffTreeNode extends DefaultTariffTreeNode<AbstractPhoneTariffRequest<AbstractPhoneTariffRequest.AbstractPhoneServiceCost>, AbstractPhoneTariffContext>
{
    private final int mapId;

    public ZoneMapTariffTreeNode( int id, ParameterMap parameterMap ) {
        super( id, parameterMap );
        mapId = parameterMap.getInt( "map_id", 0 );
    }

    @Override
    protected int executeImpl( Long treeNodeId, AbstractPhoneTariffRequest<AbstractPhoneTariffRequest.AbstractPhoneServiceCost> req, AbstractPhoneTariffContext ctx ) {
        String phone = req.phoneTo;
        ZoneDestFinder zdf = ctx.zoneDestFinder;
        // A blank number or a context without a finder cancels the node without touching the
        // request.
        if( Utils.notBlankString( phone ) && zdf != null ) {
            ZoneDestFindRequest zdr = new ZoneDestFindRequest();
            zdr.mapId = mapId;
            zdr.number = phone;
            zdf.find( zdr );
            req.zoneDestFindRequest = zdr;
            // A result with a destination but no zone still sets dest, yet the node cancels.
            if( zdr.destId > 0 ) {
                req.dest = zdr.destId;
            }
            if( zdr.zoneId > 0 ) {
                req.zone = zdr.zoneId;
                return RESULT_OK;
            }
        }
        return RESULT_CANCEL;
    }
}
