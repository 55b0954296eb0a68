/*
 * Tree node for device groups that adds a city id and a free-text comment, both written as XML
 * attributes. The tree structure itself is inherited from AbstractTreeNode typed on DeviceGroup.
 */
package ru.seltevo.oss.systems.inventory.resource.common.bean;

import javax.xml.bind.annotation.XmlAttribute;

import ru.seltevo.common.model.AbstractTreeNode;

/**
 * Группа устройств (узел дерева групп).
 */
public class DeviceGroup
    extends AbstractTreeNode<DeviceGroup>
{
    /**
     * Город, к которому относится группа.
     */
    private int cityId;
    private String comment;

    @XmlAttribute
    public int getCityId()
    {
        return cityId;
    }

    public void setCityId( int cityId )
    {
        this.cityId = cityId;
    }

    @XmlAttribute
    public String getComment()
    {
        return comment;
    }

    public void setComment( String comment )
    {
        this.comment = comment;
    }
}
