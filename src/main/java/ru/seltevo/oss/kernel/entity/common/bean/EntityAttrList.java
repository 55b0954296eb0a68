package ru.seltevo.oss.kernel.entity.common.bean;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlTransient;

/**
 * Атрибут сущности с типом данных список: код значения из entity_spec_attr_list и его название
 */
public class EntityAttrList extends EntityAttr
{
    /**
     * Код выбранного значения списка
     */
    private int value;

    /**
     * Название выбранного значения списка
     */
    private String title;

    /**
     * Создает пустой атрибут
     */
    public EntityAttrList()
    {
    }

    /**
     * Создание атрибута
     * @param entityId идентификатор сущности к которой принадлежит атрибут
     * @param entitySpecAttrId идентификатор описателя атрибута
     * @param value код значения списка
     * @param title название значения списка
     */
    public EntityAttrList(int entityId, int entitySpecAttrId, int value, String title)
    {
        super(entityId, entitySpecAttrId);
        this.value = value;
        // Code and title are stored independently; setValue does not refresh title.
        this.title = title;
    }

    @Override
    @XmlTransient
    public int getType()
    {
        // Lets callers pick the value type by constant instead of instanceof.
        return EntitySpecAttr.TYPE_LIST;
    }

    @XmlAttribute
    public int getValue()
    {
        return value;
    }

    public void setValue(int value)
    {
        this.value = value;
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

    /**
     * Название значения списка
     */
    @Override
    public String toString()
    {
        // Returns the title, not the code, so it is null when no title was set.
        return title;
    }
}
