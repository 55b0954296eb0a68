/*
 * Records one product before and after a change, with its old and new state codes and an optional
 * list of ServiceEntry items, as a JAXB-mapped value. Field access binds the final fields
 * directly: the states become attributes, and the list goes inside a serviceEntryList wrapper with
 * one entry element per item. ServiceEntry is listed in XmlSeeAlso, so a JAXB context built on
 * this class also knows that type.
 */
package ru.seltevo.oss.systems.inventory.product.common.event;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlSeeAlso;

import ru.seltevo.oss.systems.inventory.product.common.bean.Product;
import ru.seltevo.oss.systems.inventory.service.common.event.ServiceEntry;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlSeeAlso({ServiceEntry.class})
public class ProductEntry {
    final Product oldProduct;
    final Product newProduct;

    @XmlAttribute
    final short oldState;
    @XmlAttribute
    final short newState;

    @XmlElementWrapper(name="serviceEntryList")
    @XmlElements( {
        @XmlElement(name = "entry")
    })
    List<ServiceEntry> serviceEntryList;

    // No-arg constructor for JAXB unmarshalling; it fills the final fields with null products and
    // -1 states.
    protected ProductEntry() {
        oldProduct = null;
        newProduct = null;

        oldState = -1;
        newState = -1;

        serviceEntryList = null;
    }

    // Leaves serviceEntryList null; the list is attached afterwards through setServiceEntryList,
    // the only mutable part of the entry.
    public ProductEntry(Product oldProduct, Product newProduct, short oldState, short newState) {
        this.oldProduct = oldProduct;
        this.newProduct = newProduct;
        this.oldState = oldState;
        this.newState = newState;
    }

    public Product getOldProduct() {
        return oldProduct;
    }

    public Product getNewProduct() {
        return newProduct;
    }

    public short getOldState() {
        return oldState;
    }

    public short getNewState() {
        return newState;
    }

    public void setServiceEntryList(List<ServiceEntry> serviceEntryList) {
        this.serviceEntryList = serviceEntryList;
    }

    public List<ServiceEntry> getServiceEntryList() {
        return serviceEntryList;
    }

    // Prints the products and the service list through their own toString methods.
    @Override
    public String toString() {
        return new StringBuilder("ProductEntry")
        .append(" [oldProduct=").append(oldProduct)
        .append(", newProduct=").append(newProduct)
        .append(", oldState=").append(oldState)
        .append(", newState=").append(newState)
        .append(", serviceEntryList=").append(serviceEntryList)
        .append("]")
        .toString();
    }
}
