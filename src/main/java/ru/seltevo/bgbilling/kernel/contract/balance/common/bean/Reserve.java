/*
 * Describes an amount reserved on a contract under a reserve type for a period, with a close date
 * and a comment. The full constructor sets every field, including the id inherited from Id, and
 * the short one builds a new reserve from it. Each property except the period maps to an XML
 * attribute.
 */
package ru.seltevo.bgbilling.kernel.contract.balance.common.bean;

import java.math.BigDecimal;
import java.util.Date;

import javax.xml.bind.annotation.XmlAttribute;

import ru.seltevo.common.model.Id;
import ru.seltevo.common.model.Period;

public class Reserve extends Id {
    private int contractId;
    private int typeId;
    private Period period;
    private Date dateClose;
    private BigDecimal sum;
    private String comment;

    public Reserve() {
    }

    /**
     * Builds an unsaved reserve with id 0, a period that has no start and ends at dateTo, and no
     * close date.
     */
    public Reserve(int contractId, int idType, Date dateTo, BigDecimal sum, String comment) {
        this(0, contractId, idType, new Period(null, dateTo), null, sum, comment);
    }

    public Reserve(int id, int contractId, int idType, Period period, Date dateClose, BigDecimal sum, String comment) {
        // id is the field inherited from Id.
        this.id = id;
        this.contractId = contractId;
        this.typeId = idType;
        this.period = period;
        this.dateClose = dateClose;
        this.sum = sum;
        this.comment = comment;
    }

    @XmlAttribute
    public int getContractId() {
        return contractId;
    }

    public void setContractId(int contractId) {
        this.contractId = contractId;
    }

    /**
     * Not marked XmlAttribute, so JAXB does not write the period as an attribute.
     */
    public Period getPeriod() {
        return period;
    }

    public void setPeriod(Period period) {
        this.period = period;
    }

    @XmlAttribute
    public Date getDateClose() {
        return dateClose;
    }

    public void setDateClose(Date dateClose) {
        this.dateClose = dateClose;
    }

    @XmlAttribute
    public BigDecimal getSum() {
        return sum;
    }

    public void setSum(BigDecimal sum) {
        this.sum = sum;
    }

    @XmlAttribute
    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    @XmlAttribute
    public int getTypeId() {
        return typeId;
    }

    public void setTypeId(int typeId) {
        this.typeId = typeId;
    }
}
