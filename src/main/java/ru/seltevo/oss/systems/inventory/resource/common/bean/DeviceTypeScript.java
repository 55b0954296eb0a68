/*
 * Extends Script with the id of the device type the script belongs to, the time it was changed,
 * and the id and title of the user who changed it. All four are published as XML attributes.
 */
package ru.seltevo.oss.systems.inventory.resource.common.bean;

import java.util.Date;

import javax.xml.bind.annotation.XmlAttribute;

import ru.seltevo.bgbilling.kernel.script.common.bean.Script;

public class DeviceTypeScript
    extends Script
{
    private int deviceTypeId;
    /**
     * modifyType holds a Date; its getter's comment describes it as the time the script was
     * changed.
     */
    private Date modifyType;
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
     * Время изменения конфигурационного скрипта.
     */
    @XmlAttribute
    public Date getModifyType()
    {
        return modifyType;
    }

    public void setModifyType( Date modifyType )
    {
        this.modifyType = modifyType;
    }

    /**
     * Идентификатор пользователя, изменившего скрипт.
     * @see ru.seltevo.bgbilling.kernel.script.common.bean.Script#getUserId()
     */
    @Override
    @XmlAttribute
    public int getUserId()
    {
        return userId;
    }

    /**
     * getUserId and setUserId are overridden to read and write this class's own userId field, so
     * these accessors bypass any user id that Script holds in its own fields.
     */
    @Override
    public void setUserId( int userId )
    {
        this.userId = userId;
    }

    /**
     * Логин пользователя, изменившего скрипт.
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
