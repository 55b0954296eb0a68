/*
 * Resets the web request counter for cid only when the request attribute ResetLimit equals
 * Boolean.TRUE, building a new WebRequestCounter from setup each time; otherwise the action does
 * nothing.
 */
package seltevo.billing.server.contract.action.web;

import seltevo.billing.server.WebRequestCounter;
import seltevo.billing.server.contract.action.base.ActionBase;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;

public class ActionResetLimit extends ActionBase {
    @Override
    public void doAction() throws SQLException, BGException {
		if (Boolean.TRUE.equals(request.getAttribute("ResetLimit"))) {
			// если запрос помечен атрибутом ResetLimit, то сбрасываем счётчик запросов
			WebRequestCounter requestCounter = new WebRequestCounter(setup);
			requestCounter.zeroRuestCount(cid);
		}
	}
}
