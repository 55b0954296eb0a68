/*
 * Holds one saved module configuration: its module, the user who saved it, the update time, the
 * configuration text and the active flag. JAXB writes moduleId, userId, updatedTime and active as
 * XML attributes.
 */
package ru.seltevo.bgbilling.kernel.module.common.bean;

import java.util.Date;

import javax.xml.bind.annotation.XmlAttribute;

import ru.seltevo.common.model.IdTitle;

/**
 * One saved configuration (row of module_config) of a module; at most one per module is active.
 */
public class ModuleConfig
    extends IdTitle
{
    private int moduleId;
    private int userId;
    private Date updatedTime;
    /**
     * The configuration text has no attribute annotation, so JAXB binds it by the default property
     * rules rather than as an attribute.
     */
    private String config;
    /**
     * The bean only stores this flag. Nothing here clears the flag on a module's other
     * configurations.
     */
    private boolean active;

    @XmlAttribute
    public int getModuleId()
    {
        return moduleId;
    }

    public void setModuleId( int moduleId )
    {
        this.moduleId = moduleId;
    }

    @XmlAttribute
    public int getUserId()
    {
        return userId;
    }

    public void setUserId( int userId )
    {
        this.userId = userId;
    }

    @XmlAttribute
    public Date getUpdatedTime()
    {
        return updatedTime;
    }

    public void setUpdatedTime( Date updatedTime )
    {
        this.updatedTime = updatedTime;
    }

    public String getConfig()
    {
        return config;
    }

    public void setConfig( String config )
    {
        this.config = config;
    }

    @XmlAttribute
    public boolean isActive()
    {
        return active;
    }

    public void setActive( boolean active )
    {
        this.active = active;
    }
}
