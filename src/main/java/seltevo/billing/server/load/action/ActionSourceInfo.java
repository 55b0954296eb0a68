/*
 * Lists the sources returned for module mid as table rows, with f0 to f3 holding the id, title,
 * formatted validity period and comment.
 */
package seltevo.billing.server.load.action;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.load.action.base.ActionBase;
import seltevo.billing.server.load.bean.Source;
import seltevo.billing.server.load.bean.SourceManager;

import java.sql.SQLException;

import org.w3c.dom.Element;

public class ActionSourceInfo extends ActionBase {
    @Override
    public void doAction() throws SQLException {
        int mid = getIntParameter("mid", -1);
        // Without mid the reply stays empty; a mid with no sources still gets an empty data
        // element.
        if (mid == -1) {
            return;
        }
        Element table = createElement(rootNode, "table");
        Element data = createElement(table, "data");
        for (Source source : new SourceManager(con).getSourceList(mid)) {
            Element row = createElement(data, "row");
            row.setAttribute("f0", String.valueOf(source.getId()));
            row.setAttribute("f1", source.getTitle());
            row.setAttribute("f2", TimeUtils.formatPeriod(source.getDate1(), source.getDate2()));
            row.setAttribute("f3", source.getComment());
        }
    }
}
