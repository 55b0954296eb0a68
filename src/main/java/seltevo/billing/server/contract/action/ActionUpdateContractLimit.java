/*
 * Sets a contract's balance limit to a given value. It first deletes every pending limit-change
 * task for the contract, logging each deletion, then stores the new limit and queues two events
 * for after commit.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.contract.bean.LimitChangeTask;
import seltevo.billing.server.contract.bean.LimitManager;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.kernel.event.events.LimitChangedEvent;
import ru.seltevo.bgbilling.kernel.event.events.system.SystemLimitChangedEvent;

public class ActionUpdateContractLimit extends ActionBase {
    @Override
    public void doAction() throws SQLException, BGException {
        // A missing value becomes zero, so the limit is then set to zero rather than left
        // unchanged.
        BigDecimal value = getBigDecimalParameter("value", BigDecimal.ZERO);
        String comment = getParameter("comment", "");

        // cid here is the inherited field, not a request parameter.
        if (cid < 0)
            throw new BGIllegalArgumentException();

        LimitManager manager = new LimitManager(con);

        // удаляем задачи изменения лимита в любом случае, с записью в лог
        List<LimitChangeTask> taskList = manager.getContractMoveTasks(cid);
        for (LimitChangeTask task : taskList) {
            manager.deleteMoveTaskAndLog(task.getId(), task.getContractId(), task.getUserId());
        }

        // меняем лимит
        manager.updateContractLimit(userID, value, cid, comment, "");

        // информируем о свершившемся факте
        context.publishAfterCommit(new SystemLimitChangedEvent(cid, value));
        // Both a system event and a regular limit event carry the same cid and value.
        context.publishAfterCommit(new LimitChangedEvent(cid, value));
    }
}
