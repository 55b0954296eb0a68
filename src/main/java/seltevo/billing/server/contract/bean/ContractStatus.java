/*
 * Describes one status period of a contract: the status code, the owning contract, an optional
 * from/to date range and a comment, with the getters marked as XML attributes for JAXB binding.
 * The class only holds data; clone gives a copy with id reset to 0, and toString delegates to
 * DebugUtils.dumpObject.
 */
package seltevo.billing.server.contract.bean;

import java.io.Serializable;
import java.util.Date;

import javax.xml.bind.annotation.XmlAttribute;

import ru.seltevo.common.util.DebugUtils;

public class ContractStatus implements Serializable
{
    private int id;
    private int contractId;
    private int status;
    private Date dateFrom;
    private Date dateTo;
    /**
     * Defaults to an empty string; setComment can still store null.
     */
    private String comment = "";

    public String getComment()
    {
        return comment;
    }

    public void setComment(String comment)
    {
        this.comment = comment;
    }

    @XmlAttribute
    public int getContractId()
    {
        return contractId;
    }

    public void setContractId(int contractId)
    {
        this.contractId = contractId;
    }

    @XmlAttribute
    public Date getDateFrom()
    {
        return dateFrom;
    }

    public void setDateFrom(Date dateFrom)
    {
        this.dateFrom = dateFrom;
    }

    @XmlAttribute
    public Date getDateTo()
    {
        return dateTo;
    }

    public void setDateTo(Date dateTo)
    {
        this.dateTo = dateTo;
    }

    @XmlAttribute
    public int getStatus()
    {
        return status;
    }

    public void setStatus(int status)
    {
        this.status = status;
    }

    @XmlAttribute
    public int getId()
    {
        return id;
    }

    public void setId(int id)
    {
        this.id = id;
    }

    @Override
    public ContractStatus clone()
    {
        ContractStatus result = new ContractStatus();
        result.setContractId(contractId);
        result.setComment(comment);
        result.setDateFrom(dateFrom);
        result.setDateTo(dateTo);
        // The copy gets id 0 instead of this id, while its Date objects are shared with the
        // original rather than copied.
        result.setId(0);
        result.setStatus(status);

        return result;
    }

    @Override
    public String toString()
    {
        return DebugUtils.dumpObject(this);
    }
}
