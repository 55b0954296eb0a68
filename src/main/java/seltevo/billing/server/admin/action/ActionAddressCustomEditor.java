/*
 * Lists the custom address parameter values stored under one parameter id, one page at a time, as
 * rows of a table element. The whoseParam request value picks the source. Contract parameters go
 * through ContractParameterManager and object parameters go through ParamValueManager. Each fills
 * a SearchResult that shares the request's Page.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.server.admin.action.base.ActionBase;
import seltevo.billing.server.contract.bean.ContractAddressParamValue;
import seltevo.billing.server.contract.bean.ContractParameterManager;
import seltevo.billing.server.contract.object.bean.AddressParamValue;
import seltevo.billing.server.contract.object.bean.ParamValueManager;

import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;

public class ActionAddressCustomEditor extends ActionBase
{
    @Override
    public void doAction() throws SQLException, BGException
    {
        int pid = getIntParameter("pid", -1);
        Page page = getPage();

        // Without a pid the default -1 fails this test, so the response stays empty and has no
        // table element.
        if (pid > -1)
        {
            String whoseParam = getParameter("whoseParam");

            Element table = createElement(rootNode, "table");

            if (whoseParam.equals("contract"))
            {
                SearchResult<ContractAddressParamValue> searchResult = new SearchResult<ContractAddressParamValue>();
                searchResult.setPage(page);
                new ContractParameterManager(con).searchCustomAddress(searchResult, pid);

                XMLUtils.createListElement(table, "data", "row", searchResult.getList(),
                        ContractAddressParamValue.class, new String[] { "contractId", "address", "comment", "parameterId" });
            }
            else if (whoseParam.equals("object"))
            {
                SearchResult<AddressParamValue> searchResult = new SearchResult<AddressParamValue>();
                searchResult.setPage(page);
                new ParamValueManager(con).searchCustomAddressParams(searchResult, pid);

                XMLUtils.createListElement(table, "data", "row", searchResult.getList(), AddressParamValue.class,
                        new String[] { "objectId", "address", "comment", "paramId" });
            }

            // This runs after either branch, and also when whoseParam matches neither, in which
            // case the table has paging attributes but no data rows.
            setPageAttribute(table, page);
        }
    }
}
