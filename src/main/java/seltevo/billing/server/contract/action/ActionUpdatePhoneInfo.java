/*
 * Rebuilds a phone contract parameter from numbered request fields. For each index from 1 to count
 * it reads phone, format and comment into an item. It then derives the combined phone value
 * through PhoneUtils, using the setup and the parameter id. A before-change event for that value
 * must return no error. The value is then saved if any phone field was present, or the parameter
 * is deleted, and the comment rebuild and change event follow.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.admin.bean.PhoneUtils;
import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.contract.bean.CommentPatternManager;
import seltevo.billing.server.contract.bean.ContractParameterManager;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.contract.param.common.bean.PhoneParamItem;
import ru.seltevo.bgbilling.kernel.contract.param.common.bean.PhoneParamValue;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.events.ContractParamBeforeChangeEvent;
import ru.seltevo.bgbilling.kernel.event.events.ContractParamChangedEvent;
import ru.seltevo.common.Utils;

public class ActionUpdatePhoneInfo extends ActionBase
{
    @Override
    public void doAction() throws SQLException, BGException
    {
        // Defaults to -1, so with no count the loop adds no items and the parameter is deleted.
        int countPhone = getIntParameter( "count", -1 );
        int pid = getIntParameter( "pid", -1 );
        boolean updateFlag = false;

        PhoneParamValue value = new PhoneParamValue();
        // Fields are numbered from 1: with count 2 the loop reads phone1, format1 and comment1,
        // then phone2, format2 and comment2.
        for( int i = 0; i < countPhone; i++ )
        {
            PhoneParamItem item = new PhoneParamItem();
            String phone = getParameter( "phone" + (i + 1) );
            // A field that is present counts even if it is empty; only an absent field leaves the
            // flag unset. So a single phone1 with empty text still leads to a save rather than a
            // delete.
            if(phone != null)
            {
                updateFlag = true;
            }
            item.setPhone( phone );
            item.setFormat( getParameter( "format" + (i + 1) ) );
            item.setComment( getParameter( "comment" + (i + 1) ) );
            value.addPhoneItem( item );
        }
        value.setPhones( PhoneUtils.getPhones( setup, pid, value ) );

        ContractParamBeforeChangeEvent checkEvent = new ContractParamBeforeChangeEvent( userID, cid, pid, value );
        checkEvent = EventProcessor.getInstance().request( checkEvent );
        if(Utils.notBlankString( checkEvent.getError() ))
        {
            throw new BGMessageException( checkEvent.getError() );
        }

        if(updateFlag)
            new ContractParameterManager(con).updatePhoneParam( cid, pid, value, userID );
        else
            new ContractParameterManager(con).deletePhoneParam( cid, pid, userID );

        new CommentPatternManager(con).updateContractComment( cid );
        context.publishAfterCommit( new ContractParamChangedEvent(userID, cid, pid, value) );
    }
}
