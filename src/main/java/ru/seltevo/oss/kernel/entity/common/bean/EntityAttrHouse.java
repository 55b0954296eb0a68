/*
 * Entity attribute that refers to a house by id and carries a display title. getType reports the
 * house type constant, and toString returns the stored title, so that title is what entity titles
 * built from macros show for this attribute.
 */
package ru.seltevo.oss.kernel.entity.common.bean;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlTransient;

public class EntityAttrHouse extends EntityAttr
{
    private int houseId;
    private String title;

    /**
     * Создает пустой атрибут
     */
    public EntityAttrHouse()
    {
    }

    /**
     * Создание атрибута
     * @param entityId идентификатор сущности к которой принадлежит атрибут
     * @param entitySpecAttrId идентификатор описателя атрибута
     * @param houseId идентификатор дома
     */
    public EntityAttrHouse(int entityId, int entitySpecAttrId, int houseId, String title)
    {
        super(entityId, entitySpecAttrId);
        this.houseId = houseId;
        this.title = title;
    }

    @Override
    @XmlTransient
    public int getType()
    {
        return EntitySpecAttr.TYPE_HOUSE;
    }

    @XmlAttribute
    public int getHouseId()
    {
        return houseId;
    }

    public void setHouseId(int houseId)
    {
        this.houseId = houseId;
    }
    
    @XmlAttribute
    public String getTitle()
    {
        return title;
    }
    
    public void setTitle(String title)
    {
        this.title = title;
    }

    @Override
    public String toString()
    {
        // Returns null when no title was set, for example after the no-argument constructor.
        return title;
    }
}
