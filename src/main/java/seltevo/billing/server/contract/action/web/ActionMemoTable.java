/*
 * Puts the memo list that getUserMemoList returns for cid into dataMap for JSP rendering.
 */
package seltevo.billing.server.contract.action.web;

import seltevo.billing.server.ActionConType;
import seltevo.billing.server.ActionResultContentType;
import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.contract.bean.ContractMemoManager;

@ActionConType(2)
public class ActionMemoTable extends ActionBase {
	@Override
	public void doAction() {
		request.setAttribute("contentType", ActionResultContentType.jsp);
		dataMap.put("memoList", new ContractMemoManager(con).getUserMemoList(cid));
	}
}
