package ru.seltevo.oss.kernel.entity.common.bean;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlTransient;

/**
 * Атрибут сущности с типом данных адрес: дом и положение в доме, ключ формата и готовая строка адреса
 */
public class EntityAttrAddress extends EntityAttr
{
    /**
     * With the empty constructor, the int parts read as 0 and the string parts as null.
     */
    private int houseId;
    private int pod;
    private int floor;
    private String flat;
    private String room;
    private String comment;
    private String formatKey;
    /**
     * Ready address string, stored as given: setters of the other parts do not rebuild it.
     */
    private String title;

    /**
     * Создает пустой атрибут
     */
    public EntityAttrAddress()
    {
    }

    /**
     * Создание атрибута
     * @param entityId идентификатор сущности к которой принадлежит атрибут
     * @param entitySpecAttrId идентификатор описателя атрибута
     * @param houseId идентификатор дома
     * @param pod подъезд
     * @param floor этаж
     * @param flat квартира
     * @param room комната
     * @param comment комментарий
     * @param formatKey ключ формата адреса
     * @param title строка адреса
     */
    public EntityAttrAddress(int entityId, int entitySpecAttrId, int houseId, int pod, int floor, String flat, String room,
                             String comment, String formatKey, String title)
    {
        // entityId goes to the base constructor, which does not store it.
        super(entityId, entitySpecAttrId);
        this.houseId = houseId;
        this.pod = pod;
        this.floor = floor;
        this.flat = flat;
        this.room = room;
        this.comment = comment;
        this.formatKey = formatKey;
        this.title = title;
    }

    @Override
    @XmlTransient
    public int getType()
    {
        // Lets callers pick the value type by constant instead of instanceof.
        return EntitySpecAttr.TYPE_ADDRESS;
    }

    /**
     * Each part is marshalled as an XML attribute; JAXB leaves out attributes whose value is null.
     */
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
    public int getPod()
    {
        return pod;
    }

    public void setPod(int pod)
    {
        this.pod = pod;
    }

    @XmlAttribute
    public int getFloor()
    {
        return floor;
    }

    public void setFloor(int floor)
    {
        this.floor = floor;
    }

    @XmlAttribute
    public String getFlat()
    {
        return flat;
    }

    public void setFlat(String flat)
    {
        this.flat = flat;
    }

    @XmlAttribute
    public String getRoom()
    {
        return room;
    }

    public void setRoom(String room)
    {
        this.room = room;
    }

    @XmlAttribute
    public String getComment()
    {
        return comment;
    }

    public void setComment(String comment)
    {
        this.comment = comment;
    }

    @XmlAttribute
    public String getFormatKey()
    {
        return formatKey;
    }

    public void setFormatKey(String formatKey)
    {
        this.formatKey = formatKey;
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
        // Returns title only, so it is null for an attribute built empty and never set.
        return title;
    }
}
