/*
 * Reports how many limit move tasks LimitManager holds for the contract given by cid, and whether
 * limit updates should be rejected. A negative cid returns with no output.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.contract.bean.LimitManager;

import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;

public class ActionCheckContractLimitUpdate
    extends ActionBase
{

    @Override
    public void doAction()
        throws SQLException, BGException
    {
        int cid = getIntParameter( "cid", -1 );

        if( cid < 0 )
            return;

        Element tasks = createElement( rootNode, "tasks" );

        LimitManager lm = new LimitManager( con );
        
        int size = lm.getContractMoveTasks( cid ).size();
        tasks.setAttribute( "amount", new StringBuilder().append( size ).toString() );
        
        String reject = setup.get( "reject.limit.update", "0" );

        // Any setup value other than exactly "0" for reject.limit.update becomes reject "1". For
        // example, "yes" gives "1", and an unset key gives "0".
        if( "0".equals( reject ) )
        {
            tasks.setAttribute( "reject", "0" );
        }
        else
        {
            tasks.setAttribute( "reject", "1" );
        }
    }

}
