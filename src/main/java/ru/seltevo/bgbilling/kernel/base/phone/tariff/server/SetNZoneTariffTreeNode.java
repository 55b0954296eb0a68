/*
 * Node that unconditionally overwrites the request's zone with the configured value and continues,
 * so NZoneTariffTreeNode checks further down compare against this value.
 */
package ru.seltevo.bgbilling.kernel.base.phone.tariff.server;

import ru.seltevo.bgbilling.kernel.tariff.tree.server.DefaultTariffTreeNode;
import ru.seltevo.common.ParameterMap;

public class SetNZoneTariffTreeNode extends DefaultTariffTreeNode<AbstractPhoneTariffRequest<AbstractPhoneTariffRequest.AbstractPhoneServiceCost>, AbstractPhoneTariffContext>
{
    private final int zone;

    public SetNZoneTariffTreeNode( int id, ParameterMap parameterMap ) {
        super( id, parameterMap );
        zone = parameterMap.getInt( "zone", 0 );
    }

    @Override
    protected int executeImpl( Long treeNodeId, AbstractPhoneTariffRequest<AbstractPhoneTariffRequest.AbstractPhoneServiceCost> req, AbstractPhoneTariffContext ctx ) {
        // Unlike the prefix and map nodes, this node also writes a zero value, which replaces any
        // zone set earlier.
        req.zone = zone;
        return RESULT_OK;
    }
}
