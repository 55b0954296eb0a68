package seltevo.billing.server.contract.action;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.contract.bean.ContractTariffGroup;
import seltevo.billing.server.contract.bean.ContractTariffGroupManager;

import java.sql.SQLException;
import java.util.Calendar;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.server.util.ClosedDateChecker;
import ru.seltevo.common.Utils;

/**
 * Creates or edits a tariff-group binding on the inherited contract. It validates the id, group
 * and start date, then enforces the closed-period rule when checking is active by comparing old
 * and new dates. Finally it saves the binding through the tariff-group manager.
 */
public class ActionUpdateContractTariffGroup
    extends ActionBase
{
    @Override
    public void doAction()
        throws SQLException, BGException
    {
        final String     id          = getParameter("id");
        final int        tariffGroup = getIntParameter("tariff_group", -1);
        // Calendar copies go into the bean, while checkPeriod reads the same dates again as Date.
        final Calendar date1     = TimeUtils.convertDateToCalendar(getDateParameter("date1"));
        final Calendar date2     = TimeUtils.convertDateToCalendar(getDateParameter("date2"));
        final String     comment     = getParameter("comment", "");

        checkPeriod(getDateParameter("date1"), getDateParameter("date2"));
        // A missing id, a negative group or no start date rejects the request; date2 may be null.
        if (id == null || tariffGroup < 0 || date1 == null) {
            throw new BGIllegalArgumentException();
        }
        ContractTariffGroupManager manager = new ContractTariffGroupManager(con);
        Calendar closedDate = null;
        // This is non-null only when closed-period checking applies to this action for the current
        // module and user.
        if ((closedDate = ClosedDateChecker.getClosePeriodDateIfChecking("ActionUpdateContractTariffGroup", mid, userID)) != null) {
            Calendar olddate1 = null;
            Calendar olddate2 = null;

            // Only the literal "new" skips loading the old record; any other id is parsed and
            // looked up, so its old dates take part in the check.
            if (!"new".equals( id )){
                ContractTariffGroup old = manager.getContractTariffGroupById( Utils.parseInt( id ) );
                olddate1 = old.getDate1();
                olddate2 = old.getDate2();
            }
            ClosedDateChecker.checkDatesForUpdate(closedDate,olddate1, olddate2, date1, date2);
        }

        ContractTariffGroup contractGroup = new ContractTariffGroup();

        contractGroup.setContractId(cid);
        contractGroup.setDate1(date1);
        contractGroup.setDate2(date2);
        contractGroup.setTariffGroupId(tariffGroup);
        contractGroup.setComment(comment);

        // The string id goes to the manager unchanged, including the value "new".
        manager.updateContractTariffGroup(id, contractGroup);
    }
}
