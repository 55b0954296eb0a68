/*
 * Carries one device configuration record. Its id and title come from IdTitle, and this class adds
 * when the record was last changed and which user changed it, given as an id and a display title.
 * All three are plain fields published as XML attributes.
 */
package ru.seltevo.oss.systems.inventory.resource.common.bean;

import java.util.Date;

import javax.xml.bind.annotation.XmlAttribute;

import ru.seltevo.common.model.IdTitle;

/**
 * Конфигурация устройства.
 */
public class Configuration
    extends IdTitle
{
    private Date modifyTime;
    private int userId;
    private String userTitle;

    /**
     * Время изменения
     */
    @XmlAttribute
    public Date getModifyTime()
    {
        return modifyTime;
    }

    /**
     * The parameter name differs from the field, but the value is stored in modifyTime, the one
     * getModifyTime returns.
     */
    public void setModifyTime( Date changeTime )
    {
        this.modifyTime = changeTime;
    }

    /**
     * Кем изменено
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
     * Кем изменено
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
