/*
 * Deletes one independent contract through ContractRemover. The contract id comes from the cid
 * request parameter, held in a local variable that shadows the inherited cid.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.contract.ContractRemover;
import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.contract.bean.Contract;
import seltevo.billing.server.contract.bean.ContractManager;

import java.sql.SQLException;
import java.util.Vector;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;

public class ActionDeleteContract
	extends ActionBase
{
	public ActionDeleteContract()
	{
	}

	@Override
	public void doAction()
		throws SQLException, BGException
	{
		// The contract is loaded first, so a contract whose super id is not IS_INDEPENDENT is
		// refused with a message. An id with no contract passes this check.
		int cid = getIntParameter("cid", -1);
		Contract contract = new ContractManager(con).getContractById(cid);
		if (contract != null && contract.getSuperId() != Contract.IS_INDEPENDENT) {
			throw new BGMessageException("Возможно удаление только независимого договора!");
		}
		// save is true when the save parameter is absent or 0, and the value is handed to
		// removeContracts. folder defaults to the root path.
		boolean save = getIntParameter("save", 0) == 0;
		String folder = getParameter("folder", "/");

		if (cid < 0) {
			throw new BGIllegalArgumentException();
		}

		// removeContracts takes a list of ids, so the single id is wrapped in one. A non-empty
		// string it returns is rethrown as a BGException.
		Vector<Integer> CID = new Vector<Integer>();
		CID.addElement(new Integer(cid));

		ContractRemover cr = new ContractRemover(setup, con, folder);
		String error = cr.removeContracts(CID, save);

		if (error != null && error.length() > 0) {
			throw new BGException(error);
		}
	}
}
