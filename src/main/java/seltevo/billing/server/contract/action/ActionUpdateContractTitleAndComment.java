/*
 * Changes a contract's title, comment and title pattern. The contract is loaded, only the
 * parameters present in the request are applied to it, and it is saved back; a non-blank title
 * must first pass the duplication check.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.contract.bean.Contract;
import seltevo.billing.server.contract.bean.ContractManager;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.common.Utils;

/**
 * Изменение основных параметров договора (номера и коментария).
 */
public class ActionUpdateContractTitleAndComment
    extends ActionBase
{
    @Override
    public void doAction()
        throws SQLException, BGException
    {
        final int    cid   = getIntParameter("cid", -1);
        final String title = getParameter("title");
        final String comment  = getParameter("comment");
        final String patid  = getParameter("patid");

        // cid must be positive; zero or an absent cid raises the argument exception.
        if (cid > 0) {
            ContractManager contractManager = new ContractManager(con);
            // A blank title skips the duplicate check; when the manager returns false for a
            // non-blank title, the action aborts with a message before any change.
            if(Utils.notBlankString(title) && !contractManager.checkContractTitleOnDublication(cid, title)) {
                throw new BGMessageException("Договор уже существует!!!");
            }
            Contract контракт = contractManager.getContractById(cid);
            // Null means leave the field unchanged, while an empty string is still applied.
            if (title != null)
                контракт.setTitle(title);
            if (comment != null)
                контракт.setComment(comment);
            if (patid != null)
                контракт.setTitlePatternId(Utils.parseInt(patid, 0));

            contractManager.updateContract(контракт);
        } else{
            throw new BGIllegalArgumentException();
        }
    }
}
