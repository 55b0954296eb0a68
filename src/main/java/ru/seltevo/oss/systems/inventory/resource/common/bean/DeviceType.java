/*
 * Abstract base for device types. It is an Entity that names, as strings, the classes for service
 * activation, protocol handling and device management. It also stores numeric activation and
 * management types, a spec id, the active configuration id, a configuration text, a comment and a
 * source flag. It only holds these values: no class name is loaded here, and no value is checked
 * against the MGMT_TYPE constants.
 */
package ru.seltevo.oss.systems.inventory.resource.common.bean;

import javax.xml.bind.annotation.XmlAttribute;

import ru.seltevo.oss.kernel.entity.common.bean.Entity;

/**
 * Тип оборудования.
 */
public abstract class DeviceType
    extends Entity
{
    /**
     * These codes match the kinds listed for getManagmentType, but setManagmentType stores any int
     * without checking it against them.
     */
    public static int MGMT_TYPE_OTHER = 0;
    public static int MGMT_TYPE_SNMP = 1;
    public static int MGMT_TYPE_TELNET = 2;
    public static int MGMT_TYPE_SSH = 3;

    public static int MGMT_TYPE_BGRADIUS = 1000;

    /**
     * Java class names kept as text; nothing in this class loads or checks them.
     */
    private String saHandlerClass;
    private String protocolHandlerClass;
    private String deviceManagerClass;

    private int serviceActivationType;

    private int managmentType;
    private int deviceEntitySpecId;
    private int activeConfigId;
    /**
     * config and comment start as empty strings, so their getters return "" rather than null
     * unless a setter stores null.
     */
    private String config = "";
    private String comment = "";
    private boolean source = false;

    public int getServiceActivationType()
    {
        return serviceActivationType;
    }

    @XmlAttribute
    public String getSaHandlerClass()
    {
        return saHandlerClass;
    }

    public void setSaHandlerClass( String saHandlerClass )
    {
        this.saHandlerClass = saHandlerClass;
    }

    /**
     * Название Java-класса, реализующего протокол взаимодействия.
     * @return
     */
    @XmlAttribute
    public String getProtocolHandlerClass()
    {
        return protocolHandlerClass;
    }

    public void setProtocolHandlerClass( String protocolHandlerClass )
    {
        this.protocolHandlerClass = protocolHandlerClass;
    }

    /**
     * Название Java-класса, реализующего взаимодействие с оборудованием.
     * @return
     */
    @XmlAttribute
    public String getDeviceManagerClass()
    {
        return deviceManagerClass;
    }

    public void setDeviceManagerClass( String deviceManagerClass )
    {
        this.deviceManagerClass = deviceManagerClass;
    }

    public void setServiceActivationType( int serviceActivationType )
    {
        this.serviceActivationType = serviceActivationType;
    }

    /**
     * Тип управления: CLI/SNMP/...
     */
    public int getManagmentType()
    {
        return managmentType;
    }

    public void setManagmentType( int managmentType )
    {
        this.managmentType = managmentType;
    }

    /**
     * Идентификатор активного конфига.
     */
    @XmlAttribute
    public int getActiveConfigId()
    {
        return activeConfigId;
    }

    /**
     * The parameter name differs, but the value is stored in activeConfigId.
     */
    public void setActiveConfigId( int deviceTypeConfigId )
    {
        this.activeConfigId = deviceTypeConfigId;
    }

    @XmlAttribute
    public int getDeviceEntitySpecId()
    {
        return deviceEntitySpecId;
    }

    public void setDeviceEntitySpecId( int deviceEntitySpecId )
    {
        this.deviceEntitySpecId = deviceEntitySpecId;
    }

    /**
     * Содержимое конфигурации типа оборудования.
     * @return
     */
    public String getConfig()
    {
        return config;
    }

    /**
     * Установить содержимое конфигурации типа оборудования.
     * @param config
     */
    public void setConfig( String config )
    {
        this.config = config;
    }

    public String getComment()
    {
        return comment;
    }

    public void setComment( String comment )
    {
        this.comment = comment;
    }

    public boolean isSource()
    {
        return source;
    }

    public void setSource( boolean source )
    {
        this.source = source;
    }
}
