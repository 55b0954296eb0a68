/*
 * Switches the contract the web session treats as current, based on the id parameter, then
 * redirects to the contract menu for whichever contract is current afterwards. A positive id
 * selects the general contract or a matching entry of the session's subcontract list, -1 selects
 * the general contract, and 0 (the default) or any other value leaves the session unchanged.
 */
package seltevo.billing.server.contract.action.web;

import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.contract.bean.Contract;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

import javax.servlet.http.HttpSession;

import ru.seltevo.bgbilling.common.BGException;

public class ActionSuper extends ActionBase
{
	public final static int ALL_CONTRACTS = 1;
	public final static int SUBCONTRACT_ONLY = 2; 
	
	@Override
	public void doAction() throws SQLException, BGException
	{
		int id = getIntParameter("id", 0);

		HttpSession session = request.getSession();

		Contract currentContract = (Contract)session.getAttribute("contract_current");
		// With mode 2 and a user logged in as a subcontract, no id changes the session, because
		// the branches below then leave it as it is.
		boolean showSubcontractOnly = setup.getInt("web.sub.contract.auth.mode",ALL_CONTRACTS) == SUBCONTRACT_ONLY;
		Contract loginedContract = (Contract) session.getAttribute("logged_as_cid");

		if (id > 0)
		{
			Contract genContract = (Contract) session
					.getAttribute("contract_general");

			if (genContract.getId() == id && !(loginedContract.isSub() && showSubcontractOnly))
			{
				session.setAttribute("clientid", genContract.getId());
				session.setAttribute("contract_current", genContract);
			}
			else if(loginedContract.isSub() && showSubcontractOnly)
			{
				//Авторизован как подыдущий договор, переключение на главный договор запрещено.		
			}
			else
			{
				List<Contract> sublist = (List<Contract>) session
						.getAttribute("contract_sublist");

				// If no subcontract has the id, the current contract stays the same.
				for (Contract contract : sublist)
				{
					if (contract.getId() == id)
					{
						session.setAttribute("clientid", contract.getId());
						session.setAttribute("contract_current", contract);
						break;
					}
				}
			}
		}
		else if (id == -1)
		{
			if(loginedContract.isSub() && showSubcontractOnly)
			{
				//Авторизован как подыдущий договор, переключение на главный договор запрещено.		
			}
			else
			{
				Contract genContract = (Contract)session.getAttribute("contract_general");
				session.setAttribute("clientid", genContract.getId());
				session.setAttribute("contract_current", genContract);
			}
		}

		try
		{
			Contract contract = (Contract) session
					.getAttribute("contract_current");
			// The redirect uses contract_current after any switch; an IOException from it is
			// ignored.
			response.sendRedirect("webexecuter?module=contract&action=menu&contractId="+contract.getId());
		}
		catch (IOException e)
		{}
	}
}
