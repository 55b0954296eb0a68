/*
 * Returns the settings of one contract pattern, chosen by the pid request parameter. In title-only
 * mode just the name pattern is sent. Otherwise every scalar setting becomes an attribute, and
 * treeServices is called with mid and the onlyUsing flag. Any stored XML data is copied under the
 * pattern element, and the pattern's services are listed from contract_pattern_services joined to
 * service.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.contract.bean.ContractPattern;
import seltevo.billing.server.contract.bean.ContractPatternManager;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DecimalFormat;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.common.Utils;

public class ActionGetPatternInfo extends ActionBase
{

    @Override
    public void doAction() throws SQLException, BGException
    {
        int pid = getIntParameter("pid", -1);

        // Only negative ids are rejected; a pid of 0 passes and goes on to the lookup.
        if (pid < 0)
        {
            throw new BGIllegalArgumentException();
        }

        int onlyUsing = getIntParameter("onlyUsing", 0);
        // The pattern element is created before the lookup, so an unknown pid still yields an
        // empty pattern element.
        Element patternEl = createElement(rootNode, "pattern");
        ContractPattern pattern = new ContractPatternManager(con).getPattern(pid);
        boolean onlyTitlePattern = getBooleanParameter("only_title_pattern", false);
        // This branch returns before any other attribute is set, before the treeServices call and
        // before the services query.
        if (onlyTitlePattern)
        {
            if (pattern != null)
            {
                patternEl.setAttribute("name_pattern", pattern.getNamePattern());
            }
            return;
        }
        if (pattern != null)
        {
            patternEl.setAttribute("title", pattern.getTitle());
            // The limit shows at most two decimals and drops trailing zeros, so 1500.0 gives 1500
            // and 99.5 gives 99.5.
            patternEl.setAttribute("limit", new DecimalFormat("####.##").format(pattern.getClosesumma()));
            patternEl.setAttribute("tariff", Utils.toString(pattern.getTariffPlanList()));
            patternEl.setAttribute("groups", String.valueOf(pattern.getGroups()));
            patternEl.setAttribute("mode", String.valueOf(pattern.getMode()));
            patternEl.setAttribute("pgid", String.valueOf(pattern.getParamsGroupId()));
            patternEl.setAttribute("face", String.valueOf(pattern.getFc()));
            patternEl.setAttribute("dtl", String.valueOf(pattern.getDaysToLive()));
            patternEl.setAttribute("tariff_group", Utils.toString(pattern.getTariffGroupList()));
            patternEl.setAttribute("script", Utils.toString(pattern.getScriptList()));
            patternEl.setAttribute("name_pattern", pattern.getNamePattern());
            patternEl.setAttribute("title_pattern_id", String.valueOf(pattern.getPatternId()));
            patternEl.setAttribute("status", String.valueOf(pattern.getStatus()));

            treeServices(mid, onlyUsing);

            if (pattern.getData() != null)
            {
                // importNode with a deep copy is needed because the stored data belongs to another
                // DOM document. The whole element subtree is cloned into the response document.
                patternEl.appendChild(patternEl.getOwnerDocument().importNode(pattern.getData().getDocumentElement(), true));
            }

            Statement st = con.createStatement();
            // The pattern id is an int taken from the loaded pattern and joined into the query
            // text.
            ResultSet rs = st.executeQuery("SELECT service.mid, service.id " +
                                                    "FROM contract_pattern_services AS ps INNER JOIN service ON service.id = ps.sid " +
                                                    "WHERE ps.pid=" + pattern.getId());
            while (rs.next())
            {
                // Each result row gets its own services element holding a single addServices item.
                // So two services of the same module give two services elements with the same mid.
                Element services = createElement(patternEl, "services");
                services.setAttribute("mid", String.valueOf(rs.getInt(1)));
                Element addServices = createElement(services, "addServices");
                Element item = createElement(addServices, "item");
                item.setAttribute("sid", String.valueOf(rs.getInt(2)));
            }
        }
    }
}
