/*
 * Lists the password change log of the current contract as a paged XML table, one row per entry
 * with its date and the title of the user who made the change. ContractPasswordLogDao fills a
 * SearchResult bound to the request page, sorted by the "sortOrder" parameter. User titles are
 * looked up in the shared UserMap.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.contract.action.base.ActionBase;

import java.util.Map;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractPasswordLogItem;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractPasswordLogDao;
import ru.seltevo.bgbilling.kernel.module.common.bean.User;
import ru.seltevo.bgbilling.server.util.UserMap;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;

public class ActionContractPassword extends ActionBase {

    @Override
    public void doAction() throws BGException {
        // A negative cid ends the action with no table; a cid of 0 still runs the search.
        if (cid < 0) {
            return;
        }

        Page page = getPage();

        Element table = createElement(rootNode, "table");
        Element data = createElement(table, "data");
        Element row;

        String user;
        String date;
        Map<Integer, User> users = UserMap.getMap();

        final SearchResult<ContractPasswordLogItem> searchResult = new SearchResult<ContractPasswordLogItem>();

        // The page is bound before the search so the DAO can limit the result to the requested
        // page.
        searchResult.setPage(page);

        // The allowed sort names, "dt" and "userName", are the same names as the row attributes
        // written below.
        new ContractPasswordLogDao(con).searchContractPasswordLogItemByContractId(searchResult, cid, getSortFields(getParameter("sortOrder", ""), new String[] { "dt", "userName" }));
        for (ContractPasswordLogItem item : searchResult.getList()) {
            row = createElement(data, "row");
            date = TimeUtils.formatFullDate(item.getDatetime());
            row.setAttribute("dt", date);
            // User ids not present in the map are shown as question marks.
            user = "?????";

            if (users.containsKey(item.getUserId())) {
                user = users.get(item.getUserId()).getTitle();
            }
            row.setAttribute("userName", user);
        }
        // Page attributes are written after the rows, once the search has run against the page.
        setPageAttribute(table, page);
    }
}
