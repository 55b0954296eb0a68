/*
 * Lists global script log entries between the start and end date parameters for the requested
 * page. Page index, page count and record count go on a table element, and each entry becomes a
 * row with its formatted time, title and data.
 */
package seltevo.billing.server.script.global.action;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.ActionBase;
import seltevo.billing.server.script.global.bean.GlobalScriptLog;
import seltevo.billing.server.script.global.bean.GlobalScriptLogManager;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.common.model.Page;

public class ActionGetGlobalScriptLogs extends ActionBase
{

    /**
     * Matches each line feed; MULTILINE only affects the ^ and $ anchors, so it changes nothing
     * for this pattern.
     */
    private Pattern line = Pattern.compile("\n", Pattern.MULTILINE);
    
    @Override
    public void doAction() throws SQLException, BGException
    {
        Date end = getDateParameter("end");
        Date start = getDateParameter("start");
        Page page = getPage();
        
        GlobalScriptLogManager man = new GlobalScriptLogManager();
        List<GlobalScriptLog> scriptLogList = man.getScriptLogList(start, end, page);
        
        Element table = createElement(rootNode, "table");
        
        // These values are read after getScriptLogList, which was given this same Page object.
        table.setAttribute("pageIndex", String.valueOf(page.getPageIndex()));
        table.setAttribute("pageCount", String.valueOf(page.getPageCount()));
        table.setAttribute("recordCount", String.valueOf(page.getRecordCount()));
        
        Element data = createElement(table, "data");
        for(GlobalScriptLog scriptLog : scriptLogList){
            Element row = createElement(data, "row");
            row.setAttribute("time", TimeUtils.format(scriptLog.getTime(), "dd.MM.yyyy HH:mm:ss"));
            row.setAttribute("title", scriptLog.getTitle());
            // Every line feed in the data becomes the six characters u000A, so the attribute stays
            // on one line; for example "a\nb" becomes "au000Ab".
            row.setAttribute("data", line.matcher(scriptLog.getData()).replaceAll("u000A"));
        }
    }

}
