/*
 * Lists every object parameter definition as a row under table/data, each with its id, title, type
 * text, comment and read, write and history flags. Four default read and write rule values from
 * the setup configuration are first copied onto the table element.
 */
package seltevo.billing.server.contract.object.action;

import seltevo.billing.server.contract.object.action.base.ActionBase;
import seltevo.billing.server.contract.object.bean.ObjectParam;
import seltevo.billing.server.contract.object.bean.ParamManager;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;

public class ActionParamTable  extends ActionBase {
    @Override
    public void doAction() throws BGException {
        Element table = createElement(rootNode, "table");
        // Group and user defaults for reading and writing each come from their own
        // object.parameter.rule key and are written as setup returns them.
        table.setAttribute("groupDefaultRead", setup.get("object.parameter.rule.read.group"));
        table.setAttribute("userDefaultRead", setup.get("object.parameter.rule.read.user"));
        table.setAttribute("groupDefaultWrite", setup.get("object.parameter.rule.write.group"));
        table.setAttribute("userDefaultWrite", setup.get("object.parameter.rule.write.user"));

        Element data = createElement(table, "data");

        for (ObjectParam param : new ParamManager(con).getParamList()) {
            Element row = createElement(data, "row");
            row.setAttribute("id", String.valueOf(param.getId()));
            row.setAttribute("title", param.getTitle());
            row.setAttribute("type", param.getTypeString());
            row.setAttribute("comment", param.getComment());
            // read and write are per-parameter flags from the bean, written as "true" or "false"
            // like history.
            row.setAttribute("read", String.valueOf(param.isRead()));
            row.setAttribute("write", String.valueOf(param.isWrite()));
            row.setAttribute("history", String.valueOf(param.isHistory()));
        }
    }
}
