/*
 * Builds a paged table of query-log entries filtered by period, user, contract list, action list
 * and an optional parameter and value match. Each entry becomes one row with time, user, IP
 * address, contract, module, action and query string. BGSQueryLogDao does the filtering using the
 * context's connection set, so this action only gathers parameters and renders rows.
 */
package seltevo.billing.server.admin.bgsecure.action;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.ActionConType;
import seltevo.billing.server.admin.bgsecure.action.base.ActionBase;

import java.sql.SQLException;
import java.util.List;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.bgsecure.server.bean.BGSQueryLogDao;
import ru.seltevo.bgbilling.kernel.bgsecure.server.bean.BGSQueryLogEntry;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.Period;

@ActionConType( 2 ) 
public class ActionQueryLogTable extends ActionBase {

	@Override
    public void doAction() throws SQLException, BGException {
        Page page = getPage();
        Period period = getPeriod();
        // userId defaults to -1. actions and contracts are passed to the DAO as raw strings and
        // may be null.
        int userId = getIntParameter("userId", -1);
        String actionList = getParameter("actions");
        String cidList = getParameter("contracts");
        String parameter = getParameter("parameter", "");
        String pvalue = getParameter("pvalue", "");
        // isregexp is forwarded with pvalue, and the DAO decides how the value is matched.
        boolean isregexp = getBooleanParameter("isregexp", false);

        Element table = createElement(rootNode, "table");
        Element data  = createElement(table, "data");

        List<BGSQueryLogEntry> result = BGSQueryLogDao.getLogTable( context.getConnectionSet(),
        		period, userId, cidList, actionList, parameter, pvalue, isregexp, page);

        for (BGSQueryLogEntry entry : result) {
            Element row = createElement(data, "row");

            // Day.month.year, followed by 24-hour time to the second.
            row.setAttribute("dtime", TimeUtils.format(entry.getDate(), "dd.MM.yyyy HH:mm:ss"));
            row.setAttribute("user", entry.getUserName());
            row.setAttribute("ipaddr", entry.getRemoteAddr());
            row.setAttribute("contract", entry.getContractTitle());
            row.setAttribute("module", entry.getModuleName());
            row.setAttribute("action", entry.getActionTitle());
            row.setAttribute("query", entry.getQueryString());
        }

        // The same page object that was given to the DAO is written onto the table after the rows.
        setPageAttribute(table, page);
        // Runs last, once all rows and the page attribute are attached to rootNode.
        ServerUtils.prepareElementToSerialize(rootNode);
    }

}
