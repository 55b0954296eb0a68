/*
 * Event type for a change to a ProductSpec directory item; DirectoryItemModifiedEvent carries the
 * old and new items. XmlSeeAlso makes ProductSpec known to JAXB for the generic item fields.
 */
package ru.seltevo.oss.systems.inventory.product.common.event;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSeeAlso;

import ru.seltevo.bgbilling.kernel.directory.api.common.DirectoryItemModifiedEvent;
import ru.seltevo.common.SerialUtils;
import ru.seltevo.oss.systems.inventory.product.common.bean.ProductSpec;

@XmlRootElement
@XmlSeeAlso(ProductSpec.class)
public class ProductSpecModifiedEvent extends DirectoryItemModifiedEvent<ProductSpec> {
    private static final long serialVersionUID = SerialUtils.generateSerialVersionUID(ProductSpecModifiedEvent.class);

    /**
     * Protected no-arg constructor for unmarshalling.
     */
    protected ProductSpecModifiedEvent() {
    }

    public ProductSpecModifiedEvent(int moduleId, int userId, ProductSpec oldItem, ProductSpec newItem) {
        super(moduleId, userId, oldItem, newItem);
    }
}
