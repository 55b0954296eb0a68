/*
 * Returns a fixed catalogue of six reports as items under one reports element. Each item carries a
 * display title and an id that joins a parameters class name and an action name with "|".
 */
package seltevo.billing.server.call.action;

import seltevo.billing.server.call.action.base.ActionBase;

import java.sql.SQLException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import ru.seltevo.bgbilling.common.BGException;

/**
 * Получение списка отчетов.
 */
public class ActionReportsList extends ActionBase
{
    @Override
    public void doAction() throws SQLException, BGException
    {
        addReport("по загрузке по дням по группам", "seltevo.billing.module.services.call.Report_1Params", "Report1");
        addReport("по загрузке по группам за период", "seltevo.billing.module.services.call.Report_4Params", "Report4");
        addReport("по загрузке по дням по пулам", "seltevo.billing.module.services.call.Report_2Params", "Report2");
        addReport("по загрузке по пулам за период", "seltevo.billing.module.services.call.Report_3Params", "Report3");
        addReport("по средней загрузке пулов по времени суток", "seltevo.billing.module.services.call.Report_5Params", "Report5");
        addReport("по средней наработке групп по времени суток", "seltevo.billing.module.services.call.Report_6Params", "Report6");
    }

    /**
     * Reuses the first reports element found anywhere under rootNode, or creates it on the first
     * call, so the six calls produce one container with six items in call order.
     */
    protected void addReport(String title, String paramsClass, String action)
    {
        Element reports = null;

        NodeList list = rootNode.getElementsByTagName("reports");
        if (list.getLength() > 0)
            reports = (Element)list.item(0);
        else
            reports = createElement(rootNode, "reports");

        Element item = createElement(reports, "item");
        item.setAttribute("title", title);
        // The id has the form "class|action", for example
        // "seltevo.billing.module.services.call.Report_1Params|Report1". A null class would appear
        // as the text null.
        item.setAttribute("id", new StringBuilder(String.valueOf(paramsClass)).append("|").append(action).toString());
    }
}
