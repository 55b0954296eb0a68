/*
 * Returns one contract script record, chosen by the id request parameter, as a contract_script
 * element with the script id, start and end dates and comment.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.contract.bean.ContractScript;
import seltevo.billing.server.contract.bean.ContractScriptManager;

import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;

/**
 * Получение данных скрипта.
 * <code>
 * <contract_script script="" date1="dd.MM.yyyy" date2="dd.MM.yyyy" comment=""/>
 * </code>
 */
public class ActionGetContractScript extends ActionBase {
	
	@Override
	public void doAction() throws SQLException, BGException {
		int id = getIntParameter("id", -1);
		
		// A missing or non-positive id, or an id with no record, yields an empty response without
		// error.
		if (id > 0) {
			ContractScript cs = new ContractScriptManager(con).getContractScriptById(id);
			if (cs != null) {
				Element csEl = createElement(rootNode, "contract_script");
				
				csEl.setAttribute("script", String.valueOf(cs.getScriptId()));
				// Both dates use day.month.year format with a four-digit year.
				csEl.setAttribute("date1", TimeUtils.format(cs.getDate1(), "dd.MM.yyyy"));
				csEl.setAttribute("date2", TimeUtils.format(cs.getDate2(), "dd.MM.yyyy"));
				csEl.setAttribute("comment", cs.getComment());
			}
		}
	}
}
