/*
 * Restores an archived contract as a clone through restoreContractClone, using the file and folder
 * named in the request. Without both parameters nothing happens. A non-null error text returned by
 * the remover becomes a BGException.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.contract.ContractRemover;
import seltevo.billing.server.contract.action.base.ActionBase;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;

public class ActionArchiveRestoreClone extends ActionBase {

    public void doAction() throws SQLException, BGException
    {
        String file=getParameter("file");
        String folder=getParameter("folder");
        if (file!=null && folder!=null) {
            // Загрузка договора из архива
            ContractRemover cr = new ContractRemover( setup, con , folder);
            String err=cr.restoreContractClone(file);
            // A null return means the clone was restored, and the action then finishes without
            // output.
            if (err != null) throw new BGException(err);
        }
    }

}
