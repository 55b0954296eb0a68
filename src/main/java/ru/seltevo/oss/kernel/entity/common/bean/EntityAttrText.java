package ru.seltevo.oss.kernel.entity.common.bean;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlTransient;

/**
 * Атрибут сущности с типом данных текст
 */
public class EntityAttrText extends EntityAttr
{
    /**
     * Значение атрибута сущности
     */
    private String value;

    /**
     * Создает пустой атрибут
     */
    public EntityAttrText()
    {
    }

    /**
     * Создание атрибута
     * @param entityId идентификатор сущности к которой принадлежит атрибут
     * @param entitySpecAttrId идентификатор описателя атрибута
     * @param value значение атрибута
     */
    public EntityAttrText(int entityId, int entitySpecAttrId, String value)
    {
        super(entityId, entitySpecAttrId);
        this.value = value;
    }

    @Override
    @XmlTransient
    public int getType()
    {
        // Lets callers pick the value type by constant instead of instanceof.
        return EntitySpecAttr.TYPE_TEXT;
    }

    @XmlAttribute
    public String getValue()
    {
        return value;
    }

    public void setValue(String value)
    {
        this.value = value;
    }

    @Override
    public String toString()
    {
        // The value itself, null when never set, unlike EntityAttrInt, which gives "0".
        return value;
    }
}
