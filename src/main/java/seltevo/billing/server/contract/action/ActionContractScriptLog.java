/*
 * Shows the script log entries of the current contract for a date range as a paged XML table.
 * ContractScriptLogManager is built from setup rather than from the connection and returns one
 * page of entries. The table takes its page count, record count and page index from the page after
 * that call, and each entry becomes a row with its contract id, time, title and data text.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.contract.bean.ContractScriptLogManager;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.script.common.bean.ContractScriptLog;
import ru.seltevo.common.model.Page;

@Deprecated
public class ActionContractScriptLog extends ActionBase {
    /**
     * Compiled once per action instance; it matches every line feed in the log data.
     */
    private Pattern line = Pattern.compile("\n", Pattern.MULTILINE); 

    @Override
    public void doAction() throws SQLException, BGException {
        Date end = getDateParameter("end");
        Date start = getDateParameter("start");
        Page page = getPage();

        ContractScriptLogManager man = new ContractScriptLogManager(setup);
        List<ContractScriptLog> scriptLogList = man.getScriptLogList(cid, start, end, page);

        Element table = createElement(rootNode, "table");
        // These values are read after getScriptLogList has received the page, so they reflect
        // anything it set there.
        table.setAttribute("pageCount", String.valueOf(page.getPageCount()));
        table.setAttribute("recordCount", String.valueOf(page.getRecordCount()));
        table.setAttribute("pageIndex", String.valueOf(page.getPageIndex()));

        Element data = createElement(table, "data");

        for (ContractScriptLog scriptLog : scriptLogList) {
                Element row = createElement(data, "row");
                row.setAttribute("cid", String.valueOf(scriptLog.getCid()));
                row.setAttribute("time", TimeUtils.format(scriptLog.getDate(), "dd.MM.yyyy HH:mm:ss"));
                row.setAttribute("title", scriptLog.getTitle());
                // Every line feed becomes the literal text "u000A", which keeps the attribute on
                // one line; for example, "a\nb" becomes "au000Ab".
                row.setAttribute("data", line.matcher(scriptLog.getData()).replaceAll("u000A"));
        }
    }
}
