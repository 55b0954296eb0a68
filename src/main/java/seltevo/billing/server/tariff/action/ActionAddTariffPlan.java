/*
 * Creates a tariff plan. It makes a new tariff tree first, inserts a plan row titled "New tariff
 * plan" that points at that tree with the "used" parameter as its actual flag, then passes the
 * inserted row's id from lastInsertId to getTariffPlan.
 */
package seltevo.billing.server.tariff.action;

import seltevo.billing.server.tariff.TariffTreeBuilder;
import seltevo.billing.server.tariff.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.server.util.ServerUtils;

public class ActionAddTariffPlan
   extends ActionBase
{
   public void doAction() throws SQLException, BGException
   {
      int actual = getIntParameter("used", 0);

      int treeId = new TariffTreeBuilder(con).createTree();

      String query = "INSERT INTO tariff_plan ( title, actual, tree_id ) values ( 'New tariff plan', ?, ? )";
      PreparedStatement ps = con.prepareStatement(query);
      ps.setInt(1, actual);
      ps.setInt(2, treeId);
      ps.executeUpdate();
      ps.close();

      int tpId = ServerUtils.lastInsertId(con);
      getTariffPlan(tpId);
   }
}
