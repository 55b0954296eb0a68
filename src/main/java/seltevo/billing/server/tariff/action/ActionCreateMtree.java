/*
 * Adds a module subtree to a tariff tree. It needs a positive tree id, a positive module id and a
 * parent tree id of zero or more. If the module has no subtree there yet, it creates one and
 * records a tree update event. An existing subtree raises BGMessageException, and bad arguments
 * raise BGIllegalArgumentException.
 */
package seltevo.billing.server.tariff.action;

import seltevo.billing.server.tariff.TariffTreeBuilder;
import seltevo.billing.server.tariff.action.base.ActionBase;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;

public class ActionCreateMtree
   extends ActionBase
{
   public void doAction() throws SQLException, BGException
   {
      int treeId = getIntParameter("tree", -1);
      int parentTreeId = getIntParameter("parent_tree", -1);

      if (treeId > 0
            && mid > 0
            && parentTreeId >= 0)
      {
         TariffTreeBuilder ttb = new TariffTreeBuilder(con);
         if (!ttb.checkMtree(treeId, mid))
         {
            ttb.createMtree(treeId, mid, parentTreeId);
            ttb.createPersonalTariffTreeUpdateEvent(userID, -1, -1, treeId, context);
         }
         else
         {
            throw new BGMessageException( "Поддерево для данного модуля уже существует в дереве!" );
         }
      }
      else
      {
         throw new BGIllegalArgumentException();
      }
   }
}
