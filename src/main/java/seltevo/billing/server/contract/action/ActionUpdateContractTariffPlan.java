/*
 * Adds or edits a tariff plan on a contract, where an id of 0 means a new record. When
 * closed-period checking is active, the old and new dates are checked first, and changing the plan
 * on an existing record triggers one more check. The record is then saved, and two events are
 * queued for after commit: one signals the tariff change, and one carries the record and whether
 * it was added.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.contract.bean.ContractTariff;
import seltevo.billing.server.contract.bean.ContractTariffManager;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.GregorianCalendar;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.kernel.event.events.ContractTariffUpdateEvent;
import ru.seltevo.bgbilling.kernel.tariff.server.event.ContractTariffChangedEvent;
import ru.seltevo.bgbilling.server.util.ClosedDateChecker;

public class ActionUpdateContractTariffPlan
    extends ActionBase
{
    @Override
    public void doAction() throws SQLException, BGException {
        // An absent id defaults to 0, which is treated as an add.
        int id      =  getIntParameter("id", 0);
        int cid     =  getIntParameter("cid", -1);
        int tpid    =  getIntParameter("tpid", -1);
        int pos     =  getIntParameter("pos", 0);
        int entityMid = getIntParameter("entityMid", 0);
        int entityId = getIntParameter("entityId", 0);
        Calendar date1 = TimeUtils.convertDateToCalendar(getDateParameter("date1"));
        Calendar date2 = TimeUtils.convertDateToCalendar(getDateParameter("date2"));
        String comment = getParameter("comment");

        // A negative id, or a cid or tpid left at its default of -1, falls through to the argument
        // exception below.
        if (id >= 0 && cid != -1 && tpid != -1) {
            checkPeriod(getDateParameter("date1"), getDateParameter("date2"));
            // This is captured before saving and later sent in the update event as the add flag.
            boolean isAdd = id == 0;

            ContractTariffManager contractTariffManager = new ContractTariffManager(con);

            ContractTariff contractTariff = new ContractTariff();
            contractTariff.setId(id);
            contractTariff.setContractId(cid);
            contractTariff.setTariffPlanId(tpid);
            contractTariff.setPos(pos);
            contractTariff.setDate1(date1);
            contractTariff.setDate2(date2);
            contractTariff.setComment(comment);
            contractTariff.setEntityMid(entityMid);
            contractTariff.setEntityId(entityId);

            Calendar closedDate = null;
            if ((closedDate = ClosedDateChecker.getClosePeriodDateIfChecking("ActionUpdateContractTariffPlan", mid, userID)) != null) {
                // For a new record id is 0; if nothing is found, old is null and only the new
                // dates are checked.
                ContractTariff old = contractTariffManager.getContractTariffById(id);

                Calendar olddate1 = null;
                Calendar olddate2 = null;
                if (old != null) {
                    olddate1 = old.getDate1();
                    olddate2 = old.getDate2();
                }

                ClosedDateChecker.checkDatesForUpdate(closedDate, olddate1, olddate2, date1, date2);

                // When an existing record gets a different plan, a second check runs with the old
                // start date and the current moment.
                if (old != null && contractTariff.getTariffPlanId() != old.getTariffPlanId()) {
                    ClosedDateChecker.checkDatesForUpdate(closedDate, olddate1, new GregorianCalendar());
                }
            }
            // The record is saved first; both events are only queued here and are published after
            // commit.
            contractTariffManager.updateContractTariff(contractTariff);
            context.publishAfterCommit(new ContractTariffChangedEvent(cid));
            context.publishAfterCommit(new ContractTariffUpdateEvent(userID, cid, contractTariff, isAdd));
        }
        else {
            throw new BGIllegalArgumentException();
        }
    }
}
