/*
 * Describes one IP address range. It holds the first and last address as raw byte arrays, the
 * category the range belongs to, validity dates, and the gateway, mask and DNS values as text,
 * plus a config text and a comment. toString renders the range together with the id.
 */
package ru.seltevo.oss.systems.inventory.resource.common.bean;

import java.util.Date;

import javax.xml.bind.annotation.XmlAttribute;

import ru.seltevo.common.inet.IpAddress;
import ru.seltevo.common.model.Id;

/**
 * Ресурсы IP-адресов.
 */
public class IpResource
    extends Id
{
    private int categoryId;
    /**
     * The getters and setters pass these arrays through as they are, so changing a returned array
     * changes this resource. As XML attributes, byte arrays are written in JAXB's default base64
     * form, not as dotted addresses.
     */
    private byte[] addressFrom;
    private byte[] addressTo;
    /**
     * Дата начала действия.
     */
    private Date dateFrom;
    /**
     * Дата окончания действия.
     */
    private Date dateTo;

    /**
     * Kept as plain strings; nothing here parses or validates them.
     */
    private String router;
    private String subnetMask;
    private String dns;

    /**
     * config and comment have no XML annotation, unlike the other fields.
     */
    private String config;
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
    public byte[] getAddressFrom()
    {
        return addressFrom;
    }

    public void setAddressFrom( byte[] addressFrom )
    {
        this.addressFrom = addressFrom;
    }

    @XmlAttribute
    public byte[] getAddressTo()
    {
        return addressTo;
    }

    public void setAddressTo( byte[] addressTo )
    {
        this.addressTo = addressTo;
    }

    /**
     * These dates are published without the DateTimeAdapter that Device uses for its own validity
     * dates.
     */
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

    @XmlAttribute
    public String getRouter()
    {
        return router;
    }

    public void setRouter( String router )
    {
        this.router = router;
    }

    @XmlAttribute
    public String getSubnetMask()
    {
        return subnetMask;
    }

    public void setSubnetMask( String subnetMask )
    {
        this.subnetMask = subnetMask;
    }

    @XmlAttribute
    public String getDns()
    {
        return dns;
    }

    public void setDns( String dns )
    {
        this.dns = dns;
    }

    public String getConfig()
    {
        return config;
    }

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

    @Override
    public String toString()
    {
        // Formats both ends with IpAddress.toString and appends the id, giving the shape "from-to
        // (id)".
        return IpAddress.toString( addressFrom ) + "-" + IpAddress.toString( addressTo ) + " (" + id + ")";
    }
}
