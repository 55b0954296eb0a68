package ru.seltevo.oss.systems.inventory.resource.common.bean;

import ru.seltevo.common.model.AbstractTreeNode;

/**
 * Категория для ресурсов IP-адресов.
 */
public class IpCategory
    extends AbstractTreeNode<IpCategory>
{
}
