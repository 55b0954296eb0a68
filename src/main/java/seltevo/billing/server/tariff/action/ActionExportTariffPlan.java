/*
 * Exports a tariff plan as XML. A tariffs/tariff element holds the plan's title, filter face,
 * mask, groups and used flag. For each module subtree of the plan's tree, a module element carries
 * the module id and subtree id and wraps a tree element filled by addMTreeItems. A negative or
 * missing tpid returns with no output.
 */
package seltevo.billing.server.tariff.action;

import seltevo.billing.server.tariff.TariffTreeBuilder;
import seltevo.billing.server.tariff.action.base.ActionBase;

import java.util.Map;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffPlan;
import ru.seltevo.bgbilling.kernel.tariff.server.bean.TariffPlanManager;

public class ActionExportTariffPlan
   extends ActionBase
{
   public void doAction() throws Exception
   {
      int tpid = getIntParameter("tpid", -1);
      if (tpid < 0)
         return;

      TariffPlanManager tpm = new TariffPlanManager(con);
      TariffPlan tp = tpm.getTariffPlan(tpid);

      Element tariffs = createElement(rootNode, "tariffs");
      Element tariff = createElement(tariffs, "tariff");
      tariff.setAttribute("title", tp.getTitle());
      tariff.setAttribute("face", String.valueOf(tp.getFilterFace()));
      tariff.setAttribute("mask", tp.getFilterMask());
      tariff.setAttribute("groups", String.valueOf(tp.getFilterGroups()));
      tariff.setAttribute("actual", String.valueOf(tp.isUsed()));

      int treeId = tpm.getTariffPlanTreeId(tpid);
      // The map is keyed by subtree id, with the module id as the value, as the loop reads it.
      Map<Integer, Integer> moduleTreesMap = tpm.getModuleTrees(treeId);

      for (int moduleTreeId : moduleTreesMap.keySet())
      {
         int moduleId = moduleTreesMap.get(moduleTreeId);

         Element module = createElement(tariff, "module");
         module.setAttribute("mid", String.valueOf(moduleId));
         module.setAttribute("treeId", String.valueOf(moduleTreeId));

         Element tree = createElement(module, "tree");

         TariffTreeBuilder ttb = new TariffTreeBuilder(con);
         // Items are selected by the plan's tree id and the module id, not by the subtree id.
         ttb.addMTreeItems(treeId, moduleId, tree, true, 0);
      }
   }
}
