/*
 * Node that parses a VoiceTariffConfig once, at construction, and attaches that same instance to
 * the request's serviceCost on every execution. Subclasses reuse the protected config field.
 */
package ru.seltevo.bgbilling.kernel.base.phone.tariff.server;

import seltevo.billing.server.tariff.VoiceTariffConfig;

import ru.seltevo.bgbilling.kernel.tariff.tree.server.DefaultTariffTreeNode;
import ru.seltevo.common.ParameterMap;

public class TariffConfigTreeNode extends DefaultTariffTreeNode<AbstractPhoneTariffRequest<AbstractPhoneTariffRequest.AbstractPhoneServiceCost>, AbstractPhoneTariffContext>
{
    protected final VoiceTariffConfig config;

    public TariffConfigTreeNode( int id, ParameterMap parameterMap ) {
        super( id, parameterMap );
        config = new VoiceTariffConfig( parameterMap.get( "", "" ) );
    }

    @Override
    protected int executeImpl( Long treeNodeId, AbstractPhoneTariffRequest<AbstractPhoneTariffRequest.AbstractPhoneServiceCost> req, AbstractPhoneTariffContext ctx ) {
        // One config object serves every request that passes through this node, so a change made
        // to it for one request would affect all later requests.
        req.serviceCost.config = config;
        return RESULT_OK;
    }
}
