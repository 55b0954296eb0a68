/*
 * Clears the stored history of one contract parameter through ContractParameterManager. cid and
 * pid must be positive, or an illegal-argument exception is raised. pt is passed on as given and
 * stays -1 when absent.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.contract.bean.ContractParameterManager;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

public class ActionClearParameterHistory
    extends ActionBase
{
    public void doAction()
        throws SQLException, BGException, BGException
    {
        int cid = getIntParameter( "cid", -1 );
        int pid = getIntParameter( "pid", -1 );
        int pt = getIntParameter( "pt", -1 );
        if( cid <= 0 || pid <= 0 )
            throw new BGIllegalArgumentException();

        ContractParameterManager man = new ContractParameterManager( con );
        
        man.clearParameterHistory( cid, pid, pt );
    }
}
