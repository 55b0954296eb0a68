/*
 * Adds to the server's generic action base a helper that writes one tariff plan into the response.
 * getTariffPlan loads the plan through TariffPlanManager and asks the same manager for the plan's
 * tree id. It then appends a single tariffPlan element under rootNode carrying id, title, tree id,
 * used flag, filter face and mask.
 */
package seltevo.billing.server.tariff.action.base;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffPlan;
import ru.seltevo.bgbilling.kernel.tariff.server.bean.TariffPlanManager;

public abstract class ActionBase
    extends seltevo.billing.server.ActionBase
{
    protected void getTariffPlan( int id )
        throws BGException
    {
        TariffPlanManager tpm = new TariffPlanManager( con );
        TariffPlan tariffPlan = tpm.getTariffPlan( id );

        // An unknown id adds no element and raises no error, so callers see an empty response.
        if( tariffPlan != null )
        {
            // The tree id is not part of the plan bean and needs its own lookup by the plan's id.
            int treeId = tpm.getTariffPlanTreeId( tariffPlan.getId() );

            Element item = createElement( rootNode, "tariffPlan" );
            item.setAttribute( "id", String.valueOf( tariffPlan.getId() ) );
            item.setAttribute( "title", tariffPlan.getTitle() );
            item.setAttribute( "tree_id", String.valueOf( treeId ) );
            // The boolean is encoded as "1" or "0".
            item.setAttribute( "used", tariffPlan.isUsed() ? "1" : "0" );
            item.setAttribute( "face", String.valueOf( tariffPlan.getFilterFace() ) );
            item.setAttribute( "mask", tariffPlan.getFilterMask() );
        }
    }
}
