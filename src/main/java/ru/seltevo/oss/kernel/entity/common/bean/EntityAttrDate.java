package ru.seltevo.oss.kernel.entity.common.bean;

import seltevo.billing.common.TimeUtils;

import java.util.Date;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlTransient;

/**
 * Атрибут сущности с типом данных дата
 */
public class EntityAttrDate extends EntityAttr
{
    /**
     * Значение атрибута сущности
     */
    private Date value;

    /**
     * Создает пустой атрибут
     */
    protected EntityAttrDate()
    {
    }

    /**
     * Создание атрибута
     * @param entityId идентификатор сущности к которой принадлежит атрибут
     * @param entitySpecAttrId идентификато описателя атрибута
     * @param date значение атрибута
     */
    public EntityAttrDate(int entityId, int entitySpecAttrId, Date date)
    {
        super(entityId, entitySpecAttrId);
        value = date;
    }

    /**
     * Возвращает тип данных хранящихся в атрибуте (дата)
     */
    @Override
    @XmlTransient
    public int getType()
    {
        // The type is fixed by the class and marked transient for XML, so it is never read from or
        // written to the document.
        return EntitySpecAttr.TYPE_DATE;
    }

    /**
     * Возвращает значение атрибута
     */
    @XmlAttribute
    public Date getValue()
    {
        return value;
    }

    /**
     * Устанавливает значение атрибута
     */
    public void setValue(Date date)
    {
        this.value = date;
    }

    /**
     * Возвращает строковое представление значения атрибута
     */
    @Override
    public String toString()
    {
        // This text is what title macros in EntitySpec insert for a date attribute, so changing
        // the format changes generated entity titles.
        return TimeUtils.formatDate(value);
    }
}
