/*
 * Tree node of payment or charge types; all state lives in AbstractPaymentTypes, and the second
 * constructor just hands its type up.
 */
package ru.seltevo.bgbilling.kernel.contract.balance.common.bean;

/**
 * Узел дерева типов платежей/расходов (PaymentTypeDao.getTree, ChargeTypeDao.getTree).
 */
public class PaymentTypeItem
	extends AbstractPaymentTypes<PaymentTypeItem>
{
	private static final long serialVersionUID = 1L;

	public PaymentTypeItem()
	{
	}

	public PaymentTypeItem( BalanceBaseType type )
	{
		super( type );
	}
}
