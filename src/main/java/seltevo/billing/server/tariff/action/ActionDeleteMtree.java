/*
 * Removes a module's subtree from a tariff tree when both "tree" and mid are positive, and throws
 * BGIllegalArgumentException otherwise. Any non-blank error text returned by deleteMtree is thrown
 * as a BGException. On success, an update event is created and every gathered modification event
 * is published after commit.
 */
package seltevo.billing.server.tariff.action;

import seltevo.billing.server.tariff.TariffTreeBuilder;
import seltevo.billing.server.tariff.action.base.ActionBase;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.kernel.tariff.server.event.TariffTreeModifiedEvent;
import ru.seltevo.common.Utils;

public class ActionDeleteMtree
   extends ActionBase
{
   public void doAction() throws SQLException, BGException
   {
      int treeId = getIntParameter("tree", -1);

      if (treeId > 0
            && mid > 0)
      {
         List<TariffTreeModifiedEvent> events = new ArrayList<TariffTreeModifiedEvent>();
         // The events are gathered before deleteMtree runs, so they describe the subtree as it
         // stood before removal.
         new TariffTreeBuilder(con).getMtreeModifiedEvents(treeId, userID, events);

         TariffTreeBuilder ttb = new TariffTreeBuilder(con);

         String error = ttb.deleteMtree(treeId, mid);

         if (Utils.notBlankString(error))
            throw new BGException(error);

         ttb.createPersonalTariffTreeUpdateEvent(userID, -1, -1, treeId, context);

         for (TariffTreeModifiedEvent event : events)
            context.publishAfterCommit(event);
      }
      else
         throw new BGIllegalArgumentException();
   }
}
