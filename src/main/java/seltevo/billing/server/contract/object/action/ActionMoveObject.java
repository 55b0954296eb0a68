/*
 * Moves a contract object from the current contract (cid) to the contract given by cid_to and
 * records the move in a memo on each contract. The object is loaded first, so an unknown id fails
 * before any change is made. An ObjectMoveEvent is requested through the event processor before
 * ObjectManager.moveObject rewrites the object's contract. Both contract titles are read
 * afterwards to build one memo text, which is saved twice.
 */
package seltevo.billing.server.contract.object.action;

import seltevo.billing.server.contract.bean.ContractMemo;
import seltevo.billing.server.contract.bean.ContractMemoManager;
import seltevo.billing.server.contract.bean.ContractUtils;
import seltevo.billing.server.contract.object.action.base.ActionBase;
import seltevo.billing.server.contract.object.bean.ContractObject;
import seltevo.billing.server.contract.object.bean.ObjectManager;

import java.sql.SQLException;
import java.util.Date;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.events.system.ObjectMoveEvent;

public class ActionMoveObject extends ActionBase
{
    @Override
    public void doAction() throws SQLException, BGException
	{
        int objectId = getIntParameter("oid", -1);
        int cidTo = getIntParameter("cid_to", -1);
        // All three ids must be positive; a missing parameter defaults to -1 and falls through to
        // the else branch, which throws.
        if (cid > 0 && cidTo > 0 && objectId > 0) {
            ObjectManager objectManager = new ObjectManager(con);

            ContractUtils cu = new ContractUtils(con);
            ContractMemoManager memoManager = new ContractMemoManager(con);

            ContractObject object = objectManager.getObject(objectId);
            if (object == null) {
                throw new BGIllegalArgumentException();
            }

            // The event is requested before the move and carries both the source cid and the
            // target cidTo.
            EventProcessor.getInstance().request(new ObjectMoveEvent(userID, cid, objectId, cidTo));
            object.setContractId(cidTo);
            objectManager.moveObject(objectId, cidTo);
            String contractFrom = cu.getContractTitle(cid,true);
            String contractTo = cu.getContractTitle(cidTo,true);
            ContractMemo memo = new ContractMemo();
            memo.setSubject("Перенесен объект");
            memo.setComment("Объект "+object.getTitle()+" перенесен из договора "+contractFrom+" в договор "+contractTo);
            memo.setTime(new Date());
            memo.setContractId(cid);
            memoManager.updateMemo(memo);
            // The same subject, text and time are reused for the target contract: the id goes back
            // to 0 and the contract id switches to cidTo before the second save.
            memo.setId(0);
            memo.setContractId(cidTo);
            memoManager.updateMemo(memo);
        } else {
            throw new BGIllegalArgumentException();
        }
    }
}
