/*
 * Fills a source element of the XML reply with the stored fields of the requested source, writing
 * both dates as formatted text and passing config and comment to stringToLines under their own
 * child elements.
 */
package seltevo.billing.server.load.action;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.load.action.base.ActionBase;
import seltevo.billing.server.load.bean.Source;
import seltevo.billing.server.load.bean.SourceManager;

import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;

public class ActionGetSource extends ActionBase {
	
	@Override
	public void doAction() throws SQLException, BGException {
        int id = getIntParameter("id", -1);
        // A negative or absent id adds nothing to the reply.
        if (id < 0) {
            return;
        }
        Element sourceEl = createElement(rootNode, "source");
        Source source = new SourceManager(con).getSource(id);
        // An unknown id still leaves an empty source element in the reply.
        if (source != null) {
            sourceEl.setAttribute("title", source.getTitle());
            sourceEl.setAttribute("type", String.valueOf(source.getType()));
            sourceEl.setAttribute("host_or_dir", source.getHostOrDir());
            sourceEl.setAttribute("user", source.getUser());
            sourceEl.setAttribute("pswd", source.getPswd());
            sourceEl.setAttribute("date1", TimeUtils.formatDate(source.getDate1()));
            sourceEl.setAttribute("date2", TimeUtils.formatDate(source.getDate2()));
            stringToLines(createElement(sourceEl, "config"), source.getConfig());
            stringToLines(createElement(sourceEl, "comment"), source.getComment());
        }
    }
}
