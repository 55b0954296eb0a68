package ru.seltevo.oss.kernel.entity.common.bean;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlTransient;

/**
 * Атрибут сущности: значение одного описателя атрибута ({@link EntitySpecAttr}).
 * Тип значения определяет подкласс.
 */
@XmlSeeAlso({EntityAttrText.class, EntityAttrInt.class, EntityAttrList.class, EntityAttrDate.class, EntityAttrHouse.class, EntityAttrAddress.class})
public abstract class EntityAttr implements Serializable
{
    // JAXB binds through this abstract type only the subclasses listed in @XmlSeeAlso, so a new
    // subclass must be added there.
    private static final long serialVersionUID = 1L;

    /**
     * Идентификатор описателя атрибута
     */
    private int entitySpecAttrId;

    /**
     * Создает пустой атрибут
     */
    protected EntityAttr()
    {
    }

    /**
     * Создание атрибута
     * @param entityId идентификатор сущности к которой принадлежит атрибут (атрибуты хранятся в сущности,
     * поэтому в самом атрибуте он не сохраняется)
     * @param entitySpecAttrId идентификатор описателя атрибута
     */
    protected EntityAttr(int entityId, int entitySpecAttrId)
    {
        // entityId is dropped here; subclasses pass it only for this signature.
        this.entitySpecAttrId = entitySpecAttrId;
    }

    /**
     * Возвращает идентификатор описателя атрибута
     */
    @XmlAttribute
    public int getEntitySpecAttrId()
    {
        // Marshalled as an XML attribute. getType is @XmlTransient, so the value type travels only
        // as the subclass.
        return entitySpecAttrId;
    }

    /**
     * Устанавливает идентификатор описателя атрибута
     */
    public void setEntitySpecAttrId(int entitySpecAttrId)
    {
        this.entitySpecAttrId = entitySpecAttrId;
    }

    /**
     * Возвращает тип данных хранящихся в атрибуте (см. EntitySpecAttr.TYPE_*)
     */
    @XmlTransient
    public abstract int getType();

    /**
     * Возвращает строковое представление значения атрибута
     */
    @Override
    public abstract String toString();
}
