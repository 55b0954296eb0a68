/*
 * Links a product spec activation mode to an activation price and a recurring price charged per
 * periodAmount units of periodMode. getPriceString and toString turn these into display text
 * through Utils.formatCost and TimeUtils.formatCount, and getPriceString is also published as an
 * XML attribute.
 */
package ru.seltevo.oss.systems.inventory.product.common.bean;

import seltevo.billing.common.TimeUtils;

import java.math.BigDecimal;
import java.util.Calendar;

import javax.xml.bind.annotation.XmlAttribute;

import ru.seltevo.common.Utils;

public class ProductOfferingActivationMode {
  
  private ProductSpecActivationMode productSpecActivationMode;
  private BigDecimal activationPrice;
  private int periodMode;
  private int periodAmount;
  private BigDecimal price;
  
  /**
   * No-argument constructor for creating empty instances and filling them through setters.
   */
  public ProductOfferingActivationMode() {
  }
  
  /**
   * Leaves activationPrice null and periodMode 0, so getPriceString treats the period as months.
   */
  public ProductOfferingActivationMode(ProductSpecActivationMode productSpecActivationMode, BigDecimal price) {
    this.productSpecActivationMode = productSpecActivationMode;
    this.price = price;
  }

  public ProductSpecActivationMode getProductSpecActivationMode() {
    return productSpecActivationMode;
  }

  public void setProductSpecActivationMode(ProductSpecActivationMode productSpecActivationMode) {
    this.productSpecActivationMode = productSpecActivationMode;
  }

  @XmlAttribute
  public BigDecimal getActivationPrice() {
    return activationPrice;
  }

  public void setActivationPrice(BigDecimal activationPrice) {
    this.activationPrice = activationPrice;
  }

  @XmlAttribute
  public int getPeriodMode() {
    return periodMode;
  }

  public void setPeriodMode(int periodMode) {
    this.periodMode = periodMode;
  }

  @XmlAttribute
  public int getPeriodAmount() {
    return periodAmount;
  }

  public void setPeriodAmount(int periodAmount) {
    this.periodAmount = periodAmount;
  }

  @XmlAttribute
  public BigDecimal getPrice() {
    return price;
  }

  public void setPrice(BigDecimal price) {
    this.price = price;
  }

  /**
   * Maps periodMode to a Calendar field: 1 minute, 2 hour, 3 day of month, 4 week of year, and any
   * other value, 0 included, month. Example: periodMode 3 with periodAmount 7 passes DAY_OF_MONTH
   * and 7 to formatCount. A null price returns null before any mapping.
   */
  @XmlAttribute
  public String getPriceString() {
    if (price == null) return null;
    int field;
    switch (periodMode) {
      case 1: 
        field = Calendar.MINUTE;
        break;      
      case 2: 
        field = Calendar.HOUR;
        break;      
      case 3: 
        field = Calendar.DAY_OF_MONTH;
        break;      
      case 4: 
        field = Calendar.WEEK_OF_YEAR;
        break;      
      default:
        field = Calendar.MONTH;
    }        
    return "" + Utils.formatCost(price) + "/" + TimeUtils.formatCount(field, periodAmount);
  };
  
  @Override
  public String toString() {
    if (price != null) {
      // compareTo rather than equals, so an activation price such as 0.00 also counts as zero and
      // is left out.
      if (activationPrice != null && BigDecimal.ZERO.compareTo(activationPrice) != 0) 
        return productSpecActivationMode + " за " + Utils.formatCost(activationPrice) + ", " + getPriceString();
      else
        return productSpecActivationMode + " за " + getPriceString();
    } else {
      // String concatenation yields "null" instead of throwing when no mode is set.
      return "" + productSpecActivationMode;
    }      
  }
  
}
