/*
 * Builds an XML page of contract web logon records, either successful or failed. The request's
 * page and period are set on a SearchResult, LogonManager fills its list, and each entry becomes a
 * row element under table/data. The page attribute is then set on table from the same
 * SearchResult, so it reflects what the search stored there.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.admin.action.base.ActionBase;
import seltevo.billing.server.contract.logon.ContractLogonBase;
import seltevo.billing.server.contract.logon.ContractLogonError;
import seltevo.billing.server.contract.logon.ContractLogonOk;
import seltevo.billing.server.contract.logon.LogonManager;

import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.common.model.SearchResult;

/**
 * получение журнала веб-авторизаций договоров (успешных или ошибочных)
 */
public class ActionWebLogonLog
    extends ActionBase
{
    public void doAction()
        throws SQLException, BGException
    {
        // logType defaults to "ok", and any other value selects the failed-logon log. contracts is
        // passed unchanged to LogonManager and may be null.
        String logType = getParameter( "logType", "ok" );
        String contracts = getParameter( "contracts", null );

        Element table = createElement( rootNode, "table" );
        Element data = createElement( table, "data" );

        LogonManager logonManager = new LogonManager( con );
        // The same SearchResult carries the request's page and period and then receives the
        // results, so both must be set before the search call.
        SearchResult<ContractLogonBase> searchResult = new SearchResult<ContractLogonBase>();
        searchResult.setPage( getPage() );
        searchResult.setPeriod( getPeriod() );

        if ( "ok".equals( logType ) ) {
                Element row = null;

                logonManager.searchLogonOk( contracts, searchResult );

                // The list is read as Object and each item is cast to ContractLogonOk. Any other
                // type in the list ends the action with a ClassCastException.
                for ( Object item : searchResult.getList() ) {
                        ContractLogonOk contractLogonOk = (ContractLogonOk)item;

                        row = createElement( data, "row" );

                        row.setAttribute( "ip", contractLogonOk.getRemoteIP() );
                        // Dates are written as two-digit day, month, four-digit year and 24-hour
                        // time down to seconds.
                        row.setAttribute( "date", TimeUtils.format( contractLogonOk.getDateTime(),
                                "dd.MM.yyyy HH:mm:ss" ) );
                        row.setAttribute( "sessionId", contractLogonOk.getSessionId() );
                        row.setAttribute( "contract", contractLogonOk.getContractTitle() );
                        row.setAttribute( "passwordType", contractLogonOk.getPasswordType() );
                }
        } else {
                Element row = null;

                logonManager.searchLogonError( contracts, searchResult );

                for ( Object item : searchResult.getList() ) {
                        ContractLogonError contractLogonError = (ContractLogonError)item;

                        // The error text is the code in brackets followed by the request data. For
                        // example, code 3 with data "login=x" gives "[3] login=x".
                        StringBuilder builder = new StringBuilder();
                        builder.append( "[" );

                        builder.append( contractLogonError.getErrorCode() );

                        builder.append( "] " );

                        builder.append( contractLogonError.getRequestData() );

                        row = createElement( data, "row" );

                        row.setAttribute( "ip", contractLogonError.getRemoteIP() );
                        row.setAttribute( "date", TimeUtils.format( contractLogonError.getDateTime(),
                                "dd.MM.yyyy HH:mm:ss" ) );
                        // Failed rows carry login and errorCode where successful rows carry
                        // sessionId and passwordType, so readers of the XML must choose by
                        // logType.
                        row.setAttribute( "login", contractLogonError.getLogin() );
                        row.setAttribute( "errorCode", builder.toString() );
                        row.setAttribute( "contract", contractLogonError.getContractTitle() );
                }
        }

        setPageAttribute( table, searchResult.getPage() );
    }
}
