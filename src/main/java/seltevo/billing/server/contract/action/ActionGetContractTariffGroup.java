/*
 * Returns one contract tariff group record, chosen by the id request parameter, as a
 * contract_tariff_group element with its dates, tariff group id and comment.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.contract.bean.ContractTariffGroup;
import seltevo.billing.server.contract.bean.ContractTariffGroupManager;

import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;

/**
 * Получение данных тарифной группы.
 * <code>
 * <contract_tariff_group date1="dd.MM.yyyy" date2="dd.MM.yyyy" tariff_group="" comment=""/>
 * </code>
 */
public class ActionGetContractTariffGroup extends ActionBase {
	
	@Override
	public void doAction() throws SQLException, BGException {
		int id = getIntParameter("id", -1);
		
		// A non-positive id or a missing record leaves the response empty rather than failing.
		if (id > 0) {
	        ContractTariffGroup ctg = new ContractTariffGroupManager(con).getContractTariffGroupById(id);
			if (ctg != null) {
				Element ctgEl = createElement(rootNode, "contract_tariff_group");
				
				ctgEl.setAttribute("date1", TimeUtils.format(ctg.getDate1(), "dd.MM.yyyy"));
				ctgEl.setAttribute("date2", TimeUtils.format(ctg.getDate2(), "dd.MM.yyyy"));
				// Only the numeric tariff group id is sent; no title lookup happens here.
				ctgEl.setAttribute("tariff_group", String.valueOf(ctg.getTariffGroupId()));
				ctgEl.setAttribute("comment", ctg.getComment());
			}
		}
	}
}
