/*
 * Builds and searches id-keyed trees of nodes that carry a parent id. Both tree methods index the
 * list by id in a map, then add each node to the children list of the node whose id equals its
 * parent id. find then walks such a tree depth first.
 */
package ru.seltevo.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.RandomAccess;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.common.model.Idable;
import ru.seltevo.common.model.Node;

public class TreeUtils {
    /**
     * Поиск по дереву узла по значению <code>id</code> в поле Idable.getId().
     * 
     * @param node
     * @param id
     * @return
     */
    public static <N extends Node<N> & Idable> N find(N node, int id) {
        // This is a pre-order search: the node itself is checked before its children, so the first
        // match along the leftmost branch wins. Null means no node in the subtree has the id.
        if (node.getId() == id)
            return node;

        List<N> children = node.getChildren();
        if (children != null) {
            // Index access for RandomAccess lists avoids creating an iterator. Both branches visit
            // the children in the same order.
            if (children instanceof RandomAccess) {
                int size = children.size();
                for (int i = 0; i < size; i++) {
                    N child = children.get(i);
                    N result = find(child, id);
                    if (result != null)
                        return result;
                }
            } else {
                for (N child : children) {
                    N result = find(child, id);
                    if (result != null)
                        return result;
                }
            }
        }

        return null;
    }

    /**
     * Создание дерева по списку узлов.
     * 
     * @param list
     * @param root
     * @return
     * @throws BGException
     */
    public static <N extends Node<N> & Idable> N tree(List<N> list, N root) throws BGException {
        Map<Integer, N> map = new HashMap<>();

        // Root goes into the map too, so list nodes whose parent id equals the root's id attach to
        // it. A later node with an equal id replaces the earlier one in the map.
        map.put(root.getId(), root);
        for (N d : list)
            map.put(d.getId(), d);

        for (N d : list) {
            N parent = map.get(d.getParentId());
            if (parent != null) {
                if (parent.getChildren() == null)
                    parent.setChildren(new ArrayList<N>());
                parent.getChildren().add(d);
            } else {
                // A node whose parent id matches no mapped id hangs directly under root. Existing
                // children lists are appended to, not cleared.
                if (root.getChildren() == null)
                    root.setChildren(new ArrayList<N>());
                root.getChildren().add(d);
            }
        }

        return root;
    }

    public static <N extends Node<N> & Idable> N tree(List<N> list, int id) {
        assert id > 0;

        Map<Integer, N> map = new HashMap<Integer, N>();
        N root = null;

        for (N n : list) {
            map.put(n.getId(), n);
            // Every node gets a fresh empty children list, which drops earlier links before the
            // tree is rebuilt.
            n.setChildren(new ArrayList<N>());
        }

        for (N n : list) {
            if (n.getId() == id)
                root = n;

            // Nodes whose parent id is absent from the list stay detached. The result is the last
            // node with the requested id, or null if there is none. For example, with ids 1 and 2,
            // parents 0 and 1, and id 1, node 2 hangs under node 1.
            N parent = map.get(n.getParentId());
            if (parent != null)
                parent.getChildren().add(n);
        }

        return root;
    }
}
