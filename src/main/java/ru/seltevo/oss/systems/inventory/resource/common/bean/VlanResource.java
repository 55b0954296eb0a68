/*
 * Data holder for a VLAN number range: the inherited id and title plus category, lower and upper
 * bound, validity dates and a comment. Every property except the comment carries an explicit
 * @XmlAttribute.
 */
package ru.seltevo.oss.systems.inventory.resource.common.bean;

import java.util.Date;

import javax.xml.bind.annotation.XmlAttribute;

import ru.seltevo.common.model.IdTitle;

/**
 * Ресурс VLAN: диапазон номеров vlanFrom..vlanTo категории categoryId, действующий dateFrom..dateTo.
 */
public class VlanResource
    extends IdTitle
    implements Resource
{
    private int categoryId;
    /**
     * vlanFrom and vlanTo are set independently; this class does not relate one bound to the
     * other.
     */
    private int vlanFrom;
    private int vlanTo;
    private Date dateFrom;
    private Date dateTo;
    private String comment;

    @XmlAttribute
    public int getCategoryId()
    {
        return categoryId;
    }

    public void setCategoryId( int categoryId )
    {
        this.categoryId = categoryId;
    }

    @XmlAttribute
    public int getVlanFrom()
    {
        return vlanFrom;
    }

    public void setVlanFrom( int vlanFrom )
    {
        this.vlanFrom = vlanFrom;
    }

    @XmlAttribute
    public int getVlanTo()
    {
        return vlanTo;
    }

    public void setVlanTo( int vlanTo )
    {
        this.vlanTo = vlanTo;
    }

    @XmlAttribute
    public Date getDateFrom()
    {
        return dateFrom;
    }

    public void setDateFrom( Date dateFrom )
    {
        this.dateFrom = dateFrom;
    }

    @XmlAttribute
    public Date getDateTo()
    {
        return dateTo;
    }

    public void setDateTo( Date dateTo )
    {
        this.dateTo = dateTo;
    }

    public String getComment()
    {
        return comment;
    }

    public void setComment( String comment )
    {
        this.comment = comment;
    }
}
