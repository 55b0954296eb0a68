/*
 * Variant of TariffConfigTreeNode that puts the parsed config on the request's operServiceCost
 * instead of serviceCost, then continues.
 */
package ru.seltevo.bgbilling.kernel.base.phone.tariff.server;

import ru.seltevo.common.ParameterMap;

public class OperTariffConfigTreeNode extends TariffConfigTreeNode
{
    public OperTariffConfigTreeNode( int id, ParameterMap parameterMap ) {
        super( id, parameterMap );
    }

    @Override
    protected int executeImpl( Long treeNodeId, AbstractPhoneTariffRequest<AbstractPhoneTariffRequest.AbstractPhoneServiceCost> req, AbstractPhoneTariffContext ctx ) {
        req.operServiceCost.config = config;
        return RESULT_OK;
    }
}
