/*
 * Marks a tree node type whose children are nodes of the same type.
 */
package ru.seltevo.common.model;

import java.util.List;

public interface TreeNode<N extends TreeNode<N>> {
    List<N> getChildren();
}
