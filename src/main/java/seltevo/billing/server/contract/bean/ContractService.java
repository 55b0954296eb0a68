/*
 * Holds one service attached to a contract: the contract and service ids, an optional validity
 * period as java.util.Date values, a comment and a display title. The deprecated Calendar
 * accessors convert to and from the Date fields, and each ID-spelled accessor reads or writes the
 * same field as its Id counterpart.
 */
package seltevo.billing.server.contract.bean;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Услуга контракта
 */
public class ContractService implements Serializable
{
    private int id;
    private int contractId;
    private int serviceId;
    private Date dateFrom;
    private Date dateTo;
    
    /**
     * ContractServiceManager sets this only for the query that selects service.title; otherwise it
     * stays null.
     */
    private String serviceTitle;

    /**
     * Starts as an empty string, but setComment can still store null.
     */
    private String comment = "";

    public int getId()
    {
        return id;
    }

    @Deprecated
    public int getID()
    {
        return id;
    }

    public void setId(int id)
    {
        this.id = id;
    }

    @Deprecated
    public void setID(int id)
    {
        this.id = id;
    }

    public String getComment()
    {
        return comment;
    }

    public void setComment(String comment)
    {
        this.comment = comment;
    }

    public void setServiceId(int serviceId)
    {
        this.serviceId = serviceId;
    }

    @Deprecated
    public void setServiceID(int serviceId)
    {
        this.serviceId = serviceId;
    }

    public void setDateTo(Date date)
    {
        this.dateTo = date;
    }

    public void setDateFrom(Date date)
    {
        this.dateFrom = date;
    }

    public void setContractId(int contractId)
    {
        this.contractId = contractId;
    }

    @Deprecated
    public void setContractID(int contractId)
    {
        this.contractId = contractId;
    }

    public int getContractId()
    {
        return contractId;
    }

    @Deprecated
    public int getContractID()
    {
        return contractId;
    }

    public Date getDateFrom()
    {
        return dateFrom;
    }

    public Date getDateTo()
    {
        return dateTo;
    }

    public int getServiceId()
    {
        return serviceId;
    }

    @Deprecated
    public int getServiceID()
    {
        return serviceId;
    }

    /**
     * Copies every field except serviceTitle, which stays null in the copy; the Date objects are
     * shared rather than copied, so changing one through setTime changes the other too.
     */
    @Override
    public ContractService clone()
    {
        ContractService result = new ContractService();
        result.id = id;
        result.serviceId = serviceId;
        result.contractId = contractId;
        result.dateFrom = dateFrom;
        result.dateTo = dateTo;
        result.comment = comment;
        return result;
    }

    /**
     * A null Calendar clears dateFrom; otherwise only the instant from getTime is kept.
     */
    @Deprecated
    public void setDate1( Calendar date1 )
    {
        if (date1 != null) setDateFrom(date1.getTime());
        else setDateFrom(null);
    }

    @Deprecated
    public void setDate2(Calendar date2)
    {
        if (date2 != null) setDateTo(date2.getTime());
        else setDateTo(null);
    }

    /**
     * Builds a new GregorianCalendar on each call, so edits to the returned object do not reach
     * dateFrom; returns null while dateFrom is unset.
     */
    @Deprecated
    public Calendar getDate1()
    {
        Calendar cal = null;

        if (dateFrom != null)
        {
            cal = new GregorianCalendar();
            cal.setTime(dateFrom);
        }

        return cal;
    }

    @Deprecated
    public Calendar getDate2()
    {
        Calendar cal = null;

        if (dateTo != null)
        {
            cal = new GregorianCalendar();
            cal.setTime(dateTo);
        }

        return cal;
    }
    
    public String getServiceTitle()
    {
        return serviceTitle;
    }
    
    public void setServiceTitle(String serviceTitle)
    {
        this.serviceTitle = serviceTitle;
    }
}
