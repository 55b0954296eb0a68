/*
 * Reports which group bits are set in a tariff plan's gr column, as a comma-separated list in the
 * "values" attribute of an "active" element.
 */
package seltevo.billing.server.tariff.action;

import seltevo.billing.server.tariff.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

public class ActionGetTariffContractGroups
   extends ActionBase
{
   @Override
   public void doAction()
      throws SQLException
   {
      int id = getIntParameter("tpid", -1);
      if (id<0)
         return;

      // If no plan row is found, group stays 0 and the list is empty.
      long group=0;
      String result = "";

      //запроса на получение групп тарифного плана
      String gettingGroup="SELECT gr FROM tariff_plan WHERE id=?";
      PreparedStatement groupPs = con.prepareStatement(gettingGroup);
      groupPs.setInt(1, id);
      ResultSet groupSet = groupPs.executeQuery();
      if(groupSet.next())
      {
         group=groupSet.getLong(1);
      }
      groupSet.close();

      for(int i=0; i<63; i++)
      {
         long pattern=1;
         pattern<<=i;

         // Group 5 (binary 101) gives "0,2," with a trailing comma. Only bits 0 to 62 are
         // examined.
         if((pattern&group)!=0)
            result+=i+",";
      }

      //формируем xml
      Element element = createElement(rootNode, "active");
      element.setAttribute("values", result);
   }
}
