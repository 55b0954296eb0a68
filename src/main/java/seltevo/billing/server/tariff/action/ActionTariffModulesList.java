/*
 * Renders the module list known to TariffPlanManager under the response root through the inherited
 * buildList helper.
 */
package seltevo.billing.server.tariff.action;

import seltevo.billing.server.tariff.action.base.ActionBase;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.tariff.server.bean.TariffPlanManager;

public class ActionTariffModulesList
    extends ActionBase
{
    @Override
    public void doAction()
        throws SQLException, BGException
    {
        buildList( rootNode, new TariffPlanManager( con ).getModuleList() );
    }
}
