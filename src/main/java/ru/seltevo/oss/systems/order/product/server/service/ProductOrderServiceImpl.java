/*
 * Orders products on contracts through a web service: it lists the product offerings open to a
 * tariff or to a contract, and it activates, deactivates and reactivates a contract's product
 * subscriptions. Offerings come from the module's product specs plus the shared specs of module 0.
 * They are filtered by tariff, contract groups and customer visibility, passed to
 * TvTarifficationManager and then sent out in a ProductOfferingListEvent. Activation and
 * deactivation work out the product's time range from its activation mode and check it against the
 * active products through Tied.Utils. All three operations then request a ProductOrderEvent, and
 * they fail unless its handlers mark it processed. Activation saves the product before that event;
 * deactivation and reactivation save it after.
 */
package ru.seltevo.oss.systems.order.product.server.service;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.contract.bean.Contract;
import seltevo.billing.server.contract.bean.ContractManager;
import seltevo.billing.server.contract.bean.ContractTariff;
import seltevo.billing.server.contract.bean.ContractTariffManager;
import seltevo.billing.server.contract.bean.PersonalTariffManager;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Resource;
import javax.jws.WebService;

import org.apache.commons.collections.CollectionUtils;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.modules.tv.runtime.TvTarifficationManager;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Id;
import ru.seltevo.common.model.Tied;
import ru.seltevo.common.util.Ranger;
import ru.seltevo.oss.systems.inventory.product.common.bean.Product;
import ru.seltevo.oss.systems.inventory.product.common.bean.ProductOffering;
import ru.seltevo.oss.systems.inventory.product.common.bean.ProductOfferingActivationMode;
import ru.seltevo.oss.systems.inventory.product.common.bean.ProductPeriod;
import ru.seltevo.oss.systems.inventory.product.common.bean.ProductSpec;
import ru.seltevo.oss.systems.inventory.product.common.bean.ProductSpecActivationMode;
import ru.seltevo.oss.systems.inventory.product.common.service.ProductService;
import ru.seltevo.oss.systems.order.product.common.event.ProductOfferingListEvent;
import ru.seltevo.oss.systems.order.product.common.event.ProductOrderEvent;
import ru.seltevo.oss.systems.order.product.common.service.ProductOrderService;

@WebService(endpointInterface = "ru.seltevo.oss.systems.order.product.common.service.ProductOrderService")
public class ProductOrderServiceImpl
    extends AbstractService
    implements ProductOrderService
{
    /**
     * Injected service that reads specs, products and periods and stores every product change made
     * here.
     */
    @Resource
    private ProductService productService;

    /**
     * Cached manager that only productActivate uses; productOfferingList builds its own
     * ContractManager on each call.
     */
    private ContractManager contractManager;

    /**
     * Built on the first call from getConnection() and then reused for the life of this instance.
     */
    private ContractManager getContractManager() {
        if(contractManager == null) {
            contractManager = new ContractManager(getConnection());
        }
        return contractManager;
    }

    // Функция создания сущности взаимной увязки продуктов
    //
    private Tied.Utils<Product, ProductSpec> tiedUtils = null;

    /**
     * Built once and cached. It holds a map of every product spec, taken from productSpecList with
     * all filters null, and it ties products to specs and to time ranges. Specs are resolved by
     * the product's spec id, and a product's range runs from timeFrom to timeTo. The spec map is
     * read only on the first call.
     */
    public Tied.Utils<Product, ProductSpec> getTieUtils() throws BGException {
        if(tiedUtils != null) {
            return tiedUtils;
        }

        // Map keyed by spec id, so the resolve methods below are plain lookups that return null
        // for an id the map does not hold.
        final Map<Integer, ProductSpec> map = Id.newMap(
                productService.productSpecList(null, null, null, null, null));

        return tiedUtils = new Tied.Utils<Product, ProductSpec>(
            new Tied.TieResolver<Product, ProductSpec>() {
                @Override
                public ProductSpec resolve(Product t) {
                    return map.get(resolveId(t));
                }

                @Override
                public int resolveId(Product t) {
                    return t.getProductSpecId();
                }

                @Override
                public ProductSpec resolve(Integer id) {
                    return map.get(id);
                }
            },
            new Ranger<Product, Date>() {
                @Override
                public Date getMaxValue(Product r) {
                    return r.getTimeTo();
                }
    
                @Override
                public Date getMinValue(Product r) {
                    return r.getTimeFrom();
                }
            });
    }

    // Функция обработки исключений увязки продуктов
    //
    protected void processTieException(Tied.TieUnresolvedException ex) throws BGMessageException {
        // Builds one line per unresolved product, listing missing dependencies first and then
        // incompatibilities, and always ends by throwing, even with an empty message. Callers put
        // it in a catch block, so control never comes back to them after an unresolved tie.
        StringBuilder sb = new StringBuilder();
        if(ex.getDependsUnresolved().size() > 0) {
            for(Map.Entry<? extends Tied, Set<Object>> e : ex.getDependsUnresolved().entrySet()) {
                // The choice pattern uses the singular form when the set has one element and the
                // plural otherwise. For example, two missing products are joined into "A", "B" and
                // take the plural word.
                sb
                    .append(MessageFormat.format(
                            "Для подписки на продукт \"{0}\" необходима подписка на {2,choice,1#продукт|1<продукты:} \"{1}\".",
                            e.getKey(),
                            Utils.toString(e.getValue(), "\", \""),
                            e.getValue().size()))
                    .append("\n");
            }
        }

        if(ex.getIncompatibleUnresolved().size() > 0) {
            for(Map.Entry<? extends Tied, Set<Object>> e : ex.getIncompatibleUnresolved().entrySet()) {
                sb
                    .append(MessageFormat.format(
                            "Продукт \"{0}\" несовместим с {2,choice,1#продуктом|1<продуктами:} \"{1}\".",
                            e.getKey(),
                            Utils.toString(e.getValue(), "\", \""),
                            e.getValue().size()))
                    .append("\n");
            }
        }

        if(sb.length() > 0) {
            // Drops the trailing newline left by the last appended line.
            sb.setLength(sb.length() - 1);
        }

        throw new BGMessageException(sb.toString());
    }


    // Список предложений продуктов на тарифе в данном периоде
    @Override
    public List<ProductOffering> productTariffOfferingList(Integer moduleId, int tariffId, Date time, boolean availableOnly)
            throws BGException {
        // A null module id falls back to this service's own module id, but only when that id is
        // positive.
        if(moduleId == null && this.moduleId > 0) {
            moduleId = this.moduleId;
        }
        if (time == null) {
            time = new Date();
        }

        //Получаем список продуктов модуля
        List<ProductSpec> fullProductSpecList = productService.productSpecList(moduleId, time, time, null, null);
        //Добавляем список с общим доступом
        if(moduleId != null && moduleId > 0) {
            // Specs shared across modules (module 0) are added only when a positive module id was
            // given.
            fullProductSpecList.addAll(productService.productSpecList(0, time, time, null, null));
        }

        Set<Integer> tariffIds = new HashSet<Integer>();
        tariffIds.add(tariffId);

        List<ProductOffering> productOfferingList = new ArrayList<ProductOffering>();

        // Every spec gets an offering in the list, even one that fails the filters below. Such
        // offerings stay disabled with no modes, so they are returned only when availableOnly is
        // false.
        for (ProductSpec productSpec : fullProductSpecList) {
            ProductOffering productOffering = new ProductOffering();
            productOffering.setProductSpec(productSpec);
            List<ProductOfferingActivationMode> productOfferingActivationModeList = new ArrayList<ProductOfferingActivationMode>();
            productOffering.setActivationModeList(productOfferingActivationModeList);

            productOfferingList.add(productOffering);

            // параметры продукта не подходят под фильтр
            // контроль по тарифу
            if (productSpec.getTariffIds().size() > 0 && CollectionUtils.intersection(productSpec.getTariffIds(), tariffIds).size() == 0) {
                continue;
            }

            // смотрим предложения (режимы активации) для продукта
            if(productSpec.getActivationModeList() != null && productSpec.getActivationModeList().size() > 0) {
                for (ProductSpecActivationMode activationMode : productSpec.getActivationModeList()) {
                    if (TimeUtils.dateInRange(time, activationMode.getDateFrom(), activationMode.getDateTo())) {
                        productOfferingActivationModeList.add(
                                new ProductOfferingActivationMode(activationMode, BigDecimal.ZERO));
                    }
                }
                productOffering.setEnable(true);
            }
        }

        // Uses the tariff-based variant of tarifficateOfferings, because there is no contract
        // here.
        TvTarifficationManager runtimeManager = 
                new TvTarifficationManager(context.getSetup(), getConnectionSet(), moduleId);
        runtimeManager.tarifficateOfferings(getConnection(), tariffId, productOfferingList, time);

        //Если не вернулось исключений то идем дальше
        ProductOfferingListEvent availableListEvent =
                EventProcessor.getInstance().request(
                    new ProductOfferingListEvent(0, userId, time, null, tariffIds, null, availableOnly, fullProductSpecList));

        //обновляем Spec наборами исключений
        fullProductSpecList = availableListEvent.getProductSpecList();

        List<ProductOffering> result;
        // With availableOnly, only enabled offerings are kept; otherwise the full list, disabled
        // entries included, is returned.
        if (availableOnly) {
            result = new ArrayList<ProductOffering>();
            for (ProductOffering productOffering : productOfferingList) {
                if (productOffering.isEnable()) {
                    result.add(productOffering);
                }
            }
        } else {
            result = productOfferingList;
        }

        return result;
    }

    // один режим активации для возможной услуги
    @Override
    public ProductOffering productOfferingGet(Integer moduleId, int contractId, int accountId, int productSpecId, int activationModeId,
            Date time, boolean availableOnly, boolean customer) throws BGException {
        // Filters to one spec and one activation mode and returns the first offering, or null when
        // the filters leave nothing.
        List<ProductOffering> productOfferingList = productOfferingList(moduleId, contractId, accountId,
                time, availableOnly, customer, null, productSpecId, activationModeId);
        return productOfferingList.size() > 0 ? productOfferingList.get(0) : null;
    }

    // возвращает предложения только для заданной услуги
    @Override
    public List<ProductOffering> productOfferingList(Integer moduleId, int contractId, int accountId, int productSpecId, Date time,
            boolean availableOnly, boolean customer) throws BGException {
        // An activation mode id of -1 disables the mode filter, because the loop below filters
        // only when the id is positive.
        return productOfferingList(moduleId, contractId, accountId, time, availableOnly, customer, null, productSpecId, -1);
    }

    /**
     * Builds offerings for one contract and account at a time. A productSpecId or activationModeId
     * of zero or less means no filter. A null activeProductList is loaded here; productActivate
     * passes its own list so that the event and its tie check see the same snapshot.
     */
    private List<ProductOffering> productOfferingList(Integer moduleId, int contractId, int accountId, Date time, boolean availableOnly,
            boolean customer, final List<Product> activeProductList, int productSpecId, int activationModeId) throws BGException {
        if(moduleId == null && this.moduleId > 0) {
            moduleId = this.moduleId;
        }
        // A contract is required, because tariffs, groups and active products all come from it.
        if( contractId <= 0 ) {
            throw new BGIllegalArgumentException();
        }
        if (time == null) {
            time = new Date();
        }

        final List<Product> activeProductListFinal;
        if(activeProductList == null) {
            activeProductListFinal = activeProductList(contractId, accountId, time);
        } else {
            activeProductListFinal = activeProductList;
        }

        //Получаем список продуктов модуля
        List<ProductSpec> fullProductSpecList = productService.productSpecList(moduleId, time, time, null, null);
        //Добавляем список с общим доступом
        if(moduleId != null && moduleId > 0) {
            fullProductSpecList.addAll(productService.productSpecList(0, time, time, null, null));
        }

        ContractTariffManager tariffManager = new ContractTariffManager(getConnection());
        Set<Integer> tariffIds = new HashSet<Integer>();
        // The tariff set joins the contract's tariff plans valid at time with the tree of personal
        // tariff parents, so a spec matches if it names any of them.
        List<ContractTariff> contractTariffList = tariffManager.getContractTariffList(contractId, time);
        for (ContractTariff contractTariff : contractTariffList) {
            tariffIds.add(contractTariff.getTariffPlanId());
        }
        tariffIds.addAll(new PersonalTariffManager(getConnection()).getParentTreeTariffIds(contractId, time));

        // The contract is read for its group bit mask and is also passed in the event.
        Contract contract = new ContractManager(getConnection()).getContractById(contractId);

        //Обрабатываем список с активным модулем
        List<ProductOffering> productOfferingList = new ArrayList<ProductOffering>();

        for (ProductSpec productSpec : fullProductSpecList) {
            // Unlike the other filters, a spec filtered out by id gets no offering at all.
            if (productSpecId > 0 && productSpec.getId() != productSpecId) {
                continue;
            }
            ProductOffering productOffering = new ProductOffering();
            productOffering.setProductSpec(productSpec);
            List<ProductOfferingActivationMode> productOfferingActivationModeList = new ArrayList<ProductOfferingActivationMode>();
            productOffering.setActivationModeList(productOfferingActivationModeList);

            productOfferingList.add(productOffering);

            // параметры продукта не подходят под фильтр
            // контроль по тарифу
            if (productSpec.getTariffIds().size() > 0 && CollectionUtils.intersection(productSpec.getTariffIds(), tariffIds).size() == 0) {
                continue;
            }
            // контроль по группам доступных для абонента
            if(productSpec.getContractGroups() != 0 && (contract.getGroups() & productSpec.getContractGroups()) == 0) {
                continue;
            }

            // The visibility rules below apply only to requests made for the customer.
            if(customer) {
                if(productSpec.isHideForCustomer()) {
                    continue;
                }
                // Mode 0 hides the spec when the contract has any hidden group; other modes hide
                // it only when the contract has all of them. For example, with a hide mask of
                // 0b0011 and contract groups 0b0001, mode 0 hides it and other modes do not.
                if(productSpec.getHideForContractGroupsMode() == 0) {
                    // скрыт для любой из заданных групп
                    if(productSpec.getHideForContractGroups() != 0 && (contract.getGroups() & productSpec.getHideForContractGroups()) != 0) {
                        continue;
                    }
                } else {
                    // скрыт только если заданы все группы
                    if(productSpec.getHideForContractGroups() != 0 && (contract.getGroups() & productSpec.getHideForContractGroups()) == productSpec.getHideForContractGroups()) {
                        continue;
                    }
                }
            }

            // смотрим предложения (режимы активации) для продукта
            if(productSpec.getActivationModeList() != null && productSpec.getActivationModeList().size() > 0) {
                for (ProductSpecActivationMode activationMode : productSpec.getActivationModeList()) {
                    // для активации конкретного услуг и режима
                    if (activationModeId > 0 && activationMode.getId() != activationModeId) {
                        continue;
                    }
                    if (TimeUtils.dateInRange(time, activationMode.getDateFrom(), activationMode.getDateTo())) {
                        productOfferingActivationModeList.add(
                                new ProductOfferingActivationMode(activationMode, BigDecimal.ZERO));
                    }
                }
                productOffering.setEnable(true);
            }
        }

        TvTarifficationManager runtimeManager = 
                new TvTarifficationManager(context.getSetup(), getConnectionSet(), moduleId);
        // Tarifficates with the contract and account, unlike the tariff-only variant above.
        runtimeManager.tarifficateOfferings(contractId, accountId, productOfferingList, time);

        //Если не вернулось исключений то идем дальше
        ProductOfferingListEvent availableListEvent =
                EventProcessor.getInstance().request(
                    new ProductOfferingListEvent(contractId, userId, time, contract, tariffIds, activeProductListFinal, availableOnly, fullProductSpecList));

        //обновляем Spec наборами исключений
        fullProductSpecList = availableListEvent.getProductSpecList();

        List<ProductOffering> result;
        if (availableOnly) {
            result = new ArrayList<ProductOffering>();
            for (ProductOffering productOffering : productOfferingList) {
                if (productOffering.isEnable()) {
                    result.add(productOffering);
                }
            }
        } else {
            result = productOfferingList;
        }

        return result;
    }

    /**
     * Linear scan that matches by ProductSpec.equals. In productActivate the list holds only
     * enabled offerings, so a match means the spec passed every filter.
     */
    private static boolean containsProductSpec(List<ProductOffering> productOfferingList, ProductSpec productSpec) {
        for (int i = 0, size = productOfferingList.size(); i < size; i++) {
            if (productSpec.equals(productOfferingList.get(i).getProductSpec())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Loads the contract's current products at time with fixed arguments to productList; the
     * result is the base for both offering events and tie checks.
     */
    private List<Product> activeProductList(int contractId, int accountId, Date time) throws BGException {
        return productService.productList(-1, contractId, accountId, true, null, null, null, time, false);
    }

    @Override
    public int productActivate(Product product, boolean customer, boolean sync) throws BGException {
        int contractId = product.getContractId();
        int accountId = product.getAccountId();
        // Contract, spec and activation mode ids must all be positive before anything is read.
        if( contractId <= 0 || product.getProductSpecId() <= 0 || product.getActivationModeId() <= 0 ) {
            throw new BGIllegalArgumentException();
        }

        // Start time is rounded to seconds, while activationTime below is the unrounded current
        // time.
        Date time = new Date(TimeUtils.rountToSeconds(System.currentTimeMillis()));

        ProductSpec productSpec = productService.productSpecGet(product.getProductSpecId());
        if( productSpec == null ) {
            throw new BGMessageException("Продукт не найден.");
        }

        // Получаем список всех подписок договора
        List<Product> activeProductList = activeProductList(contractId, accountId, time);

        // Получаем предложения
        List<ProductOffering> productOfferingList = productOfferingList(productSpec.getModuleId(),
                contractId, accountId, time, true, customer, activeProductList, productSpec.getId(), product.getActivationModeId());

        // проверяем, что по текущим условиям продукт должен быть доступен
        if(!containsProductSpec(productOfferingList, productSpec)) {
            throw new BGMessageException("Активация данного продукта невозможна.");
        }

        ProductSpecActivationMode activationMode = null;
        for (ProductSpecActivationMode mode : productSpec.getActivationModeList()) {
            if (mode.getId() == product.getActivationModeId()) {
                activationMode = mode;
                break;
            }
        }

        // The mode must exist on this spec and name the spec as its own; otherwise the final else
        // throws.
        if (activationMode != null && activationMode.getProductSpecId() == productSpec.getId()) {
            // A mode that is valid in general can still be outside its own date range at the
            // moment of activation.
            if (!TimeUtils.dateInRange(time, activationMode.getDateFrom(), activationMode.getDateTo())) {
                throw new BGMessageException("Активация продукта с данным режимом запрещена!");
            }

            ContractManager cm = getContractManager();
            Contract contract = cm.getContractById(contractId);
            if (contract == null) {
                throw new BGMessageException("Договор с ID " + contractId + " не найден!");
            }

            // Device state is -1 for a synchronous request and 1 otherwise.
            product.setActivationTime(new Date());
            product.setDeviceState(sync ? (short) -1 : (short) 1);
            product.setUserId(userId);
            product.setTimeFrom(time);

            int calendarField;
            // The period mode decodes into three values: the calendar unit, how the start is
            // aligned and how the end is aligned.
            int[] modeValue = ProductSpecActivationMode.mode(activationMode.getPeriodMode());
            int modeField = modeValue[0];
            int modeBegin = modeValue[1];
            int modeEnd = modeValue[2];

            // Any unknown unit falls back to months.
            switch (modeField) {
            case ProductSpecActivationMode.MODE_FIELD_MINUTE:
                calendarField = Calendar.MINUTE;
                break;
            case ProductSpecActivationMode.MODE_FIELD_HOUR:
                calendarField = Calendar.HOUR_OF_DAY;
                break;
            case ProductSpecActivationMode.MODE_FIELD_DAY:
                calendarField = Calendar.DAY_OF_MONTH;
                break;
            case ProductSpecActivationMode.MODE_FIELD_WEEK:
                calendarField = Calendar.WEEK_OF_YEAR;
                break;
            case ProductSpecActivationMode.MODE_FIELD_MONTH:
                calendarField = Calendar.MONTH;
                break;
            default:
                calendarField = Calendar.MONTH;
            }

            // сдвигаем дату в зависимости от второго поля
            Calendar calendar = TimeUtils.convertDateToCalendar(product.getTimeFrom());
            // Begin CURRENT floors the start at the unit and NEXT also adds one unit. NEXT_HOUR
            // clears minutes, seconds and milliseconds and adds an hour, so 14:35:20 becomes
            // 15:00:00. Any other begin mode keeps the exact rounded time.
            if (modeBegin == ProductSpecActivationMode.MODE_BEGIN_CURRENT || modeBegin == ProductSpecActivationMode.MODE_BEGIN_NEXT) {
                TimeUtils.floor(calendar, calendarField);
                if (modeBegin == ProductSpecActivationMode.MODE_BEGIN_NEXT) {
                    calendar.add(calendarField, 1);
                }
            } else if (modeBegin == ProductSpecActivationMode.MODE_BEGIN_NEXT_HOUR) {
                TimeUtils.clear_MIN_MIL_SEC(calendar);
                calendar.add(Calendar.HOUR_OF_DAY, 1);
            }
            product.setTimeFrom(TimeUtils.convertCalendarToDate(calendar));

            // A period amount of 0 leaves the product open-ended.
            if (activationMode.getPeriodAmount() == 0) {
                product.setTimeTo(null);
            } else {
                // A rounded end floors again from the already shifted start, so the period then
                // covers whole units.
                if (modeEnd == ProductSpecActivationMode.MODE_END_ROUNDED) {
                    TimeUtils.floor(calendar, calendarField);
                }
                // Adding the amount and then subtracting one millisecond makes timeTo the last
                // instant of the period. For example, a start of 1 March 00:00 with one month
                // gives 31 March 23:59:59.999.
                calendar.add(calendarField, activationMode.getPeriodAmount());
                calendar.add(Calendar.MILLISECOND, -1);
                product.setTimeTo(TimeUtils.convertCalendarToDate(calendar));
            }

            try {
                // Checks dependencies and incompatibilities of the new range against the active
                // products at millisecond precision; processTieException turns a failure into a
                // message exception.
                getTieUtils().checkAdd(activeProductList, product, Calendar.MILLISECOND);
            } catch(Tied.TieUnresolvedException ex) {
                processTieException(ex);
            }

            // следующий шаг - это создать продукт
            int id = productService.productUpdate(product);
            product.setId(id);

            ProductOrderEvent activateOrderEvent =
                    EventProcessor.getInstance().request(
                            new ProductOrderEvent(ProductOrderEvent.MODE_ACTIVATE, contractId, userId, productSpec, activationMode, null, product, sync, true));
            // If the handlers do not mark the event processed, their message is thrown after the
            // product has already been stored.
            if (!activateOrderEvent.isProcess()) {
                throw new BGMessageException(activateOrderEvent.getMessage());
            }

            // Handlers may supply a different product object, and its id is what gets returned.
            product = activateOrderEvent.getNewProduct();

            return product.getId();
        } else {
            throw new BGMessageException("Не найден режим активации с ID " + product.getActivationModeId() + ".");
        }
    }

    @Override
    public void productDeactivate(int contractId, int productId, Date time, boolean customer, boolean sync) throws BGException {

        // Looked up by both contract and product id.
        Product product = productService.productGet(contractId, productId);

        if (product == null) {
            throw new BGMessageException("Не найден продукт с ID " + productId + ".");
        }

        // Copy of the state before the change, sent in the event next to the modified product.
        Product oldProduct = product.clone();

        ProductSpec option = productService.productSpecGet(product.getProductSpecId());

        if (option == null) {
            throw new BGMessageException("Не найдена спецификация продукта с ID " + product.getProductSpecId() +".");
        }

        ProductSpecActivationMode activationMode = null;

        // This loop does not break, so if several modes share the id, the last one is used.
        for (ProductSpecActivationMode mode : option.getActivationModeList()) {
            if (mode.getId() == product.getActivationModeId()) {
                activationMode = mode;
            }
        }

        if (activationMode != null && activationMode.getProductSpecId() == product.getProductSpecId()) {
            Calendar calendar = new GregorianCalendar();
            try {
                // A null time means now; milliseconds are zeroed so close times line up on whole
                // seconds.
                if (time == null) {
                    time = new Date();
                }
                calendar.setTime(time);
                calendar.set(Calendar.MILLISECOND, 0);
                time = calendar.getTime();

                List<Product> activeProductList = activeProductList(contractId, product.getAccountId(), time);

                // A product that has not started yet is closed at the requested time and checked
                // as a full removal; a running one gets a close time from its deactivation mode.
                if (product.getTimeFrom().compareTo(time) > 0) {
                    product.setTimeTo(time);
                    getTieUtils().checkRemove(activeProductList, product, Calendar.MILLISECOND);
                } else {
                    calendar.setTime(time);
                    calendar.set(Calendar.MILLISECOND, 0);

                    switch (activationMode.getDeactivationMode()) {
                    case ProductSpecActivationMode.DEACTIVATE_MODE_NOW:
                        break;
                    // HOUR closes at the next full hour, and DAY at the start of the next day.
                    case ProductSpecActivationMode.DEACTIVATE_MODE_HOUR:
                        TimeUtils.clear_MIN_MIL_SEC(calendar);
                        calendar.add(Calendar.HOUR_OF_DAY, 1);
                        break;
                    case ProductSpecActivationMode.DEACTIVATE_MODE_DAY:
                        TimeUtils.clear_HOUR_MIN_MIL_SEC(calendar);
                        calendar.add(Calendar.DAY_OF_MONTH, 1);
                        break;
                    // WEEK moves back to the first day of the current week, as set by the
                    // calendar's locale, and then adds a week, which gives the start of the next
                    // week.
                    case ProductSpecActivationMode.DEACTIVATE_MODE_WEEK:
                        TimeUtils.clear_HOUR_MIN_MIL_SEC(calendar);
                        calendar.set(Calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek());
                        calendar.add(Calendar.WEEK_OF_YEAR, 1);
                        break;
                    // MONTH closes on the first day of the next month. For example, 15 March 10:20
                    // becomes 1 April 00:00.
                    case ProductSpecActivationMode.DEACTIVATE_MODE_MONTH:
                        TimeUtils.clear_HOUR_MIN_MIL_SEC(calendar);
                        calendar.set(Calendar.DAY_OF_MONTH, 1);
                        calendar.add(Calendar.MONTH, 1);
                        break;
                    // END_PERIOD closes at the timeTo of the last listed period if that is later
                    // than time; with no periods, or an earlier end, it closes at time.
                    case ProductSpecActivationMode.DEACTIVATE_MODE_END_PERIOD:
                        List<ProductPeriod> productPeriodList = productService.productPeriodList(contractId, productId);
                        if(productPeriodList.size() > 0) {
                            ProductPeriod lastPeriod = productPeriodList.get(productPeriodList.size() - 1);
                            if(calendar.getTime().compareTo(lastPeriod.getTimeTo()) < 0) {
                                calendar.setTime(lastPeriod.getTimeTo());
                                calendar.set(Calendar.MILLISECOND, 0);
                            }
                        }
                        break;
                    default:
                        // An unknown deactivation mode is rejected instead of closing at an
                        // arbitrary time.
                        throw new BGIllegalArgumentException();
                    }
                    Date close = TimeUtils.convertCalendarToDate(calendar);
                    product.setTimeTo(close);

                    // Checks whether products that depend on this one would be left without it
                    // after the close time.
                    getTieUtils().checkClose(activeProductList, product, close, Calendar.MILLISECOND);
                }
            } catch (Tied.TieUnresolvedException ex) {
                processTieException(ex);
            }

            // Deactivation time records the requested moment, while timeTo holds the computed
            // close.
            product.setDeactivationTime(time);

            ProductOrderEvent deactivateOrderEvent =
                    EventProcessor.getInstance().request(
                            new ProductOrderEvent(ProductOrderEvent.MODE_DEACTIVATE, contractId, userId, option, activationMode, oldProduct, product, sync, true));
            if (!deactivateOrderEvent.isProcess()) {
                throw new BGMessageException(deactivateOrderEvent.getMessage());
            }

            product = deactivateOrderEvent.getNewProduct();
            // Unlike activation, the product is saved only after the handlers have accepted the
            // event and may have changed it.
            productService.productUpdate(product);
        } else {
            throw new BGMessageException("Не найден режим активации с ID " + product.getActivationModeId() + ".");
        }
    }

    @Override
    public void productReactivate(int contractId, int productId, boolean sync) throws BGException {
        if( contractId <= 0 || productId <= 0 ) {
            throw new BGIllegalArgumentException();
        }

        Product product = productService.productGet(contractId, productId);
        // Also rejects a product whose contract id does not match the one requested.
        if (product == null || product.getContractId() != contractId) {
            throw new BGMessageException("Не найден активированный продукт с ID=" + productId + ".");
        }

        ProductSpec productSpec = productService.productSpecGet(product.getProductSpecId());
        if( productSpec == null ) {
            throw new BGMessageException("Не найдена спецификация продукта с ID=" + product.getProductSpecId() + ".");
        }

        ProductSpecActivationMode activationMode = null;
        for(ProductSpecActivationMode productSpecActivationMode : productSpec.getActivationModeList()) {
            if(productSpecActivationMode.getId() == product.getActivationModeId()) {
                activationMode = productSpecActivationMode;
                break;
            }
        }
        if( activationMode == null ) {
            throw new BGMessageException("Не найден режим активации с ID=" + product.getActivationModeId() + ".");
        }
        // проверка возможности реактивации
        if(activationMode.getReactivationMode() == ProductSpecActivationMode.REACTIVATE_MODE_ON &&
                product.getTimeTo() != null &&
                product.getTimeTo().after(new Date())
        ) {
                Product oldProduct = product.clone();

                // Clearing both fields makes the product open-ended again; no tie check is made
                // here.
                product.setDeactivationTime(null);
                product.setTimeTo(null);

                // The event is requested with mode 2 and with the old and new product states.
                ProductOrderEvent reactivateOrderEvent =
                        EventProcessor.getInstance().request(
                            new ProductOrderEvent(2, contractId, userId, productSpec, activationMode, oldProduct, product, sync, true));
                if (!reactivateOrderEvent.isProcess()) {
                    throw new BGMessageException(reactivateOrderEvent.getMessage());
                }

                product = reactivateOrderEvent.getNewProduct();
                // Saved only after the handlers accept the event, using the product they return.
                productService.productUpdate(product);
        } else {
            throw new BGMessageException("Реактивация данного продукта не возможна!");
        }
    }
}
