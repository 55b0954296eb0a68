/*
 * One period of a product, linked by ids to the product, contract, account and product spec. It
 * holds the activation, start, end and prolongation times together with integer flags and a
 * version number. The identifier comes from the Id base class. Every getter is published as a JAXB
 * XML attribute, and the four dates are converted by JAXBUtils.DateTimeAdapter; the setters only
 * store values, with no checks.
 */
package ru.seltevo.oss.systems.inventory.product.common.bean;

import java.util.Date;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import ru.seltevo.common.model.Id;
import ru.seltevo.common.xml.JAXBUtils;

public class ProductPeriod extends Id {
  
  private static final long serialVersionUID = 1;

  private int productId;
  private int contractId;
  private int accountId;
  private int productSpecId;
  private Date activationTime;
  private Date timeFrom;
  private Date timeTo;  
  private Date prolongationTime;
  
  /**
   * Carried through as an integer and serialised as the flags attribute; nothing here reads its
   * bits.
   */
  private int flags;
  
  /**
   * Stored and serialised unchanged; nothing in this class increments or compares it.
   */
  private int version;
  
  @XmlAttribute
  public int getProductId() {
    return productId;
  }

  public void setProductId(int productId) {
    this.productId = productId;
  }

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

  @XmlAttribute
  public int getProductSpecId() {
    return productSpecId;
  }

  public void setProductSpecId(int specId) {
    this.productSpecId = specId;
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
  @XmlJavaTypeAdapter(JAXBUtils.DateTimeAdapter.class)
  public Date getProlongationTime() {
    return prolongationTime;
  }

  public void setProlongationTime(Date prolongationTime) {
    this.prolongationTime = prolongationTime;
  }

  @XmlAttribute
  public int getFlags() {
    return flags;
  }

  public void setFlags(int flags) {
    this.flags = flags;
  }
  
  @XmlAttribute
  public int getVersion() {
    return version;
  }

  public void setVersion(int version) {
    this.version = version;
  }
}
