/*
 * Sets a contract's password, either from the request or freshly generated when set_pswd is
 * non-blank. A password-log entry is written only when the update reports success.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.util.PswdGen;

import java.util.Date;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractPasswordLogItem;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractPasswordLogDao;
import ru.seltevo.common.Utils;

/**
 * Обновление пароля договора.
 */
public class ActionUpdateContractPassword
        extends ActionBase
{
    @Override
    public void doAction()
            throws BGException
    {
        String value = getParameter("value", "");

        // A generated password replaces any value sent in the request.
        if (Utils.notBlankString(getParameter("set_pswd")))
            value = PswdGen.generatePassword(setup);

        // This runs after generation but before anything is written, so a negative inherited
        // contract id stops the request with no side effects.
        if (cid < 0)
            throw new BGIllegalArgumentException();

        // The same value is passed as both arguments; the inherited updatePassword result decides
        // whether a log entry is added.
        if (updatePassword(value, value)) {
            ContractPasswordLogItem item = new ContractPasswordLogItem();
            item.setDatetime(new Date());
            item.setContractId(cid);
            item.setUserId(userID);
            new ContractPasswordLogDao(con).addContractPasswordLogItem(item);
        }
    }
}
