/*
 * Writes a text contract parameter after two event checks. The value is first sent as a text
 * validation event and then as a before-change event. A non-blank error from either one throws a
 * message exception and stops the action before any write. A blank value deletes the stored string
 * and any other value is saved as text; then the contract comment is rebuilt and a change event is
 * queued for after commit.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.contract.bean.CommentPatternManager;
import seltevo.billing.server.contract.bean.ContractParameterManager;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.events.ContractParamBeforeChangeEvent;
import ru.seltevo.bgbilling.kernel.event.events.ContractParamChangedEvent;
import ru.seltevo.bgbilling.kernel.event.events.ValidateTextParamEvent;
import ru.seltevo.common.Utils;

public class ActionUpdateParameterType1 extends ActionBase
{
    @Override
    public void doAction() throws SQLException, BGException
    {
        int pid = getIntParameter("pid", -1);
        String value = getParameter( "value" );

        // Uses the inherited cid, not a request parameter. A missing value (null) rejects the
        // request, while an empty string passes this check and later leads to deletion.
        if( cid != -1 && pid != -1 && value != null )
        {
            ValidateTextParamEvent event = new ValidateTextParamEvent( cid, value );
            event = EventProcessor.getInstance().request( event );

            if(Utils.notBlankString( event.getError() ))
            {
                // The validator's text is appended after a fixed prefix, so the user sees why the
                // value was refused.
                throw new BGMessageException("Ошибка валидации: "+event.getError());
            }

            ContractParamBeforeChangeEvent checkEvent = new ContractParamBeforeChangeEvent( userID, cid, pid, value );
            checkEvent = EventProcessor.getInstance().request( checkEvent );
            if(Utils.notBlankString( checkEvent.getError() ))
            {
                throw new BGMessageException( checkEvent.getError() );
            }

            ContractParameterManager contractParameterManager = new ContractParameterManager(con);
            if(Utils.isBlankString( value ))
            {
                contractParameterManager.deleteStringParam( cid, pid, userID );
            }
            else
            {
                contractParameterManager.updateTextParam( cid, pid, value, userID );
            }

            new CommentPatternManager(con).updateContractComment( cid );
            context.publishAfterCommit( new ContractParamChangedEvent(userID, cid, pid, value) );
        }
        else
        {
            // A missing cid, pid or value all end here with the same general message.
            throw new BGMessageException( "Ошибка параметров" );
        }
    }
}
