package ru.seltevo.oss.kernel.entity.common.bean;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlTransient;

/**
 * Атрибут сущности с типом данных число
 */
public class EntityAttrInt extends EntityAttr
{
    /**
     * Значение атрибута сущности
     */
    private int value;

    /**
     * Создает пустой атрибут
     */
    public EntityAttrInt()
    {
    }

    /**
     * Создание атрибута
     * @param entityId идентификатор сущности к которой принадлежит атрибут
     * @param entitySpecAttrId идентификатор описателя атрибута
     * @param value значение атрибута
     */
    public EntityAttrInt(int entityId, int entitySpecAttrId, int value)
    {
        super(entityId, entitySpecAttrId);
        this.value = value;
    }

    @Override
    @XmlTransient
    public int getType()
    {
        // Lets callers pick the value type by constant instead of instanceof.
        return EntitySpecAttr.TYPE_INT;
    }

    /**
     * Marshalled as an XML attribute.
     */
    @XmlAttribute
    public int getValue()
    {
        return value;
    }

    public void setValue(int value)
    {
        this.value = value;
    }

    @Override
    public String toString()
    {
        // Decimal text. An attribute built empty gives "0", because value defaults to 0.
        return String.valueOf(value);
    }
}
