/*
 * Lists debts for a contract and for its sub-contracts that keep their own balance, one row each
 * with id, title, comment and amount. The parent row is included unless withsuper is false. A cid
 * of 0 or less is rejected, and an unknown contract gives a message naming its code.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.common.KernelConst;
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

@Deprecated
public class ActionGetContractDebtSums extends ActionBase {

	@Override
	public void doAction() throws SQLException, BGException {
		boolean withSuper = getBooleanParameter("withsuper", true);

		if( cid <= 0 )
			throw new BGIllegalArgumentException();

		ContractManager contractManager = new ContractManager(con);

		Contract contract = contractManager.getContractById(cid);
		if( contract == null ) {
			throw new BGMessageException("Договор с кодом " + cid + " не найден!");
		}
		BalanceUtils bu = new BalanceUtils(con);

		Element table = createElement(rootNode, "table");
		Element data = createElement(table, "data");

		if( withSuper ) {
			addContract(bu, contract, data);
		}
		// список дочерних договоров
		for( Contract subContract : contractManager.getSubContracts(cid, KernelConst.SUB_MODE_INDEPEND_BALANCE) ) {
			addContract(bu, subContract, data);
		}

		// One BalanceUtils serves every row and is closed only after the last one.
		bu.close();
	}

	/**
	 * Adds one row for a contract. The amount depends on the contract's balance mode and on a
	 * setup flag that is read again for each row.
	 */
	private void addContract(BalanceUtils bu, Contract contract, Element data) {
		Element row = createElement(data, "row");
		row.setAttribute("cid", String.valueOf(contract.getId()));
		row.setAttribute("title", contract.getTitle());
		row.setAttribute("comment", contract.getComment());
		boolean balanceForCredit = setup.getBoolean("payment.show.balance.for.credit.contract", false);
		// в режиме баланса 0 показываем сальдо, если не включен payment.show.balance.for.credit.contract, иначе - баланс
		if( contract.getBalanceMode() == Contract.CREDIT_BALANCE_MODE && !balanceForCredit ) {
			row.setAttribute("debt", Utils.formatBigDecimalSumm(bu.getSaldo(new Date(), contract.getId())));
		} else {
			// Each amount is taken at the moment its row is built and formatted by
			// Utils.formatBigDecimalSumm.
			row.setAttribute("debt", Utils.formatBigDecimalSumm(bu.getBalance(new Date(), contract.getId())));
		}
	}
}
