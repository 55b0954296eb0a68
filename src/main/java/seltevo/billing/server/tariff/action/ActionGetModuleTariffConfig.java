/*
 * Writes the raw bytes of a named module's tariff config straight to the servlet response stored
 * in the "response" request attribute. Nothing is written when the name or the data is null. Any
 * failure while fetching or writing is only printed.
 */
package seltevo.billing.server.tariff.action;

import seltevo.billing.server.tariff.TariffTreeBuilder;
import seltevo.billing.server.tariff.action.base.ActionBase;

import java.sql.SQLException;

import javax.servlet.http.HttpServletResponse;

import ru.seltevo.bgbilling.common.BGException;

public class ActionGetModuleTariffConfig
   extends ActionBase
{
   public void doAction() throws SQLException, BGException
   {
      String module = getParameter("moduleName", null);

      if (module != null)
      {
         TariffTreeBuilder ttb = new TariffTreeBuilder(con);
         HttpServletResponse response = (HttpServletResponse) request.getAttribute("response");
         try
         {
            byte[] data = ttb.getModuleTariffConfig(module);
            if (data != null)
            {
               response.getOutputStream().write(data);
            }
         }
         catch (Exception ex)
         {
            ex.printStackTrace();
         }
      }
   }
}
