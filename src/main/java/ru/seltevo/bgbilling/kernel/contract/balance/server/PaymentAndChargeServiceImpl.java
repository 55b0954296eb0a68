/*
 * A deprecated web service that returns the payment-type tree and the charge-type tree, each read
 * through its own DAO on the service's connection. The caller's editable value is passed through
 * unchanged.
 */
package ru.seltevo.bgbilling.kernel.contract.balance.server;

import javax.jws.WebService;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.contract.balance.common.PaymentAndChargeService;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.PaymentTypeItem;
import ru.seltevo.bgbilling.kernel.contract.balance.server.bean.ChargeTypeDao;
import ru.seltevo.bgbilling.kernel.contract.balance.server.bean.PaymentTypeDao;

/**
 * Сервис получения деревьев типов платежей и расходов.
 */
@Deprecated
@WebService(endpointInterface = "ru.seltevo.bgbilling.kernel.contract.balance.common.PaymentAndChargeService")
public class PaymentAndChargeServiceImpl extends AbstractService implements PaymentAndChargeService {

    @Override
    public PaymentTypeItem getPaymentTree(int editable) throws BGException {
        // The second tree flag is always false here.
        return new PaymentTypeDao(getConnection()).getTree(editable, false);
    }

    @Override
    public PaymentTypeItem getChargeTree(int editable) throws BGException {
        // Both trailing tree flags are always false here.
        return new ChargeTypeDao(getConnection()).getTree(editable, false, false);
    }
}
