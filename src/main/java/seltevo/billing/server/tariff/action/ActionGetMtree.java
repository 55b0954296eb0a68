/*
 * Appends the items of one module's subtree under the response root node. This happens only when
 * both the "tree_id" and "mid" parameters are positive; otherwise the response stays empty.
 */
package seltevo.billing.server.tariff.action;

import seltevo.billing.server.tariff.TariffTreeBuilder;
import seltevo.billing.server.tariff.action.base.ActionBase;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;

public class ActionGetMtree
   extends ActionBase
{
   public void doAction() throws SQLException, BGException
   {
      int tree_id = getIntParameter("tree_id", -1);
      int mid = getIntParameter("mid", -1);

      if (tree_id > 0
          && mid > 0)
      {
         new TariffTreeBuilder(con).addMTreeItems(tree_id, mid, rootNode, true, 0);
      }
   }
}
