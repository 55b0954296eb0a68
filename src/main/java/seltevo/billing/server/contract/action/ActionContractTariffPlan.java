/*
 * Prepares the editor data for a contract tariff plan record and the list of plans to choose from.
 * For an existing record, "id" selects the ContractTariff; its plan id, dates, comment and
 * position go into a "tariffPlan" element, and its plan id becomes the current plan. For "new",
 * the current plan id stays 0. listAvaliableTariffPlans builds the plan list, either filtered by
 * the contract's groups, face and title read from the contract table, or unfiltered.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.contract.bean.ContractTariff;
import seltevo.billing.server.contract.bean.ContractTariffManager;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.common.Utils;

public class ActionContractTariffPlan extends ActionBase{

    @Override
    public void doAction() throws SQLException,BGException {
        String id = getParameter("id");
        // cid is re-read from the request, replacing any value set before this action runs; an
        // absent parameter gives -1.
        cid = getIntParameter("cid", -1);
        // A missing "id" is an error; "new" is the only non-numeric value handled specially.
        if(id==null) throw new BGIllegalArgumentException();

        String tpid = "0";

        if(!"new".equals(id)){
            Element tariffPlan = createElement(rootNode,"tariffPlan");
            ContractTariffManager manager = new ContractTariffManager(con);
            // A non-numeric id parses to -1 and is passed to the manager as it is.
            ContractTariff contractPlan = manager.getContractTariffById(Utils.parseInt(id, -1));

            // The plan id is kept as text and parsed back below, so for "new" the list receives 0
            // as the current plan.
            tpid = String.valueOf(contractPlan.getTariffPlanId());

            tariffPlan.setAttribute("tpid", String.valueOf(contractPlan.getTariffPlanId()));
            tariffPlan.setAttribute("date1", TimeUtils.formatDate(contractPlan.getDate1()));
            tariffPlan.setAttribute("date2", TimeUtils.formatDate(contractPlan.getDate2()));
            tariffPlan.setAttribute("comment", contractPlan.getComment());
            tariffPlan.setAttribute("pos", String.valueOf(contractPlan.getPos()));
        }

        boolean showUsed = getIntParameter("showUsed", 0)==1;
        // This local mid hides the inherited field and defaults to -1 when absent.
        int mid = getIntParameter("mid", -1);
        boolean useFilter = getIntParameter("useFilter", 0)==1;
        boolean tariffGroupFilter = getIntParameter("tariffGroupFilter", 0)==1;

        if(useFilter){
            // Filtering needs the contract row, so a negative cid returns with no plan list,
            // leaving only the tariffPlan element when one was written.
            if(cid<0) return;

            long groups = 0;
            int face = 0;
            String title = "";
            String query = "SELECT gr, fc, title FROM contract WHERE id=?";
            PreparedStatement ps = con.prepareStatement(query);
            ps.setInt(1, cid);
            ResultSet rs = ps.executeQuery();
            // With no contract row the defaults stay 0, 0 and an empty title; with one row, that
            // row's values are used.
            while( rs.next() ){
                groups = rs.getLong("gr");
                face = rs.getInt("fc");
                title = rs.getString("title");
            }
            rs.close();
            ps.close();

            listAvaliableTariffPlans(createElement(rootNode,"tariffPlans"),Utils.parseInt(tpid),showUsed, mid, groups, face, title, tariffGroupFilter);
        }else
            listAvaliableTariffPlans(createElement(rootNode,"tariffPlans"),Utils.parseInt(tpid),showUsed, tariffGroupFilter, mid);
    }
}
