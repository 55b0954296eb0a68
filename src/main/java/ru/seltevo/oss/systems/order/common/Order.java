package ru.seltevo.oss.systems.order.common;

/**
 * Заявка на оказание услуги
 */
public class Order {

	/** id заказа */
	private long id;

	/** Тип заказа */
	private int type;

	/**
	 * Stored as a long, matching the type of the order id.
	 */
	private long productOfferingId;

}
