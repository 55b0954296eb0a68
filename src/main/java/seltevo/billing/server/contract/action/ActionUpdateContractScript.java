/*
 * Updates a script binding on the inherited contract. It reads the script id, the period and a
 * comment, validates the period and the required fields, and passes the binding with the record id
 * to the script manager.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.contract.bean.ContractScript;
import seltevo.billing.server.contract.bean.ContractScriptManager;

import java.sql.SQLException;
import java.util.Calendar;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

/**
 * Обновление привязки скрипта к договору.
 */
public class ActionUpdateContractScript
    extends ActionBase
{
    @Override
    public void doAction()
        throws SQLException, BGException
    {
        final String  id      = getParameter("id");
        final int     script  = getIntParameter("script", -1);
        // The Calendar copies go into the bean, while checkPeriod below reads the dates again as
        // plain Date values.
        final Calendar date1 = TimeUtils.convertDateToCalendar(getDateParameter("date1"));
        final Calendar date2 = TimeUtils.convertDateToCalendar(getDateParameter("date2"));
        final String  comment = getParameter("comment", "");

        // The period check runs before the required-field check, so a bad period is reported even
        // when id or script is missing.
        checkPeriod(getDateParameter("date1"), getDateParameter("date2"));

        // date2 is not required and may stay null.
        if( id == null || script < 0 || date1  == null ) {
            throw new BGIllegalArgumentException();
        }

        ContractScript contractScript = new ContractScript();
        contractScript.setContractId(cid);
        contractScript.setScriptId(script);
        contractScript.setDate1(date1);
        contractScript.setDate2(date2);
        contractScript.setComment(comment);

        ContractScriptManager manager = new ContractScriptManager(con);
        // The record id reaches the manager as the unchanged request string.
        manager.updateContractScript(id, contractScript);
    }
}
