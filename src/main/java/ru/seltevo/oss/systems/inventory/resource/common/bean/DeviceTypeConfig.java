/*
 * Holds one configuration text for a device type, together with who changed it and when, and
 * offers that text parsed into a ParameterMap. The map is built on first request and dropped
 * whenever the text changes, so a read made after setConfig sees the new text.
 */
package ru.seltevo.oss.systems.inventory.resource.common.bean;

import java.util.Date;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlTransient;

import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.Preferences;
import ru.seltevo.common.model.IdTitle;

/**
 * Конфигурация оборудования.
 */
public class DeviceTypeConfig
    extends IdTitle
{
    private int deviceTypeId;
    private String config;
    /**
     * Cache of the parsed config. It is transient and excluded from XML, so it is rebuilt from
     * config after a transfer instead of being sent.
     */
    private transient volatile ParameterMap configParameterMap;
    private Date modifyTime;
    private int userId;
    private String userTitle;

    /**
     * Идентификатор типа оборудования.
     */
    @XmlAttribute
    public int getDeviceTypeId()
    {
        return this.deviceTypeId;
    }

    public void setDeviceTypeId( int deviceTypeId )
    {
        this.deviceTypeId = deviceTypeId;
    }

    /**
     * Содержимое конфигурационного скрипта.
     */
    public String getConfig()
    {
        return config;
    }

    public void setConfig( String config )
    {
        // The cache is cleared before the new text is stored, so the next getConfigParameterMap
        // parses again instead of returning the map built from the old text.
        this.configParameterMap = null;
        this.config = config;
    }

    @XmlTransient
    public ParameterMap getConfigParameterMap()
    {
        if( configParameterMap == null )
        {
            // Built from config with "\n" as the separator argument. Because the field is
            // volatile, the finished map becomes visible to other threads.
            configParameterMap = new Preferences( config, "\n" );
        }

        return configParameterMap;
    }

    /**
     * Время изменения конфигурации.
     */
    @XmlAttribute
    public Date getModifyTime()
    {
        return modifyTime;
    }

    public void setModifyTime( Date modifyTime )
    {
        this.modifyTime = modifyTime;
    }

    /**
     * Идентификатор пользователя, изменившего конфигурацию.
     */
    @XmlAttribute
    public int getUserId()
    {
        return userId;
    }

    public void setUserId( int userId )
    {
        this.userId = userId;
    }

    /**
     * Логин пользователя, изменившего конфигурацию.
     */
    @XmlAttribute
    public String getUserTitle()
    {
        return userTitle;
    }

    public void setUserTitle( String userTitle )
    {
        this.userTitle = userTitle;
    }
}
