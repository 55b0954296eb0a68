/*
 * Copies the plan given by "tpid" through TariffPlanManager and passes the copy's returned id to
 * getTariffPlan. A missing or negative tpid throws BGIllegalArgumentException.
 */
package seltevo.billing.server.tariff.action;

import seltevo.billing.server.tariff.action.base.ActionBase;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.kernel.tariff.server.bean.TariffPlanManager;

/**
 * Копирование тарифного плана.
 */
public class ActionCopyTariffPlan
    extends ActionBase
{
    public void doAction()
        throws Exception
    {
        int tpid = getIntParameter( "tpid", -1 );
        if( tpid < 0 )
            throw new BGIllegalArgumentException();

        getTariffPlan( new TariffPlanManager( con ).copyTariffPlan( tpid ) );
    }
}
