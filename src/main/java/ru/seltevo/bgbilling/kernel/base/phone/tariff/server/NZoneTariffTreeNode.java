/*
 * Tree node that matches a call request whose zone equals the configured zone. On a match it
 * clears the request's accepted flag and returns RESULT_OK; otherwise it returns RESULT_CANCEL.
 */
package ru.seltevo.bgbilling.kernel.base.phone.tariff.server;

import ru.seltevo.bgbilling.kernel.tariff.tree.server.DefaultTariffTreeNode;
import ru.seltevo.bgbilling.kernel.tariff.tree.server.TariffContext;
import ru.seltevo.common.ParameterMap;

public class NZoneTariffTreeNode extends DefaultTariffTreeNode<AbstractPhoneTariffRequest<AbstractPhoneTariffRequest.AbstractPhoneServiceCost>, TariffContext>
{
    private final int zone;

    public NZoneTariffTreeNode( int id, ParameterMap parameterMap ) {
        super( id, parameterMap );
        // A missing "zone" parameter gives 0, so the node then matches only requests whose zone is
        // 0.
        zone = parameterMap.getInt( "zone", 0 );
    }

    @Override
    protected int executeImpl( Long treeNodeId, AbstractPhoneTariffRequest<AbstractPhoneTariffRequest.AbstractPhoneServiceCost> req, TariffContext context ) {
        if( zone == req.zone ) {
            req.setAccepted( false );
            return RESULT_OK;
        }
        return RESULT_CANCEL;
    }
}
