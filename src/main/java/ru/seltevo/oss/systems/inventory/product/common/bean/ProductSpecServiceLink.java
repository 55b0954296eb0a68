/*
 * Links a product specification to a service specification by their ids for a date range, with a
 * free comment. JAXB writes the ids and dates as attributes.
 */
package ru.seltevo.oss.systems.inventory.product.common.bean;

import java.util.Date;

import javax.xml.bind.annotation.XmlAttribute;

import ru.seltevo.common.model.Id;

public class ProductSpecServiceLink extends Id {
    // идентификатор услуги
    private int productSpecId;
    // идентификатор типа услуги
    private int serviceSpecId;

    /**
     * Stored as given; nothing here checks that dateFrom precedes dateTo or forbids null.
     */
    private Date dateFrom;
    private Date dateTo;

    // комментарий
    private String comment;

    @XmlAttribute
    public int getProductSpecId() {
        return productSpecId;
    }

    public void setProductSpecId(int productSpecId) {
        this.productSpecId = productSpecId;
    }

    @XmlAttribute
    public int getServiceSpecId() {
        return serviceSpecId;
    }

    public void setServiceSpecId(int serviceSpecId) {
        this.serviceSpecId = serviceSpecId;
    }

    @XmlAttribute
    public Date getDateFrom() {
        return dateFrom;
    }

    public void setDateFrom(Date dateFrom) {
        this.dateFrom = dateFrom;
    }

    @XmlAttribute
    public Date getDateTo() {
        return dateTo;
    }

    public void setDateTo(Date dateTo) {
        this.dateTo = dateTo;
    }

    /**
     * The comment has no XmlAttribute annotation, unlike the other properties.
     */
    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }
}
