/*
 * Binds an interface index to one port of one device for a period from timeFrom to timeTo. It is a
 * Resource whose own id comes from Id. Every field is a plain value published as an XML attribute,
 * and the device is referenced only by its id.
 */
package ru.seltevo.oss.systems.inventory.resource.common.bean;

import java.util.Date;

import javax.xml.bind.annotation.XmlAttribute;

import ru.seltevo.common.model.Id;

/**
 * Идентификатор настроек на сетевой порты устройства.
 */
public class DeviceInterfaceIndex
    extends Id
    implements Resource
{
    /**
     * Ссылка на устройство.
     */
    private int deviceId;
    /**
     * Номер порта.
     */
    private int port;
    /**
     * These are the bounds of the validity period. Nothing here checks their order or requires
     * them to be set, so either may be null.
     */
    private Date timeFrom;
    private Date timeTo;
    /**
     * Номер интерфейса.
     */
    private int index;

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
    public int getPort()
    {
        return port;
    }

    public void setPort( int port )
    {
        this.port = port;
    }

    @XmlAttribute
    public Date getTimeFrom()
    {
        return timeFrom;
    }

    public void setTimeFrom( Date timeFrom )
    {
        this.timeFrom = timeFrom;
    }

    @XmlAttribute
    public Date getTimeTo()
    {
        return timeTo;
    }

    public void setTimeTo( Date timeTo )
    {
        this.timeTo = timeTo;
    }

    /**
     * The index is stored separately from port, so one port can map to different index values over
     * different periods.
     */
    @XmlAttribute
    public int getIndex()
    {
        return index;
    }

    public void setIndex( int index )
    {
        this.index = index;
    }
}
