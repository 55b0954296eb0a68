/*
 * Lists the services of the current contract in the current module as an XML table. Each
 * ContractService from ContractServiceManager becomes a row carrying its record id, service title,
 * formatted period, comment and service id in the positional attributes f0 to f4.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.contract.bean.ContractService;
import seltevo.billing.server.contract.bean.ContractServiceManager;

import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;

/**
 * Услуги договора
 */
public class ActionContractServices extends ActionBase{

    @Override
    public void doAction() throws SQLException,BGException {
        // A negative cid returns without a table; a cid of 0 is still queried.
        if(cid<0) return;

        Element table = createElement(rootNode,"table");
        Element data = createElement(table,"data"),row;

        ContractServiceManager manager = new ContractServiceManager(con);
        for (ContractService service: manager.getContractServiceList(cid, mid)) {
            row = createElement(data,"row");
            // f0 holds the id of the contract's service record, while f4 holds the service's own
            // id; these are different numbers.
            row.setAttribute("f0", String.valueOf(service.getId()));
            row.setAttribute("f1", service.getServiceTitle());
            row.setAttribute("f2", TimeUtils.formatPeriod(service.getDateFrom(),service.getDateTo()));
            row.setAttribute("f3", service.getComment());
            row.setAttribute("f4", String.valueOf(service.getServiceId()));
        }
    }
}
