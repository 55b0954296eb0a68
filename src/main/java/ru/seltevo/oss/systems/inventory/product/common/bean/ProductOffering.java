/*
 * Data holder pairing one product spec with its activation modes and a flag saying whether the
 * offering can be taken now. The flag is written as an XML attribute and the modes as a wrapped
 * list; there is no logic beyond toString.
 */
package ru.seltevo.oss.systems.inventory.product.common.bean;

import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;

/**
 * Предложение продукта: спецификация продукта и доступные для нее режимы активации с ценами.
 */
public class ProductOffering
{
    private ProductSpec productSpec;
    /**
     * Доступно ли предложение по текущим условиям (тариф, группы, режимы активации).
     */
    private boolean enable;
    private List<ProductOfferingActivationMode> activationModeList;

    public ProductSpec getProductSpec()
    {
        return productSpec;
    }

    public void setProductSpec( ProductSpec productSpec )
    {
        this.productSpec = productSpec;
    }

    @XmlAttribute
    public boolean isEnable()
    {
        return enable;
    }

    public void setEnable( boolean enable )
    {
        this.enable = enable;
    }

    /**
     * Written as an activationModeList element wrapping one activationMode element per entry. The
     * setter stores the given list itself, so later changes to it show here.
     */
    @XmlElementWrapper( name = "activationModeList" )
    @XmlElement( name = "activationMode" )
    public List<ProductOfferingActivationMode> getActivationModeList()
    {
        return activationModeList;
    }

    public void setActivationModeList( List<ProductOfferingActivationMode> activationModeList )
    {
        this.activationModeList = activationModeList;
    }

    @Override
    public String toString()
    {
        // String.valueOf keeps this from throwing when productSpec is null; in that case it yields
        // the text "null".
        return String.valueOf( productSpec );
    }
}
