/*
 * Value object holding one product's state: product id, specification id, a device state code and
 * the states of its services. JAXB maps it through its public final fields, with the service
 * states inside a serviceEntryList wrapper.
 */
package ru.seltevo.oss.systems.inventory.product.common.event;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlElements;

import ru.seltevo.oss.systems.inventory.service.common.event.ServiceStateEntry;

@XmlAccessorType(XmlAccessType.FIELD)
public class ProductStateEntry {
    @XmlAttribute
    public final int productId;
    @XmlAttribute
    public final int productSpecId;

    @XmlAttribute
    public final short deviceState;

    @XmlElementWrapper(name="serviceEntryList")
    @XmlElements( {
        @XmlElement(name = "entry")
    })
    public final List<ServiceStateEntry> serviceEntryList;

    /**
     * No-arg constructor for JAXB; the ids get -1, deviceState gets -1000 and the service list is
     * null.
     */
    protected ProductStateEntry() {
        productId = -1;
        productSpecId = -1;
        deviceState = -1000;
        serviceEntryList = null;
    }

    /**
     * Keeps the given service list itself. The field is final, but whoever holds the list can
     * still change its contents.
     */
    public ProductStateEntry(int productId, int productSpecId, short deviceState, List<ServiceStateEntry> serviceEntryList) {
        this.productId = productId;
        this.productSpecId = productSpecId;
        this.deviceState = deviceState;
        this.serviceEntryList = serviceEntryList;
    }

    @Override
    public String toString() {
        return new StringBuilder("ProductEntry")
        .append(" [productId=").append(productId)
        .append(", productSpecId=").append(productSpecId)
        .append(", deviceState=").append(deviceState)
        .append(", serviceEntryList=").append(serviceEntryList)
        .append("]")
        .toString();
    }
}
