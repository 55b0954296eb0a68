/*
 * Product instance bound to a contract and account, bound to XML through JAXB annotations on its
 * getters. Most values become attributes, with dates converted by JAXBUtils.DateTimeAdapter, and
 * the services go inside a serviceList wrapper element as service children. clone returns a copy
 * whose service list and services are separate from the original's, while toString builds a
 * one-line debug form.
 */
package ru.seltevo.oss.systems.inventory.product.common.bean;

import seltevo.billing.common.TimeUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import ru.seltevo.common.model.Id;
import ru.seltevo.common.xml.JAXBUtils;
import ru.seltevo.oss.systems.inventory.service.common.bean.Service;

public class Product extends Id implements Cloneable {
  
  private static final long serialVersionUID = 1;
  
  public static final short STATE_NULL = -1000;
  public static final short STATE_REMOVED = -1;
  public static final short STATE_DISABLED = 0;
  public static final short STATE_ENABLED = 1;
  

  private int contractId;
  private int accountId;
  private int productSpecId;
  private String productSpecTitle;
  private Date timeFrom;
  private Date timeTo;
  private int userId;
  private int activationModeId;
  private BigDecimal activationPrice;
  private Date activationTime;
  private Date deactivationTime;
  /**
   * Volatile, so a write from one thread is seen by reads in others without a lock; only single
   * reads and writes are covered, not compound updates.
   */
  private volatile String deviceProductId;
  private volatile short deviceState;
  /**
   * May be null; clone and toString both accept that.
   */
  private List<Service> serviceList;
    
  private String comment;
  private String description;
  private Date subscriptionTimeFrom;
  private Date subscriptionTimeTo;

  @XmlAttribute
  public int getContractId() {
    return contractId;
  }

  public void setContractId(int contractId) {
    this.contractId = contractId;
  }

  @XmlAttribute
  public int getAccountId() {
    return accountId;
  }

  public void setAccountId(int accountId) {
    this.accountId = accountId;
  }

  public void setProductSpecId(int specId) {
    this.productSpecId = specId;
  }

  public void setProductSpecTitle(String specTitle) {
    this.productSpecTitle = specTitle;
  }

  @XmlAttribute
  @XmlJavaTypeAdapter(JAXBUtils.DateTimeAdapter.class)
  public Date getTimeFrom() {
    return timeFrom;
  }

  public void setTimeFrom(Date timeFrom) {
    this.timeFrom = timeFrom;
  }

  @XmlAttribute
  @XmlJavaTypeAdapter(JAXBUtils.DateTimeAdapter.class)
  public Date getTimeTo() {
    return timeTo;
  }

  public void setTimeTo(Date timeTo) {
    this.timeTo = timeTo;
  }

  @XmlAttribute
  public int getUserId() {
    return userId;
  }

  public void setUserId(int userId) {
    this.userId = userId;
  }

  @XmlAttribute
  public int getActivationModeId() {
    return activationModeId;
  }

  public void setActivationModeId(int activationModeId) {
    this.activationModeId = activationModeId;
  }

  @XmlAttribute
  public BigDecimal getActivationPrice() {
    return activationPrice;
  }

  public void setActivationPrice(BigDecimal activationCost) {
    this.activationPrice = activationCost;
  }

  @XmlAttribute
  @XmlJavaTypeAdapter(JAXBUtils.DateTimeAdapter.class)
  public Date getActivationTime() {
    return activationTime;
  }

  public void setActivationTime(Date activationTime) {
    this.activationTime = activationTime;
  }

  @XmlAttribute
  @XmlJavaTypeAdapter(JAXBUtils.DateTimeAdapter.class)
  public Date getDeactivationTime() {
    return deactivationTime;
  }

  public void setDeactivationTime(Date deactivationTime) {
    this.deactivationTime = deactivationTime;
  }

  @XmlAttribute
  public int getProductSpecId() {
    return productSpecId;
  }

  @XmlAttribute
  public String getProductSpecTitle() {
    return productSpecTitle;
  }

  /**
   * Serialised under the shorter attribute name devProductId.
   */
  @XmlAttribute(name = "devProductId")
  public String getDeviceProductId() {
    return deviceProductId;
  }

  public void setDeviceProductId(String deviceProductId) {
    this.deviceProductId = deviceProductId;
  }

  /**
   * Serialised under the attribute name devState.
   */
  @XmlAttribute(name = "devState")
  public short getDeviceState() {
    return deviceState;
  }

  public void setDeviceState(short deviceState) {
    this.deviceState = deviceState;
  }

  public String getComment() {
    return comment;
  }

  public void setComment(String comment) {
    this.comment = comment;
  }

  @XmlAttribute
  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  @XmlElementWrapper(name = "serviceList")
  @XmlElements( { @XmlElement(name = "service") })
  public List<Service> getServiceList() {
    return serviceList;
  }

  public void setServiceList(List<Service> serviceList) {
    this.serviceList = serviceList;
  }
  
  

  @XmlAttribute
  @XmlJavaTypeAdapter(JAXBUtils.DateTimeAdapter.class)
  public Date getSubscriptionTimeTo() {
    return subscriptionTimeTo;
  }

  public void setSubscriptionTimeTo(Date subscriptionTimeTo) {
    this.subscriptionTimeTo = subscriptionTimeTo;
  }

  @XmlAttribute
  @XmlJavaTypeAdapter(JAXBUtils.DateTimeAdapter.class)
  public Date getSubscriptionTimeFrom() {
    return subscriptionTimeFrom;
  }

  public void setSubscriptionTimeFrom(Date subscriptionTimeFrom) {
    this.subscriptionTimeFrom = subscriptionTimeFrom;
  }

  /**
   * Formats timeFrom, timeTo and subscriptionTimeTo with the dd.MM.yyyy HH:mm:ss pattern. The
   * activation times use Date.toString, and several fields such as userId and subscriptionTimeFrom
   * are left out.
   */
  @Override
  public String toString() {
    return "Product [cid-aid=" + contractId + "-" + accountId + ", productSpecId=" + productSpecId + 
        ", period=" + TimeUtils.format(timeFrom, "dd.MM.yyyy HH:mm:ss") + "-" +  TimeUtils.format(timeTo, "dd.MM.yyyy HH:mm:ss") +
        "/" + TimeUtils.format(subscriptionTimeTo, "dd.MM.yyyy HH:mm:ss") + 
        ", activationModeId=" + activationModeId + ", activationTime=" + activationTime + 
        ", deactivationTime=" + deactivationTime + ", deviceState=" + deviceState +
        ", serviceList=" + serviceList + "]";
  }
  
  /**
   * The copy from super.clone is shallow, so Date and BigDecimal fields stay shared. The service
   * list is rebuilt as a new ArrayList with every element cloned, so editing the copy's services
   * never touches the original.
   */
  @Override
  public Product clone() {
    try {
      Product result = (Product)super.clone();
      if (result.serviceList != null) {
        result.serviceList = new ArrayList<Service>(serviceList);
        int size = result.serviceList.size();
        for (int i = 0; i < size; i++) {
          // Calls clone on each element, so every element must be non-null.
          result.serviceList.set(i, result.serviceList.get(i).clone());
        }
      }
      return result;
    } catch (CloneNotSupportedException e) {
      // Wraps the checked exception so callers of clone need not catch it.
      throw new RuntimeException(e);
    }
  }
}
