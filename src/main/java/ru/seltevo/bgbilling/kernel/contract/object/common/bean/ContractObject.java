/*
 * Bean for one object attached to a contract, holding its type id, owning contract id, sort
 * position and validity period, with id and title inherited from AbstractEntity. Each getter
 * carries @XmlAttribute, so JAXB writes these properties as XML attributes, and ContractObjectDao
 * fills them from one row of the object table.
 */
package ru.seltevo.bgbilling.kernel.contract.object.common.bean;

import java.util.Calendar;

import javax.xml.bind.annotation.XmlAttribute;

import ru.seltevo.oss.kernel.entity.common.bean.AbstractEntity;

public class ContractObject
    extends AbstractEntity
{
    private int typeId;
    private int contractId;
    /**
     * Sort key that ContractObjectDao.list orders a contract's objects by, filled from the pos
     * column.
     */
    private int position;
    private Calendar dateFrom;
    private Calendar dateTo;

    @XmlAttribute
    public int getTypeId()
    {
        return typeId;
    }

    public void setTypeId( int typeId )
    {
        this.typeId = typeId;
    }

    @XmlAttribute
    public int getContractId()
    {
        return contractId;
    }

    public void setContractId( int contractId )
    {
        this.contractId = contractId;
    }

    @XmlAttribute
    public int getPosition()
    {
        return position;
    }

    public void setPosition( int position )
    {
        this.position = position;
    }

    @XmlAttribute
    public Calendar getDateFrom()
    {
        return dateFrom;
    }

    public void setDateFrom( Calendar dateFrom )
    {
        this.dateFrom = dateFrom;
    }

    @XmlAttribute
    public Calendar getDateTo()
    {
        return dateTo;
    }

    public void setDateTo( Calendar dateTo )
    {
        this.dateTo = dateTo;
    }
}
