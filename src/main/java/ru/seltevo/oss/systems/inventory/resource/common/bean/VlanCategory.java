package ru.seltevo.oss.systems.inventory.resource.common.bean;

import ru.seltevo.common.model.AbstractTreeNode;

/**
 * Категория для ресурсов VLAN.
 */
public class VlanCategory
    extends AbstractTreeNode<VlanCategory>
{
}
