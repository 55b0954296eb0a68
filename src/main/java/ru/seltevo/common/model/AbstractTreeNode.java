/*
 * Gives id-and-title tree nodes a parent id and a list of children typed to the concrete node
 * class through the self-referencing N. JAXB skips the fields and uses the getters, writing the
 * parent id as an attribute and each child as a child element inside a children wrapper.
 */
package ru.seltevo.common.model;

import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlTransient;

/**
 * Базовая реализация узла дерева.
 */
public abstract class AbstractTreeNode<N extends AbstractTreeNode<N>> extends IdTitle implements Node<N>, TreeNode<N>
{
    @XmlTransient
    protected int parentId;
    
    @XmlTransient
    protected List<N> children;

    @Override
    @XmlElementWrapper( name = "children" )
    @XmlElements( { @XmlElement( name = "child" ) } )
    public List<N> getChildren()
    {
        return children;
    }

    @Override
    public void setChildren( List<N> children )
    {
        this.children = children;
    }

    @Override
    @XmlAttribute
    public int getParentId()
    {
        return parentId;
    }

    public void setParentId( int parentId )
    {
        this.parentId = parentId;
    }
}
