/*
 * Local event carrying a product change for a contract and a user: the specification, the product
 * before and after, a sync flag and a process flag, plus an optional message and a list of
 * per-product before and after entries. Only productSpec and sync are final. The products, the
 * process flag, the message and the entry list have setters and can change after construction.
 */
package ru.seltevo.oss.systems.inventory.product.common.event;

import java.util.List;

import ru.seltevo.bgbilling.kernel.event.LocalEvent;
import ru.seltevo.oss.systems.inventory.product.common.bean.Product;
import ru.seltevo.oss.systems.inventory.product.common.bean.ProductSpec;

public class ProductModifyEvent extends LocalEvent {
    private final ProductSpec productSpec;

    private Product oldProduct;
    private Product newProduct;

    private final boolean sync;
    private boolean process;

    private String message;

    // список с информацией о состоянии до и после изменения
    private List<ProductEntry> productEntryList;

    /**
     * Passes 0 as the first LocalEvent constructor argument, ahead of contractId and userId;
     * message and productEntryList start null.
     */
    public ProductModifyEvent(int contractId, int userId, ProductSpec productSpec, Product oldProduct, Product newProduct, boolean sync, boolean process) {
        super(0, contractId, userId);
        this.productSpec = productSpec;
        this.oldProduct = oldProduct;
        this.newProduct = newProduct;
        this.sync = sync;
        this.process = process;
    }

    public boolean isSync() {
        return sync;
    }

    /**
     * @return тип action(действия, бездействия)
     */
    public boolean isProcess() {
        return process;
    }

    /**
     * @param process тип action(действия, бездействия)
     */
    public void setProcess(boolean process) {
        this.process = process;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public ProductSpec getProductSpec() {
        return productSpec;
    }

    public Product getOldProduct() {
        return oldProduct;
    }

    public void setOldProduct(Product oldProduct) {
        this.oldProduct = oldProduct;
    }

    public Product getNewProduct() {
        return newProduct;
    }

    public void setNewProduct(Product newProduct) {
        this.newProduct = newProduct;
    }

    public List<ProductEntry> getProductEntryList() {
        return productEntryList;
    }

    /**
     * Stores the given list itself, without copying.
     */
    public void setProductEntryList(List<ProductEntry> productEntryList) {
        this.productEntryList = productEntryList;
    }
}
