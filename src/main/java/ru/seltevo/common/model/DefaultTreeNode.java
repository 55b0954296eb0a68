/*
 * Defines an id-and-title node with no children by default, with Root as the variant that holds a
 * child list under id 0. Both children getters are hidden from JAXB.
 */
package ru.seltevo.common.model;

import java.util.List;

import javax.xml.bind.annotation.XmlTransient;

public abstract class DefaultTreeNode extends IdTitle implements TreeNode<DefaultTreeNode>
{
    public DefaultTreeNode()
    {
    }

    public DefaultTreeNode( int id, String title )
    {
        super( id, title );
    }

    @Override
    @XmlTransient
    public List<DefaultTreeNode> getChildren()
    {
        return null;
    }

    public static final class Root extends DefaultTreeNode
    {
        private List<DefaultTreeNode> children;

        public Root( String title, List<? extends DefaultTreeNode> children )
        {
            super( 0, title );
            // The unchecked cast keeps the given list itself rather than a copy, so later changes
            // to that list show through getChildren.
            this.children = (List<DefaultTreeNode>)children;
        }

        @XmlTransient
        @Override
        public List<DefaultTreeNode> getChildren()
        {
            return children;
        }
    }
}
