/*
 * Declares a deprecated web-service contract with two calls, each taking an int id and returning a
 * PaymentTypeItem tree, one for payments and one for charges.
 */
package ru.seltevo.bgbilling.kernel.contract.balance.common;

import javax.jws.WebMethod;
import javax.jws.WebService;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.PaymentTypeItem;

@Deprecated
@WebService
public interface PaymentAndChargeService
{
	@WebMethod
	public PaymentTypeItem getPaymentTree(int id)
			throws BGException;

	@WebMethod
	public PaymentTypeItem getChargeTree(int id)
			throws BGException;
}
