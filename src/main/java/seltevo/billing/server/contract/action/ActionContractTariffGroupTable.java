/*
 * Lists the tariff groups assigned to the current contract as an XML table. All tariff groups are
 * first loaded into a map by TariffGroupManager. Each ContractTariffGroup link from
 * ContractTariffGroupManager then becomes a row with its id, comment and period, plus the group
 * title when the map holds its group id.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.contract.bean.ContractTariffGroup;
import seltevo.billing.server.contract.bean.ContractTariffGroupManager;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.tariff.server.bean.TariffGroup;
import ru.seltevo.bgbilling.kernel.tariff.server.bean.TariffGroupManager;

public class ActionContractTariffGroupTable extends ActionBase {

    @Override
    public void doAction() throws SQLException, BGException {
        Element table = createElement(rootNode, "table");
        Element data = createElement(table, "data");
        Element row;
        TariffGroup group;

        // Loading the full map first needs one query for all titles instead of one per row.
        Map<Integer, TariffGroup> groupMap = new TariffGroupManager(con).getTariffGroupMap();
        List<ContractTariffGroup> contractGroupList = new ContractTariffGroupManager(con).getContractTariffGroupList(cid);

        for (ContractTariffGroup contractGroup : contractGroupList) {
            row = createElement(data, "row");
            row.setAttribute("id", String.valueOf(contractGroup.getId()));
            row.setAttribute("comment", contractGroup.getComment());
            row.setAttribute("period", TimeUtils.formatPeriod(contractGroup.getDate1(), contractGroup.getDate2()));

            // The id is boxed to match the map's Integer keys; a group id absent from the map
            // leaves the row without a "tariff_group" attribute.
            group = groupMap.get(new Integer(contractGroup.getTariffGroupId()));
            if (group != null) {
                row.setAttribute("tariff_group", group.getTitle());
            }
        }
    }
}
