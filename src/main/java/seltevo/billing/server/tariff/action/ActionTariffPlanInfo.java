/*
 * Returns the details of one tariff plan by its "tpid" parameter, delegating the lookup and XML
 * output to the inherited getTariffPlan.
 */
package seltevo.billing.server.tariff.action;

import seltevo.billing.server.tariff.action.base.ActionBase;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

public class ActionTariffPlanInfo
    extends ActionBase
{
    @Override
    public void doAction()
        throws SQLException, BGException
    {
        int tpid = getIntParameter( "tpid", -1 );
        // Zero passes here, so only a missing or negative tpid is rejected.
        if( tpid < 0 )
            throw new BGIllegalArgumentException();

        getTariffPlan( tpid );
    }
}
