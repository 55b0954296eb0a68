/*
 * Sets or clears one list-type contract parameter from request values, then rebuilds the contract
 * comment and queues a change notice. The requested change is first sent through the event
 * processor as a before-change event. Any non-blank error from that event stops the action before
 * anything is written. A value of zero or more stores that list item together with the custom
 * text, and a negative or absent value deletes the parameter. The change event is published only
 * after commit.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.contract.bean.CommentPatternManager;
import seltevo.billing.server.contract.bean.ContractParameterManager;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.contract.param.common.bean.ListParamValue;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.events.ContractParamBeforeChangeEvent;
import ru.seltevo.bgbilling.kernel.event.events.ContractParamChangedEvent;
import ru.seltevo.common.Utils;

public class ActionUpdateListParam extends ActionBase
{
    @Override
    public void doAction() throws SQLException, BGException
    {
        int pid = getIntParameter("pid", -1);
        int cid = getIntParameter("cid", -1);
        int value = getIntParameter("value", -1 );
        String customValue = getParameter( "custom_value", "" );

        // Throws only when both ids are negative, so a request that lacks just one of them still
        // goes on.
        if( pid < 0 && cid < 0 )
            throw new BGIllegalArgumentException();

        ContractParamBeforeChangeEvent checkEvent = new ContractParamBeforeChangeEvent( userID, cid, pid, value );
        checkEvent = EventProcessor.getInstance().request( checkEvent );
        if(Utils.notBlankString( checkEvent.getError() ))
        {
            throw new BGMessageException( checkEvent.getError() );
        }

        // Zero counts as a real item id here, because only negative values (the default is -1)
        // lead to deletion.
        if( value > -1 )
        {
            ListParamValue listParamValue = new ListParamValue();
            listParamValue.setId( value );
            listParamValue.setCustomValue(customValue);
            new ContractParameterManager(con).updateListParam( cid, pid, listParamValue, userID );
        }
        else
        {
            new ContractParameterManager(con).deleteListParam( cid, pid, userID );
        }

        // Runs after the write in either branch, so the comment reflects the new parameter state.
        new CommentPatternManager(con).updateContractComment( cid );
        context.publishAfterCommit( new ContractParamChangedEvent(userID, cid, pid, value) );
    }
}
