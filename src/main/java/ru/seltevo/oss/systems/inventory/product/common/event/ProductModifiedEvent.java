package ru.seltevo.oss.systems.inventory.product.common.event;

import javax.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.event.Event;
import ru.seltevo.common.SerialUtils;
import ru.seltevo.oss.systems.inventory.product.common.bean.Product;

/**
 * Продукт договора изменен (после фиксации транзакции). В отличие от {@link ProductModifyEvent},
 * который запрашивается до изменения, это событие только оповещает.
 * oldProduct == null - продукт создан, newProduct == null - продукт удален.
 */
@XmlRootElement
public class ProductModifiedEvent
    extends Event
{
    private static final long serialVersionUID = SerialUtils.generateSerialVersionUID( ProductModifiedEvent.class );

    private final Product oldProduct;
    private final Product newProduct;

    /**
     * No-argument constructor for JAXB. It leaves both products null.
     */
    protected ProductModifiedEvent()
    {
        oldProduct = null;
        newProduct = null;
    }

    /**
     * Pass null oldProduct for a created product and null newProduct for a deleted one.
     */
    public ProductModifiedEvent( int moduleId, int contractId, int userId, Product oldProduct, Product newProduct )
    {
        super( moduleId, contractId, userId );
        this.oldProduct = oldProduct;
        this.newProduct = newProduct;
    }

    /** Возвращает продукт до изменения */
    public Product getOldProduct()
    {
        return oldProduct;
    }

    /** Возвращает продукт после изменения */
    public Product getNewProduct()
    {
        return newProduct;
    }
}
