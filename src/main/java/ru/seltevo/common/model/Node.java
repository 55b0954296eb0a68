/*
 * Tree node that also accepts its children and names its parent's id.
 */
package ru.seltevo.common.model;

import java.util.List;

/**
 * Описывает ноду дерева.
 */
public interface Node<N extends Node<N>> extends TreeNode<N>
{
	void setChildren( List<N> children );

	int getParentId();
}
