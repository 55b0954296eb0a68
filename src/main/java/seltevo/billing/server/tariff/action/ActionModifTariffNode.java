/*
 * Carries out one edit of the tariff tree chosen by the "command" parameter. The edits are delete,
 * create, update data, set position, change parent, swap the positions of two nodes, check whether
 * a swap is allowed, and check or fix the order of children. Node ids and check results go back as
 * attributes on the root node. A command whose parameters fail their checks changes nothing.
 */
package seltevo.billing.server.tariff.action;

import seltevo.billing.server.tariff.TariffTreeBuilder;
import seltevo.billing.server.tariff.action.base.ActionBase;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;

public class ActionModifTariffNode
   extends ActionBase
{
   public void doAction()throws SQLException, BGException
   {
      String command = getParameter("command");
      int id = getIntParameter("id", -1);
      int id2 = getIntParameter("id2", -1);
      int parent = getIntParameter("parent", -1);
      int mtree_id = getIntParameter("mtree_id", -1);
      String type = getParameter("type");
      String data = getParameter("data");

      TariffTreeBuilder ttb = new TariffTreeBuilder(con);

      if(command != null)
      {
         if(command.equals("delete") && id > 0)
            ttb.deleteMtreeNode(id);
         else if(command.equals("create") && type != null && parent >= 0 && mtree_id > 0)
         {
            int node_id = ttb.createMtreeNode(mtree_id, parent, type);

            rootNode.setAttribute("id", String.valueOf(node_id));
         }
         else if(command.equals("update") && data != null && id > 0)
            ttb.updateMtreeNode(id, data);
         else if(command.equals("setpos") && id > 0)
         {
            int pos = getIntParameter("pos", -1);
            if(pos >= 0)
               ttb.setNodePos(id, pos);
         }
         else if(command.equals("change_parent"))
         {
            int value = getIntParameter("value", -1);
            if(id>0 && value>0)
               ttb.changeParent(id, value);
         }
         else if(command.equals("changepos") && id > 0 && id2 > 0)
         {
            // Both positions are read before either is written, so 3 and 7 become 7 and 3. A
            // negative position from either node leaves both nodes unchanged.
            int pos = ttb.getNodePos(id);
            int pos2 = ttb.getNodePos(id2);

            if(pos >= 0 && pos2 >= 0)
            {
               ttb.setNodePos(id, pos2);
               ttb.setNodePos(id2, pos);
            }
         }
         else if(command.equals("checkForSwap") && id > 0 && id2 > 0)
         {
            rootNode.setAttribute("result", String.valueOf(ttb.checkOneTree(id, id2)));
         }
         else if(command.equals("check") && id > 0 && mtree_id > 0)
         {
            rootNode.setAttribute("result", String.valueOf(ttb.checkOrderChildren(id,mtree_id)));
         }
         else if(command.equals("fix") && id > 0 && mtree_id > 0)
            ttb.fixOrder(id,mtree_id);
         
         // This runs for every non-null command, including unknown ones and ones whose checks
         // failed, and id or mtree_id may still be -1.
         ttb.createPersonalTariffTreeUpdateEvent(userID, id, mtree_id, -1, context);
      }
   }
}
