/*
 * Shows and changes the web request limits of one contract. After an optional unblock, the mode
 * parameter chooses what is passed to the counter's updateRequestCount. The global limit, the
 * contract's own limit and its current count are then read and written into a web_limit element. A
 * separate unlock flag deletes the last-logon record before that record is read back into a
 * lastLogon element.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.WebRequestCounter;
import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.contract.logon.ContractLogonLast;
import seltevo.billing.server.contract.logon.LogonManager;

import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

public class ActionWebRequestLimit extends ActionBase
{
    @Override
    public void doAction() throws SQLException, BGException {
        // cid here is the inherited value, and zero or a negative value rejects the request.
        if( cid <= 0 )
        {
            throw new BGIllegalArgumentException();
        }

        WebRequestCounter counter = new WebRequestCounter( setup );

        // reset lock
        if( "1".equals( getParameter( "reset" ) ) )
        {
            // Runs before any mode change, so a reset and a limit change can be sent in one
            // request.
            counter.unblock( cid );
        }

        int mode = getIntParameter( "mode", 0 );
        if( mode > 0 )
        {
            switch( mode )
            {
                case 2:
                    counter.updateRequestCount( cid, 0 );
                break;

                case 3:
                    counter.updateRequestCount( cid, getIntParameter( "limit", -1 ) );
                break;

                // Mode 1 and any positive mode other than 2 or 3 pass -1, while a mode of 0 or
                // below skips the update entirely.
                case 1:
                default:
                    counter.updateRequestCount( cid, -1 );
                break;
            }
        }

        int configLimit = counter.getRequestLimit();
        int limit = counter.getRequestLimit( cid );
        int count = counter.getRequestCount( cid );

        // A negative contract limit falls back to the configured one. With limit -1, configLimit
        // 100 and count 100, lim is 100 and status comes out false.
        int lim = limit < 0 ? configLimit : limit;
        boolean status;
        // A limit of zero is treated as no limit, so status stays true whatever the count.
        if( lim == 0 )
        {
            status = true;
        }
        else
        {
            status = count < lim;
        }

        Element limitEl = createElement( rootNode, "web_limit" );
        limitEl.setAttribute( "configLimit", String.valueOf( configLimit ) );
        limitEl.setAttribute( "limit", String.valueOf( limit ) );
        limitEl.setAttribute( "count", String.valueOf( count ) );
        // Inverted on output: "0" when under the limit or unlimited, "1" once the count has
        // reached the limit.
        limitEl.setAttribute( "status", status ? "0" : "1" );

        LogonManager logonManager = new LogonManager( con );

        // Runs before the read below, so the lastLogon element reflects the state after any
        // deletion.
        if("1".equals( getParameter( "unlock" ) ))
        {
            logonManager.deleteContractLogonLast( cid );
        }

        ContractLogonLast contractLogonLast =  logonManager.getContractLogonLast( cid );
        // The lastLogon element is added only when a record is returned.
        if( contractLogonLast != null )
        {
            Element lastLogonEl = createElement( rootNode, "lastLogon" );

            lastLogonEl.setAttribute( "ip", contractLogonLast.getRemoteIP() );
            lastLogonEl.setAttribute( "counter", String.valueOf( contractLogonLast.getCounter() ) );
            lastLogonEl.setAttribute( "datetime", TimeUtils.format( contractLogonLast.getDateTime(), "dd.MM.yyyy HH:mm:ss" ) );
        }
    }
}
