package ru.seltevo.bgbilling.kernel.tariff.tree.server;

import java.util.List;

/**
 * Полезная нагрузка с данными о тарифном дереве {@link TariffModuleTree},
 * передаваемая в узлы тарифного дерева.
 */
public class TreeContext
{
	private final TariffModuleTree tariffModuleTree;

	public TreeContext(TariffModuleTree tariffModuleTree)
	{
		this.tariffModuleTree = tariffModuleTree;
	}

	public List<TariffTreeNodeHolder> getPath(TariffTreeNodeHolder child)
	{
		// The path is computed by the wrapped tree; this class only forwards the call.
		return tariffModuleTree.getPath(child);
	}

	/**
	 * 
	 * @return идентификатор тарифного дерева, к которому привязан запрос
	 */
	public int getTariffModuleTreeId()
	{
		// Returns the id of the wrapped tree, the same for every node that shares this context.
		return tariffModuleTree.getTreeId();
	}
}
