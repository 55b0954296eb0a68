/*
 * Pure grouping node: its check returns RESULT_OK for every request, so it never filters anything
 * and only gathers child nodes under one place.
 */
package ru.seltevo.bgbilling.kernel.tariff.tree.server;

import ru.seltevo.common.ParameterMap;

/**
 * Служебная, просто контейнер, нода дерева тарифа, всегда возвращающая true.
 *
 */
public class FolderTariffTreeNode
    extends DefaultTariffTreeNode<AbstractTariffRequest<?>, TariffContext>
{
    public FolderTariffTreeNode( int id, ParameterMap parameterMap )
    {
        super( id, parameterMap );
    }

    @Override
    protected int executeImpl( Long treeNodeId, AbstractTariffRequest<?> req, TariffContext ctx )
    {
        return RESULT_OK;
    }
}
