/*
 * Event describing a change to one period of a product. It copies identifying data and the time
 * range from the product, plus the period's times before and after the change. One constructor
 * derives these values from the product and the old and new periods, treating a null old period as
 * creation and a null new period as deletion; the other constructor takes every value directly.
 * All fields are final and exposed only through getters. The protected no-arg constructor, with -1
 * and null placeholders, serves XML unmarshalling of the root element.
 */
package ru.seltevo.oss.systems.inventory.product.common.event;

import java.util.Date;

import javax.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.event.Event;
import ru.seltevo.oss.systems.inventory.product.common.bean.Product;
import ru.seltevo.oss.systems.inventory.product.common.bean.ProductPeriod;

@XmlRootElement
public class ProductPeriodModifiedEvent extends Event {
    private static final long serialVersionUID = 1L;

    private final int accountId;
    private final int productSpecId;
    private final int productId;
    private final int activationModeId;

    private final Date productTimeFrom;
    private final Date productTimeTo;

    private final int productPeriodId;
    private final Date oldProductPeriodTimeFrom;
    private final Date oldProductPeriodTimeTo;
    private final Date prolongationTime;
    private final Date newProductPeriodTimeFrom;
    private final Date newProductPeriodTimeTo;

    private final int version;

    protected ProductPeriodModifiedEvent() {
        accountId = -1;
        productSpecId = -1;
        productId = -1;
        activationModeId = -1;

        productTimeFrom = null;
        productTimeTo = null;

        productPeriodId = -1;
        oldProductPeriodTimeFrom = null;
        oldProductPeriodTimeTo = null;
        prolongationTime = null;
        newProductPeriodTimeFrom = null;
        newProductPeriodTimeTo = null;

        version = -1;
    }

    /**
     * Requires a non-null product and at least one non-null period. With both periods null, the
     * else branch reads newProductPeriod and throws NullPointerException.
     */
    public ProductPeriodModifiedEvent(int moduleId, int contractId, int userId, Product product, ProductPeriod oldProductPeriod, ProductPeriod newProductPeriod) {
        super(moduleId, contractId, userId);
        this.accountId = product.getAccountId();
        this.productSpecId = product.getProductSpecId();
        this.productId = product.getId();
        this.activationModeId = product.getActivationModeId();

        this.productTimeFrom = product.getTimeFrom();
        this.productTimeTo = product.getTimeTo();

        // Тут предполагается нальчие несколько типов обработки запроса
        //
        // 1. Создание нового периода, без старого ---        oldProductPeriod = null     newProductPeriod != null
        // 2. Апдейт периода --- oldProductPeriod != null     newProductPeriod != null
        // 3. Удаление периода - oldProductPeriod != null     newProductPeriod = null
        // по этому и заполняем данными исходя из конкретной ситуации

        // oldProductPeriod == null --- создание нового периода, старого нет
        if (oldProductPeriod != null) {
            // On update as well as on delete, the id comes from the old period, so the event
            // carries the id the period had before the change.
            this.productPeriodId = oldProductPeriod.getId();
            this.oldProductPeriodTimeFrom = oldProductPeriod.getTimeFrom();
            this.oldProductPeriodTimeTo = oldProductPeriod.getTimeTo();
        } else {
            // Creation: only the new period exists, so its id is used and the old bounds stay
            // null.
            this.productPeriodId = newProductPeriod.getId();
            this.oldProductPeriodTimeFrom = null;
            this.oldProductPeriodTimeTo = null;
        }

        // newProductPeriod == null --- при удалении не создаётся новый период, старый удаляется
        if (newProductPeriod != null) {
            // Creation and update report the new bounds, prolongation time and version exactly as
            // the new period carries them.
            this.newProductPeriodTimeFrom = newProductPeriod.getTimeFrom();
            this.newProductPeriodTimeTo = newProductPeriod.getTimeTo();
            this.prolongationTime = newProductPeriod.getProlongationTime();
            this.version = newProductPeriod.getVersion();
        }else {
            this.newProductPeriodTimeFrom = null;
            this.newProductPeriodTimeTo = null;
            // Deletion: there are no new bounds, but the old prolongation time is kept so
            // receivers still see it.
            this.prolongationTime = oldProductPeriod.getProlongationTime();
            // The deletion counts as one more change, so the version is the old version plus one;
            // an old version of 4 yields 5.
            this.version = oldProductPeriod.getVersion() + 1;
        }
    }

    /**
     * Sets every field from raw values, with no null checks and nothing derived. The parameter
     * list puts the new period bounds before prolongationTime, so positional arguments must follow
     * that order.
     */
    public ProductPeriodModifiedEvent(
            int moduleId,
            int contractId,
            int accountId,
            int productSpecId,
            int productId,
            int activationModeId,
            Date productTimeFrom,
            Date productTimeTo,
            int productPeriodId,
            Date oldProductPeriodTimeFrom,
            Date oldProductPeriodTimeTo,
            Date newProductPeriodTimeFrom,
            Date newProductPeriodTimeTo,
            Date prolongationTime,
            int version)
    {
        // Passes 0 where the other constructor passes userId, so events built this way carry user
        // 0.
        super(moduleId, contractId, 0);
        this.accountId = accountId;
        this.productSpecId = productSpecId;
        this.productId = productId;
        this.activationModeId = activationModeId;

        this.productTimeFrom = productTimeFrom;
        this.productTimeTo = productTimeTo;

        this.productPeriodId = productPeriodId;
        this.oldProductPeriodTimeFrom = oldProductPeriodTimeFrom;
        this.oldProductPeriodTimeTo = oldProductPeriodTimeTo;
        this.prolongationTime = prolongationTime;
        this.newProductPeriodTimeFrom = newProductPeriodTimeFrom;
        this.newProductPeriodTimeTo = newProductPeriodTimeTo;
        this.version = version;
    }

    public int getAccountId() {
        return accountId;
    }

    public int getProductSpecId() {
        return productSpecId;
    }

    public int getProductId() {
        return productId;
    }

    public int getActivationModeId() {
        return activationModeId;
    }

    public Date getProductTimeFrom() {
        return productTimeFrom;
    }

    public Date getProductTimeTo() {
        return productTimeTo;
    }

    public int getProductPeriodId() {
        return productPeriodId;
    }

    public Date getOldProductPeriodTimeFrom() {
        return oldProductPeriodTimeFrom;
    }

    public Date getOldProductPeriodTimeTo() {
        return oldProductPeriodTimeTo;
    }

    public Date getProlongationTime() {
        return prolongationTime;
    }

    public Date getNewProductPeriodTimeFrom() {
        return newProductPeriodTimeFrom;
    }

    public Date getNewProductPeriodTimeTo() {
        return newProductPeriodTimeTo;
    }

    public int getVersion() {
        return version;
    }
}
