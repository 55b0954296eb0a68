/*
 * Deletes one contract object and its parameter values, then announces the deletion twice. An
 * ObjectMoveEvent with target contract 0 is requested at once. A ContractDeleteObjectEvent
 * carrying the loaded object is queued to be published after commit.
 */
package seltevo.billing.server.contract.object.action;

import seltevo.billing.server.contract.object.action.base.ActionBase;
import seltevo.billing.server.contract.object.bean.ContractObject;
import seltevo.billing.server.contract.object.bean.ObjectManager;
import seltevo.billing.server.contract.object.bean.ParamValueManager;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.events.ContractDeleteObjectEvent;
import ru.seltevo.bgbilling.kernel.event.events.system.ObjectMoveEvent;

public class ActionObjectDelete extends ActionBase {
    @Override
    public void doAction() throws SQLException, BGException {
        int id = getIntParameter("id", -1);

        if (id <= 0) {
            throw new BGIllegalArgumentException();
        }

        ObjectManager manag = new ObjectManager(con);
        ContractObject object = manag.getObject(id);

        // An id with no stored object is ignored without error, unlike a non-positive id, which
        // throws above.
        if (object != null)
        {
            new ObjectManager(con).deleteObject(id);
            new ParamValueManager(con).deleteActivityParamValues(id);

            // The move event uses target contract 0, with the current cid as the source.
            EventProcessor.getInstance().request(new ObjectMoveEvent(userID, cid, id, 0));
            // The object was loaded before deletion, so the event still carries its data after the
            // row is gone.
            context.publishAfterCommit(new ContractDeleteObjectEvent(userID, object));
        }
    }
}
