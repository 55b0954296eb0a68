package ru.seltevo.oss.systems.order.product.common.event;

import java.util.List;

import ru.seltevo.bgbilling.kernel.event.LocalEvent;
import ru.seltevo.oss.systems.inventory.product.common.bean.Product;
import ru.seltevo.oss.systems.inventory.product.common.bean.ProductSpec;
import ru.seltevo.oss.systems.inventory.product.common.bean.ProductSpecActivationMode;
import ru.seltevo.oss.systems.inventory.product.common.event.ProductEntry;

/**
 * Событие активации/деактивации услуги
 */
public class ProductOrderEvent extends LocalEvent {

	/**
	 * Активация услуги
	 */
	public static final int MODE_ACTIVATE = 1;
	/**
	 * Деактивация услуги
	 */
	public static final int MODE_DEACTIVATE = 2;
	/**
	 * Изменение услуги
	 */
	public static final int MODE_MODIFY = 3;
	/**
	 * Активация ранеее отключенной услуги
	 */
	public static final int MODE_REACTIVATE = 4;

	/**
	 * Режим выполнения операции: {@link #MODE_ACTIVATE}, {@link #MODE_DEACTIVATE}, {@link #MODE_MODIFY} или {@link #MODE_REACTIVATE}
	 */
	private final int mode;
	/**
	 * Тип услуги
	 */
	private final ProductSpec productSpec;
	/**
	 * Вариант услуги
	 */
	private final ProductSpecActivationMode activationMode;


	/**
	 * oldProduct and newProduct stay mutable, so a handler can swap either product after
	 * construction. No null check is made on them.
	 */
	private Product oldProduct;

	private Product newProduct;

	/**
	 * Признак операции в рамках sync обмена
	 */
	private final boolean sync;

	/**
	 * Признак выполнения операции
	 * - при {@link #MODE_ACTIVATE} - активировать услугу
	 * - при {@link #MODE_DEACTIVATE} - деактивировать услугу
	 * - при {@link #MODE_REACTIVATE} - повторно активировать услугу
	 */
	private boolean process;

	/**
	 * Сообщение возможной ошибки
	 */
	private String message;

	/**
	 * This field has no constructor parameter, so it is null until setProductEntryList is called.
	 */
	private List<ProductEntry> productEntryList;

	/**
	 * @param mode режим операции
	 * @param contractId {@link seltevo.billing.server.contract.bean.Contract}
	 * @param userId идентификатор пользователя
	 * @param productSpec {@link ProductSpec} услуга
	 * @param activationMode {@link ProductSpecActivationMode} вариант услуги
	 * @param oldProduct текущая реализация услуги
	 * @param newProduct новая реализация услуги
	 * @param sync добавлено ли из sync протокола обмена
	 * @param process выполняет ли операцию
	 */
	public ProductOrderEvent(int mode, int contractId, int userId, ProductSpec productSpec, ProductSpecActivationMode activationMode, Product oldProduct, Product newProduct, boolean sync, boolean process) {
		// Passes 0 as the first LocalEvent argument, as ProductOfferingListEvent does.
		super(0, contractId, userId);
		// mode is stored unchecked. Any int is accepted, though only MODE_ACTIVATE through
		// MODE_REACTIVATE (1 to 4) have names.
		this.mode = mode;
		this.productSpec = productSpec;
		this.activationMode = activationMode;
		this.oldProduct = oldProduct;
		this.newProduct = newProduct;
		this.sync = sync;
		this.process = process;
	}

	public ProductSpec getProductSpec() {
		return productSpec;
	}

	public ProductSpecActivationMode getActivationMode() {
		return activationMode;
	}

	public boolean isSync() {
		return sync;
	}

	public boolean isProcess() {
		return process;
	}

	/**
	 * process and message can both change after construction, so handlers may alter them while the
	 * event is passed along.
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

	public int getMode() {
		return mode;
	}

	public List<ProductEntry> getProductEntryList() {
		return productEntryList;
	}

	public void setProductEntryList(List<ProductEntry> productEntryList) {
		this.productEntryList = productEntryList;
	}
}
