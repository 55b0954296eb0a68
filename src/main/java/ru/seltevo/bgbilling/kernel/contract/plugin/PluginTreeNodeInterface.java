package ru.seltevo.bgbilling.kernel.contract.plugin;

import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;

/**
 * Узел дерева карточки договора, добавляемый плагином (элемент treeNode расширения,
 * атрибут class - класс, реализующий этот интерфейс).
 */
public interface PluginTreeNodeInterface
{
	/**
	 * Заголовок узла для договора.
	 */
	public String getTitle( ServerContext context, int cid );

	/**
	 * Значение узла для договора.
	 */
	public String getValue( ServerContext context, int cid );
}
