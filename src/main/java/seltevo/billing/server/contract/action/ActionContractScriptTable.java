/*
 * Lists the scripts linked to the current contract as an XML table. Each ContractScript link
 * becomes a row with its id, comment and formatted period. The script title is joined in from a
 * map of all scripts loaded once by ScriptManager.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.contract.bean.ContractScript;
import seltevo.billing.server.contract.bean.ContractScriptManager;
import seltevo.billing.server.script.bean.ScriptManager;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.script.common.bean.Script;

public class ActionContractScriptTable extends ActionBase {

    @Override
    public void doAction() throws SQLException, BGException {
        Element table = createElement(rootNode, "table");
        Element data = createElement(table, "data"), row;
        Script script;

        // The whole script map is read once up front, so titles are found by lookup instead of by
        // a query for each row.
        Map<Integer, Script> scriptMap = new ScriptManager(con).getScriptMap();
        ContractScriptManager contractScriptManager = new ContractScriptManager(con);
        List<ContractScript> contractScriptList = contractScriptManager.getContractScriptList(cid);

        for (ContractScript contractScript : contractScriptList) {
            row = createElement(data, "row");
            row.setAttribute("id", String.valueOf(contractScript.getId()));
            row.setAttribute("comment", contractScript.getComment());
            row.setAttribute("period", TimeUtils.formatPeriod(contractScript.getDate1(), contractScript.getDate2()));

            // The id is boxed to match the map's Integer keys.
            script = scriptMap.get(new Integer(contractScript.getScriptId()));
            // A link whose script id has no entry in the map gets no "script" attribute at all,
            // rather than an empty one.
            if (script != null) {
                row.setAttribute("script", script.getTitle());
            }
        }

    }
}
