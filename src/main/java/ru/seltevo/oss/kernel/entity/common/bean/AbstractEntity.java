package ru.seltevo.oss.kernel.entity.common.bean;

import java.util.Map;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlSeeAlso;

import ru.seltevo.common.model.IdTitle;

/**
 * Базовый класс сущности
 */
@XmlSeeAlso({EntityAttr.class})
public abstract class AbstractEntity extends IdTitle
{
    /**
     * Атрибуты сущности
     */
    private Map<Integer, EntityAttr> entityAttributes;

    /**
     * Идентификатор описатель сущности
     */
    protected int entitySpecId;

    /**
     * Создает сущность
     */
    public AbstractEntity()
    {
    }

    /**
     * Создает сущность
     * @param id идентификатор сущности
     * @param title название сущности
     */
    public AbstractEntity(int id, String title)
    {
        // Field values other than id and title keep their defaults: entitySpecId 0 and null
        // attributes.
        super(id, title);
    }

    /**
     * Идентификатор сущности показывающий принадлежность сущности к определенному описателю сущности
     */
    @XmlAttribute
    public int getEntitySpecId()
    {
        return entitySpecId;
    }

    /**
     * Устанавливает идентификатор описателя сущности
     */
    public void setEntitySpecId(int entitySpecId)
    {
        this.entitySpecId = entitySpecId;
    }

    /**
     * Возвращает атрибуты сущности
     */
    public Map<Integer, EntityAttr> getEntityAttributes()
    {
        // Returns the stored map itself, keyed by attribute spec id. It is null until set, and the
        // title macros in EntitySpec look attributes up in it.
        return entityAttributes;
    }

    /**
     * Устанавливает атрибуты сущности
     */
    public void setEntityAttributes(Map<Integer, EntityAttr> entityAttributes)
    {
        this.entityAttributes = entityAttributes;
    }
}
