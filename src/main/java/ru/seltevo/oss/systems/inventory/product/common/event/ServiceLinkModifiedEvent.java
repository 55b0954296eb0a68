/*
 * Event carrying a product specification id and a list of its service links, as a JAXB root
 * element whose final fields are read through getters.
 */
package ru.seltevo.oss.systems.inventory.product.common.event;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.event.Event;
import ru.seltevo.common.SerialUtils;
import ru.seltevo.oss.systems.inventory.product.common.bean.ProductSpecServiceLink;

@XmlRootElement
public class ServiceLinkModifiedEvent extends Event  {
    private static final long serialVersionUID = SerialUtils.generateSerialVersionUID(ProductSpecModifiedEvent.class);

    private final int productSpecId;
    private final List<ProductSpecServiceLink> linkList;

    protected ServiceLinkModifiedEvent() {
        productSpecId = -1;
        linkList = null;
    }

    public ServiceLinkModifiedEvent(int moduleId, int userId, int productSpecId, List<ProductSpecServiceLink> linkList) {
        // Passes 0 in the contract id position that other events fill with contractId; the link
        // list is kept as given, not copied.
        super(moduleId, 0, userId);

        this.productSpecId = productSpecId;
        this.linkList = linkList;
    }

    public int getProductSpecId() {
        return productSpecId;
    }

    public List<ProductSpecServiceLink> getLinkList() {
        return linkList;
    }
}
