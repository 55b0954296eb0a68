/*
 * Event that carries the inputs for building a contract's list of service offerings: the moment,
 * the contract, its tariff ids, the active products and an available-only flag. Every field except
 * the product spec list is final, and that list alone can be replaced after construction.
 */
package ru.seltevo.oss.systems.order.product.common.event;

import seltevo.billing.server.contract.bean.Contract;

import java.util.Date;
import java.util.List;
import java.util.Set;

import ru.seltevo.bgbilling.kernel.event.LocalEvent;
import ru.seltevo.oss.systems.inventory.product.common.bean.Product;
import ru.seltevo.oss.systems.inventory.product.common.bean.ProductSpec;

/**
 * Событие списка вариантов подачи заявки улсуги
 */
public class ProductOfferingListEvent extends LocalEvent {
	
	private final Date dateTime;
	private final Contract contract;
	private final Set<Integer> tariffIds;
	private final List<Product> activeProductList;
	private final boolean availableOnly;
	private List<ProductSpec> productSpecList;
	
	public ProductOfferingListEvent(int contractId, int userId, Date dateTime, Contract contract, Set<Integer> tariffIds, List<Product> activeProductList, boolean onlyAvailable, List<ProductSpec> productSpecList) {
		// The first LocalEvent argument is fixed at 0 here, while contractId and userId pass
		// straight through.
		super(0, contractId, userId);
		this.dateTime = dateTime;
		this.contract = contract;
		// The set and lists are stored by reference, not copied, so later changes by the caller
		// show through the getters.
		this.tariffIds = tariffIds;
		this.activeProductList = activeProductList;
		this.availableOnly = onlyAvailable;
		this.productSpecList = productSpecList;
	}
	
	public Date getDateTime() {
		return dateTime;
	}

	public Contract getContract() {
		return contract;
	}

	public Set<Integer> getTariffIds() {
		return tariffIds;
	}

	public List<Product> getActiveProductList() {
		return activeProductList;
	}

	public boolean isAvailableOnly() {
		return availableOnly;
	}

	public List<ProductSpec> getProductSpecList() {
		return productSpecList;
	}
	
	/**
	 * The only setter, letting a handler swap in a different spec list.
	 */
	public void setProductSpecList(List<ProductSpec> productSpecList) {
		this.productSpecList = productSpecList;
	}

}
