/*
 * Data holder for one device port exposed as a Resource. It records where the port sits (deviceId,
 * port), its label and comment, status, IP category, current occupant and index history. Scalar
 * fields map to XML attributes, the indexes map to a wrapped list, and toString picks a display
 * label.
 */
package ru.seltevo.oss.systems.inventory.resource.common.bean;

import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;

/**
 * Интерфейс (порт) устройства. Порт определяется парой deviceId + port.
 */
public class DeviceInterface
    implements Resource
{
    /**
     * Статус: 0 - зарезервирован, 1 - доступен.
     */
    private int status;
    private int deviceId;
    /**
     * An Integer rather than an int, so a port can be left unset as null while the other numeric
     * fields default to 0.
     */
    private Integer port;
    private String title;
    private String comment;
    /**
     * Категория IP-адресов для порта.
     */
    private int ipCategoryId;
    /**
     * Подписчик, занимающий порт сейчас (заполняется только при выборке с подписками).
     */
    private int subscriberId;
    /**
     * Display name that goes with subscriberId.
     */
    private String subscriberTitle;
    /**
     * Индексы интерфейса на устройстве по периодам.
     */
    private List<DeviceInterfaceIndex> indexList;

    @XmlAttribute
    public int getDeviceId()
    {
        return deviceId;
    }

    public void setDeviceId( int deviceId )
    {
        this.deviceId = deviceId;
    }

    @XmlAttribute
    public Integer getPort()
    {
        return port;
    }

    public void setPort( Integer port )
    {
        this.port = port;
    }

    @XmlAttribute
    public int getStatus()
    {
        return status;
    }

    public void setStatus( int status )
    {
        this.status = status;
    }

    @XmlAttribute
    public String getTitle()
    {
        return title;
    }

    public void setTitle( String title )
    {
        this.title = title;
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

    @XmlAttribute
    public int getIpCategoryId()
    {
        return ipCategoryId;
    }

    public void setIpCategoryId( int ipCategoryId )
    {
        this.ipCategoryId = ipCategoryId;
    }

    @XmlAttribute
    public int getSubscriberId()
    {
        return subscriberId;
    }

    public void setSubscriberId( int subscriberId )
    {
        this.subscriberId = subscriberId;
    }

    @XmlAttribute
    public String getSubscriberTitle()
    {
        return subscriberTitle;
    }

    public void setSubscriberTitle( String subscriberTitle )
    {
        this.subscriberTitle = subscriberTitle;
    }

    @XmlElementWrapper( name = "indexList" )
    @XmlElement( name = "index" )
    public List<DeviceInterfaceIndex> getIndexList()
    {
        return indexList;
    }

    public void setIndexList( List<DeviceInterfaceIndex> indexList )
    {
        this.indexList = indexList;
    }

    @Override
    public String toString()
    {
        // Shows the title when it is set, otherwise the port. For example, a null title with port
        // 12 gives "12"; with both null, String.valueOf gives "null".
        return title != null ? title : String.valueOf( port );
    }
}
