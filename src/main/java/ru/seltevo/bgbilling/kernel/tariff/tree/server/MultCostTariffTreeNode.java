/*
 * Multiplies the request's current service cost in place by the configured "value", rounding with
 * the tariff context's MathContext. The default of 1 leaves the cost unchanged when no value is
 * set.
 */
package ru.seltevo.bgbilling.kernel.tariff.tree.server;

import java.math.BigDecimal;

import ru.seltevo.common.ParameterMap;

/**
 * Нода умножения стоимости текущей услуги на заданное в настройке значение.
 *
 */
public class MultCostTariffTreeNode
    extends DefaultTariffTreeNode<AbstractTariffRequest<?>, TariffContext>
{
    private final BigDecimal multiplicand;

    public MultCostTariffTreeNode( int id, ParameterMap parameterMap )
    {
        super( id, parameterMap );

        this.multiplicand = parameterMap.getBigDecimal( "value", BigDecimal.ONE );
    }

    @Override
    public int executeImpl( Long treeNodeId, AbstractTariffRequest<?> req, TariffContext ctx )
    {
        // A request without a cost is cancelled. Example: a cost of 100 with value 1.5 becomes
        // 150.0.
        if( req.serviceCost.cost != null )
        {
            req.serviceCost.cost = req.serviceCost.cost.multiply( multiplicand, ctx.mc );
            return RESULT_OK;
        }

        return RESULT_CANCEL;
    }
}
