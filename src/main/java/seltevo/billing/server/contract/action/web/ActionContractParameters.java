/*
 * Builds the read-only list of a contract's parameters and their display text for a JSP page.
 * execute loads the contract and, if it has a parameter group, the ids in that group. It then gets
 * the parameter preferences and keeps those the user may read or write. For those ids it fetches
 * string, address, email, flag, date, list and phone values and turns each into a string in one
 * map keyed by parameter id. The kept preference list and the value map go to the page data.
 */
package seltevo.billing.server.contract.action.web;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.ActionResultContentType;
import seltevo.billing.server.admin.bean.ContractParameterGroupManager;
import seltevo.billing.server.admin.bean.ContractParameterPref;
import seltevo.billing.server.admin.bean.ContractParameterPrefManager;
import seltevo.billing.server.contract.bean.Contract;
import seltevo.billing.server.contract.bean.ContractAddressParamValue;
import seltevo.billing.server.contract.bean.ContractEmailParamValue;
import seltevo.billing.server.contract.bean.ContractManager;
import seltevo.billing.server.contract.bean.ContractParameterManager;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.container.web.action.AbstractAction;
import ru.seltevo.bgbilling.kernel.contract.param.common.bean.ListParamValue;
import ru.seltevo.bgbilling.kernel.contract.param.common.bean.PhoneParamValue;

public class ActionContractParameters extends AbstractAction {

    /**
     * When no contract is found, nothing is put into the page data, so neither paramList nor
     * paramValue is set.
     */
    public void execute() throws BGException {
        context.getRequest().setAttribute("contentType", ActionResultContentType.jsp);

        ContractManager contractManager = new ContractManager(con);
        Contract contract = contractManager.getContractById(cid);

        if (contract != null) {
            Set<Integer> ids = null;

            // Without a positive parameter group, ids stays null and is passed as is to
            // getParameterList.
            if (contract.getParamGroup() > 0) {
                ContractParameterGroupManager contractParameterGroupManager = new ContractParameterGroupManager(con);
                ids = contractParameterGroupManager.getParameterSetInGroup(contract.getParamGroup());
            }

            ContractParameterPrefManager contractParameterPrefManager = new ContractParameterPrefManager(con);
            List<ContractParameterPref> groupList = contractParameterPrefManager.getParameterList(ids);

            List<ContractParameterPref> showList = new ArrayList<ContractParameterPref>();
            Set<Integer> paramIds = new HashSet<Integer>();

            for (ContractParameterPref contractParameterPref : groupList) {
                // Parameters that are neither readable nor writable are dropped, and only the ids
                // kept here are looked up below.
                if (!(contractParameterPref.isRead() || contractParameterPref.isWrite())) {
                    continue;
                }

                showList.add(contractParameterPref);
                paramIds.add(contractParameterPref.getId());
            }

            // Values of every type end up in this one map. If two typed maps hold the same id, the
            // later loop's value replaces the earlier one.
            Map<Integer, String> paramValue = new HashMap<Integer, String>();
            ContractParameterManager contractParameterManager = new ContractParameterManager(con);

            for (Map.Entry<Integer, String> entry : contractParameterManager.getStringParamMap(cid, paramIds).entrySet()) {
                paramValue.put(entry.getKey(), entry.getValue());
            }
            for (Map.Entry<Integer, ContractAddressParamValue> entry : contractParameterManager.getAddressParamMap(cid, paramIds).entrySet()) {
                ContractAddressParamValue addressParamValue = entry.getValue();
                // Null values are skipped, so that parameter has no entry in the map at all.
                if (addressParamValue != null) {
                    paramValue.put(entry.getKey(), addressParamValue.getAddress());
                }
            }
            for (Map.Entry<Integer, ContractEmailParamValue> entry : contractParameterManager.getEmailParamMap(cid, paramIds).entrySet()) {
                ContractEmailParamValue emailParamValue = entry.getValue();
                if (emailParamValue != null && emailParamValue.getEmail() != null) {
                    // Example: " a\nb<c> " becomes "a; b&lt;c&gt;". Line breaks become separators
                    // on one line, and angle brackets become HTML entities so the JSP shows them
                    // as text.
                    String emails = emailParamValue.getEmail().trim();
                    emails = emails.replaceAll("\n", "; ");
                    emails = emails.replaceAll("<", "&lt;");
                    emails = emails.replaceAll(">", "&gt;");
                    paramValue.put(entry.getKey(), emails);
                }
            }
            for (Map.Entry<Integer, Boolean> entry : contractParameterManager.getFlagParamMap(cid, paramIds).entrySet()) {
                Boolean flagParamValue = entry.getValue();
                if (flagParamValue != null) {
                    // Flag values become the display words for yes and no.
                    paramValue.put(entry.getKey(), flagParamValue ? "да" : "нет");
                }
            }
            // Built once and reused for every date value, giving day.month.year with leading
            // zeros.
            DateFormat format = TimeUtils.getDateFormat("dd.MM.yyyy");
            for (Map.Entry<Integer, Date> entry : contractParameterManager.getDateParamMap(cid, paramIds).entrySet()) {
                Date dateParamValue = entry.getValue();
                if (dateParamValue != null) {
                    paramValue.put(entry.getKey(), TimeUtils.format(dateParamValue, format));
                }
            }
            for (Map.Entry<Integer, ListParamValue> entry : contractParameterManager.getListParamValueMap(cid, paramIds).entrySet()) {
                ListParamValue listParamValue = entry.getValue();
                if (listParamValue != null) {
                    paramValue.put(entry.getKey(), listParamValue.toString());
                }
            }

            for (Map.Entry<Integer, PhoneParamValue> entry : contractParameterManager.getPhoneParamMap(cid, paramIds).entrySet()) {
                PhoneParamValue phoneParamValue = entry.getValue();
                if (phoneParamValue != null) {
                    paramValue.put(entry.getKey(), phoneParamValue.getPhones());
                }
            }

            // showList keeps the order returned by getParameterList, while the page looks values
            // up in paramValue by id.
            dataMap.put("paramList", showList);
            dataMap.put("paramValue", paramValue);
        }
    }
}
