/*
 * Sends the option lists for the custom address editor inside one params element. Contract
 * parameter settings are fetched with the fixed type code 2 and placed under contract_address, and
 * object parameters are fetched with the fixed type code 4 and placed under object_address. Each
 * entry carries only its id and title.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.server.admin.action.base.ActionBase;
import seltevo.billing.server.admin.bean.ContractParameterPref;
import seltevo.billing.server.admin.bean.ContractParameterPrefManager;
import seltevo.billing.server.contract.object.bean.ObjectParam;
import seltevo.billing.server.contract.object.bean.ParamManager;

import java.sql.SQLException;
import java.util.List;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.common.XMLUtils;

public class ActionAddressCustomInit extends ActionBase
{
    @Override
    public void doAction() throws SQLException, BGException
    {
        Element params = createElement(rootNode, "params");

        List<ContractParameterPref> list = new ContractParameterPrefManager(con).getContractParameterPrefList(2);
        XMLUtils.createListElement(params, "contract_address", list, ContractParameterPref.class,
                new String[] { "id", "title" });

        // The two lists come from separate queries, so either one may be empty without affecting
        // the other.
        List<ObjectParam> objectParamList = new ParamManager(con).getParamList(4);
        XMLUtils.createListElement(params, "object_address", objectParamList, ObjectParam.class,
                new String[] { "id", "title" });
    }
}
