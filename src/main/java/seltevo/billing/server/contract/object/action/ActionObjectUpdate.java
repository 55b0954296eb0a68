/*
 * Creates a contract object when id is 0, or updates an existing one otherwise, from the type,
 * title and two dates in the request. An existing object is loaded and must keep its type. The
 * closed-period check compares the object's current dates with the new ones before they are
 * applied. The title then goes through ObjectManager.generateTitle and the object is saved. Its id
 * and final title are returned on the root, and an add or update event is queued for after commit.
 */
package seltevo.billing.server.contract.object.action;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.contract.object.action.base.ActionBase;
import seltevo.billing.server.contract.object.bean.ContractObject;
import seltevo.billing.server.contract.object.bean.ObjectManager;

import java.sql.SQLException;
import java.util.Calendar;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.event.events.ContractAddObjectEvent;
import ru.seltevo.bgbilling.kernel.event.events.ContractUpdateObjectEvent;
import ru.seltevo.bgbilling.server.util.ClosedDateChecker;

public class ActionObjectUpdate  extends ActionBase {
    @Override
    public void doAction() throws SQLException, BGException {
        int id = getIntParameter("id", -1);
        int typeId = getIntParameter("type", -1);
        String title = getParameter("title", "");
        Calendar date1 = TimeUtils.convertDateToCalendar(getDateParameter("date1"));
        Calendar date2 = TimeUtils.convertDateToCalendar(getDateParameter("date2"));

        // && binds tighter than ||, so id=0, type=3, cid=0 is rejected, while id=5, type=3, cid=0
        // passes because cid only matters for new objects.
        if (id < 0 || typeId <= 0 || id == 0 && cid <= 0) {
            throw new BGIllegalArgumentException();
        }

        ObjectManager objectManager = new ObjectManager(con);

        ContractObject object = new ContractObject();
        object.setId(id);

        boolean isNewObject  = false;

        if (id == 0) {
            object.setContractId(cid);
            object.setTypeId(typeId);
            isNewObject = true;
        } else {
            object = objectManager.getObject(id);
            // The type of an existing object cannot be changed here; a differing type aborts
            // before anything is written.
            if (object.getTypeId() != typeId) {
                throw new BGMessageException("Передан неверный тип объекта!");
            }
        }

        Calendar closedDate = null;
        // A closed date is returned only when checking applies to this action, module and user.
        // For a new object, the old dates compared are those of the blank bean.
        if ((closedDate=ClosedDateChecker.getClosePeriodDateIfChecking(
                "ActionObjectUpdate", mid, userID)) != null)
        {
            ClosedDateChecker.checkDatesForUpdate(closedDate
                    ,object.getDate1(),object.getDate2(),date1,date2);
        }

        // The new dates are set only after the check, which needs the object's previous dates.
        object.setDate1(date1);
        object.setDate2(date2);
        object.setTitle(title);
        // The request title is set first because generateTitle reads the bean; its result replaces
        // it, so the stored title can differ from the one sent.
        object.setTitle(objectManager.generateTitle(object));

        objectManager.updateObject(object);

        // The id is read after updateObject, so it is whatever id the save left on the bean.
        rootNode.setAttribute("id", String.valueOf(object.getId()));
        rootNode.setAttribute("title", object.getTitle());

        if (isNewObject) {
            context.publishAfterCommit(new ContractAddObjectEvent(userID, object));
        } else {
            context.publishAfterCommit(new ContractUpdateObjectEvent(userID, object));
        }
    }


}
