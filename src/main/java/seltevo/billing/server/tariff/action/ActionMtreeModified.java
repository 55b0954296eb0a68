/*
 * Publishes every tariff tree modification event that TariffTreeBuilder produces for a module
 * tree. The events are tied to the current user and sent through the shared EventProcessor in the
 * order the builder listed them.
 */
package seltevo.billing.server.tariff.action;

import seltevo.billing.server.tariff.TariffTreeBuilder;
import seltevo.billing.server.tariff.action.base.ActionBase;

import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.tariff.server.event.TariffTreeModifiedEvent;

public class ActionMtreeModified
    extends ActionBase
{
    @Override
    public void doAction()
        throws BGException
    {
        // The default of -1 makes a missing parameter fail the same positive-id check as zero.
        int mtreeId = getIntParameter( "mtreeId", -1 );
        if( mtreeId <= 0 )
            throw new BGIllegalArgumentException();
        
        List<TariffTreeModifiedEvent> events = new ArrayList<TariffTreeModifiedEvent>();
        // The builder appends into the passed list rather than returning one, and userID comes
        // from the inherited action state.
        new TariffTreeBuilder( con ).getMtreeModifiedEvents( mtreeId, userID, events );
        
        for( TariffTreeModifiedEvent event : events )
            EventProcessor.getInstance().publish( event );
    }
}
