/*
 * Abstract entity bean that, besides the inherited id, title, spec id and attribute map, carries a
 * second id and title. Each is kept in a plain field and published as an XML attribute through its
 * getter, and the setters store values unchecked.
 */
package ru.seltevo.oss.kernel.entity.common.bean;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlSeeAlso;

/**
 * Сущность
 */
@XmlSeeAlso({EntityAttr.class})
public abstract class Entity extends AbstractEntity
{
    /**
     * идентификатор сущности
     */
    private int entityId;

    /**
     * название сущности
     */
    private String entityTitle;

    /**
     * Возвращает идентификатор сущности
     */
    @XmlAttribute
    public int getEntityId()
    {
        return entityId;
    }

    /**
     * Устанавливает идентификатор сущности
     */
    public void setEntityId(int entityId)
    {
        this.entityId = entityId;
    }

    /**
     * Возвращает название сущности
     */
    @XmlAttribute
    public String getEntityTitle()
    {
        return entityTitle;
    }

    /**
     * Устанавливает название сущности
     */
    public void setEntityTitle(String entityTitle)
    {
        this.entityTitle = entityTitle;
    }
}
