/*
 * Builds an XML table of a contract's logon history for one page and period. The logType parameter
 * picks the list: successful logons for "ok" or when absent, and failed attempts for any other
 * value. LogonManager fills the search result, and each entry becomes a row element under data,
 * with its time formatted down to seconds. The page state is then written onto the table.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.contract.logon.ContractLogonBase;
import seltevo.billing.server.contract.logon.ContractLogonError;
import seltevo.billing.server.contract.logon.ContractLogonOk;
import seltevo.billing.server.contract.logon.LogonManager;

import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.common.model.SearchResult;

public class ActionWebContractLogonLog extends ActionBase {
    @Override
    public void doAction() throws SQLException, BGException {

        String logType	= getParameter("logType",	"ok");

        Element table	= createElement( rootNode, "table" );
        Element data	= createElement( table, "data" );

        LogonManager logonManager = new LogonManager( con );

        // The page and period from the request bound the search; the manager fills the list in
        // this same object.
        SearchResult<ContractLogonBase> searchResult = new SearchResult<ContractLogonBase>();
        searchResult.setPage( getPage() );
        searchResult.setPeriod( getPeriod() );

        if ("ok".equals( logType )) {
            Element row = null;
            logonManager.searchLogonOk(cid, searchResult);
            // Each item is cast to the type that matches the branch, so each search must fill the
            // list with that type.
            for ( Object item : searchResult.getList() ) {
                ContractLogonOk contractLogonOk = (ContractLogonOk) item;
                row = createElement(data, "row");
                row.setAttribute("ip", contractLogonOk.getRemoteIP());
                row.setAttribute("date",  TimeUtils.format(contractLogonOk.getDateTime(), "dd.MM.yyyy HH:mm:ss"));
                row.setAttribute("sessionId", contractLogonOk.getSessionId());
                row.setAttribute("passwordType", contractLogonOk.getPasswordType());
            }

        } else {
            Element row = null;
            logonManager.searchLogonError(cid, searchResult);
            for ( Object item : searchResult.getList() ) {
                ContractLogonError contractLogonError = (ContractLogonError) item;
                // Combines the code and the request data into one attribute; for example, code 3
                // with data "abc" gives "[3] abc".
                StringBuilder builder = new StringBuilder();
                builder.append("[");
                builder.append(contractLogonError.getErrorCode());
                builder.append("] ");
                builder.append(contractLogonError.getRequestData());
                row = createElement(data, "row");
                row.setAttribute("ip", contractLogonError.getRemoteIP());
                row.setAttribute("date",  TimeUtils.format(contractLogonError.getDateTime(), "dd.MM.yyyy HH:mm:ss"));
                row.setAttribute("login", contractLogonError.getLogin());
                row.setAttribute("errorCode", builder.toString() );
            }

        }

        // Done after the search, so the table carries the page as it stands once the search has
        // run.
        setPageAttribute( table, searchResult.getPage() );

    }
}
