/*
 * Returns the free amount of the current contract in a free element. Contracts in credit balance
 * mode get their saldo and all others their balance, both taken at the current moment. A cid of 0
 * or less is rejected, and an unknown contract gives a message naming its code.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.contract.bean.BalanceUtils;
import seltevo.billing.server.contract.bean.Contract;
import seltevo.billing.server.contract.bean.ContractManager;

import java.sql.SQLException;
import java.util.Date;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.common.Utils;

public class ActionGetContractFreeSumma extends ActionBase {

	@Override
	public void doAction() throws SQLException, BGException {

		if( cid <= 0 ) {
			throw new BGIllegalArgumentException();
		}

		ContractManager contractManager = new ContractManager(con);
		Contract contract = contractManager.getContractById(cid);

		if( contract == null ) {
			throw new BGMessageException("Договор с кодом " + cid + " не найден!");
		}

		BalanceUtils bu = new BalanceUtils(con);

		Element row = createElement(rootNode, "free");

		// Unlike the debt listing, here no setup flag switches credit-mode contracts over to the
		// balance.
		if( contract.getBalanceMode() == Contract.CREDIT_BALANCE_MODE ) {
			row.setAttribute("amount", Utils.formatBigDecimalSumm(bu.getSaldo(new Date(), contract.getId())));
		} else {
			row.setAttribute("amount", Utils.formatBigDecimalSumm(bu.getBalance(new Date(), contract.getId())));
		}

		bu.close();
	}

}
