/*
 * Holds product activation periods as items of a period set built on AbstractPeriodItemSet2, and
 * answers which product specifications are active at a given moment. Items come from ProductPeriod
 * beans through newInstance, or from loose values through add, update and remove. Each of these
 * wraps what the base operation returns in a new list instead of returning this one. The base
 * decides membership through containsMillis and matches items through isCoincide. Item times are
 * aligned to whole seconds when an item is built, so both checks work on second boundaries. Items
 * also implement Delayed, keyed on their end time.
 */
package ru.seltevo.oss.systems.inventory.product.server;

import seltevo.billing.common.TimeUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

import ru.seltevo.common.util.AbstractPeriodItemSet2;
import ru.seltevo.common.util.Converter;
import ru.seltevo.oss.systems.inventory.product.common.bean.ProductPeriod;

/**
 * Набор периодов активации продуктов.
 */
public class ProductPeriodRuntimeList extends AbstractPeriodItemSet2<ProductPeriodRuntimeList.ProductPeriodItem> {

    /**
     * Период активации продукта
     */
    public static final class ProductPeriodItem
        extends AbstractPeriodItemSet2.PeriodItem
        implements Delayed
    {
        public final int productSpecId;
        public final int productId;
        public final int productPeriodId;
        /**
         * Epoch milliseconds, or 0 when no prolongation time was given; unlike timeFrom and
         * timeTo, this value is stored unrounded.
         */
        public final long prolongationTime;

        public ProductPeriodItem(int productSpecId, int productId, int productPeriodId, Date timeFrom, Date timeTo, Date prolongationTime) {
            // A null Date becomes 0, which the rest of the class reads as unset: an open end in
            // containsMillis, or "null" in toString.
            this(
                productSpecId,
                productId,
                productPeriodId,
                timeFrom != null ? timeFrom.getTime() : (long)0,
                timeTo != null ? timeTo.getTime() : (long)0,
                prolongationTime != null ? prolongationTime.getTime() : (long)0
            );
        }

        public ProductPeriodItem(int productSpecId, int productId, int productPeriodId, long timeFrom, long timeTo, long prolongationTime) {
            /*
             * Начало округляется до секунды, конец - до последней миллисекунды своей секунды.
             */
            super((timeFrom / 1000) * 1000, timeTo == 0 ? 0 : (timeTo / 1000) * 1000 + 999);
            this.productSpecId = productSpecId;
            this.productId = productId;
            this.productPeriodId = productPeriodId;
            this.prolongationTime = prolongationTime;
        }

        @Override
        public StringBuilder toString(StringBuilder builder) {
            // Appends the spec, product and period ids, then the start, end and prolongation
            // times, writing null for any time equal to 0. Returns the builder so that the
            // constructors can chain onto it.
            return builder
                .append(this.productSpecId).append('-').append(this.productId).append('-').append(this.productPeriodId).append(": ")
                .append(this.timeFrom == 0 ? "null" : TimeUtils.format(new Date(this.timeFrom), "dd.MM.yyyy HH:mm:ss.S")).append(" - ")
                .append(this.timeTo == 0 ? "null" : TimeUtils.format(new Date(this.timeTo), "dd.MM.yyyy HH:mm:ss.S"))
                .append(" : ")
                .append( this.prolongationTime == 0 ?
                    "null" : TimeUtils.format(new Date(this.prolongationTime), "dd.MM.yyyy HH:mm:ss.S")
                );
        }

        @Override
        public long getDelay(TimeUnit unit) {
            assert timeTo != 0;
            // The delay is the time left until timeTo, converted to the requested unit; it turns
            // negative once timeTo has passed.
            return unit.convert(this.timeTo - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
        }

        @Override
        public int compareTo(Delayed o) {
            if (o == this) {
                return 0;
            }
            else {
                ProductPeriodItem x = (ProductPeriodItem)o;
                long diff = this.timeTo - x.timeTo;
                if (diff < 0) {
                    return -1;
                }
                else if (diff > 0) {
                    return 1;
                }
                else {
                    return 0;
                }
            }
        }
    }

    private static final Logger logger = Logger.getLogger(ProductPeriodRuntimeList.class);

    ProductPeriodRuntimeList(List<ProductPeriodItem> entryList) {
        super(entryList);
        if(logger.isDebugEnabled()) {
            StringBuilder sb = new StringBuilder(160);
            sb.append("Create: \n");
            // Iterates the inherited entries field, which the base constructor has just filled
            // from the list.
            for(ProductPeriodItem item : entries) {
                item.toString(sb.append("\tProductPeriod: ")).append("\n");
            }
            // Drops the final newline; with no entries, it trims the newline after "Create:"
            // instead.
            sb.setLength(sb.length() - 1);
            logger.debug(sb.toString());
        }
    }

    ProductPeriodRuntimeList(ProductPeriodItem[] entries) {
        super(entries);
        if(logger.isDebugEnabled()) {
            StringBuilder sb = new StringBuilder(160);
            sb.append("Create: \n");
            // Here entries is the constructor parameter, which shadows the inherited field.
            for(ProductPeriodItem item : entries) {
                item.toString(sb.append("\tProductPeriod: ")).append("\n");
            }
            sb.setLength(sb.length() - 1);
            logger.debug(sb.toString());
        }
    }

    @Override
    protected ProductPeriodItem[] newArray(int size) {
        return new ProductPeriodItem[size];
    }

    @Override
    protected boolean containsMillis(ProductPeriodItem item, long millis) {
        // Both bounds are inclusive, and a timeTo of 0 means there is no end. For example, an item
        // from 1000 to 2999 contains 2999 but not 3000.
        if(item.timeFrom <= millis && (item.timeTo == 0 || millis <= item.timeTo)) {
            return true;
        }
        return false;
    }

    @Override
    protected boolean isCoincide(ProductPeriodItem a, ProductPeriodItem b) {
        // Two items are the same period when both the product id and the period id match. Spec id
        // and times are ignored, so an item whose times changed still matches its stored
        // counterpart.
        if(a.productPeriodId == b.productPeriodId && a.productId == b.productId) {
            return true;
        }
        return false;
    }

    public ProductPeriodRuntimeList add(int productSpecId, int productId, int productPeriodId, Date timeFrom, Date timeTo, Date prolongationTime) {
        // The new item gets the same second rounding as every other item before the base operation
        // sees it.
        return new ProductPeriodRuntimeList(super.add(
            new ProductPeriodItem(productSpecId, productId, productPeriodId, timeFrom, timeTo, prolongationTime)
        ));
    }

    public ProductPeriodRuntimeList update(int productSpecId, int productId, int productPeriodId, Date timeFrom, Date timeTo, Date prolongationTime) {
        return new ProductPeriodRuntimeList(super.update(
            new ProductPeriodItem(productSpecId, productId, productPeriodId, timeFrom, timeTo, prolongationTime)
        ));
    }

    public ProductPeriodRuntimeList remove(int productSpecId, int productId, int productPeriodId, Date timeFrom, Date timeTo, Date prolongationTime) {
        return new ProductPeriodRuntimeList(super.remove(
            new ProductPeriodItem(productSpecId, productId, productPeriodId, timeFrom, timeTo, prolongationTime)
        ));
    }

    public static ProductPeriodRuntimeList newInstance(List<ProductPeriod> productPeriodList) {
        List<ProductPeriodItem> result = new ArrayList<>();
        for(ProductPeriod productPeriod : productPeriodList) {
            // One item per bean, in list order, with the bean's own id used as the period id.
            result.add(new ProductPeriodItem(
                productPeriod.getProductSpecId(),
                productPeriod.getProductId(),
                productPeriod.getId(),
                productPeriod.getTimeFrom(),
                productPeriod.getTimeTo(),
                productPeriod.getProlongationTime()
            ));
        }
        return new ProductPeriodRuntimeList(result);
    }

    public ProductPeriodItem[] items() {
        // Returns the inherited array itself rather than a copy.
        return entries;
    }

    /**
     * Maps an item to its spec id, so ids() collects spec ids rather than product ids.
     */
    private static final Converter<ProductPeriodItem,Integer> PRODUCT_SPEC_CONVERTER = new Converter<ProductPeriodItem, Integer>() {
        @Override
        public Integer convert(ProductPeriodItem o) {
            return o.productSpecId;
        }
    };

    public Set<Integer> activeProductSpecIds(long millis) {
        // The result is a Set, so a spec with several products or periods active at millis appears
        // only once.
        return this.ids(PRODUCT_SPEC_CONVERTER, millis);
    }

    public ProductPeriodItem getLast(int productId) {
        // Scans from the end, so the item found is the last one with this product id in array
        // order. Returns null when the product has no period here.
        for(int i = this.entries.length - 1; i >= 0; i--) {
            ProductPeriodItem item = this.entries[i];
            if(item.productId == productId) {
                return item;
            }
        }
        return null;
    }

}
