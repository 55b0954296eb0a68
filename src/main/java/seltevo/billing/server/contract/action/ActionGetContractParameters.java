/*
 * Returns the id and title of those contract parameters that belong to a copy pattern. The pattern
 * id comes from the request, and its parameter id list comes from setup. The same id list is
 * applied to each of nine parameter tables. Their results are concatenated and emitted in table
 * order.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.contract.bean.ContractParameterManager;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

import ru.seltevo.common.model.IdTitle;

/**
 * Формирует список параметров контрактов.
 * <code>
 *    <params>
 *        <item id="" title=""/>
 *        ...
 *     </params>
 * </code>
 */

public class ActionGetContractParameters extends ActionBase
{
    @Override
    public void doAction()
        throws Exception
    {
        int patternId = getIntParameter("patternId", -1);

        // Without a positive contract id and a positive pattern id nothing is written, not even
        // the params element.
        if (cid <= 0 || patternId <= 0)
        {
            return;
        }

        // The setup value stored under contract.params.copy.<patternId> is passed as is to every
        // table query. It is null when the key is absent.
        String pids = setup.get("contract.params.copy." + patternId, null);

        Element params = createElement(rootNode, "params");
        ContractParameterManager manager = new ContractParameterManager(con);

        List<IdTitle> paramsList = new ArrayList<IdTitle>();

        // The tables are queried in a fixed order, types 1 to 8 and then phone, so items appear
        // grouped by type in that order.
        paramsList.addAll(manager.getAllParams(cid, "contract_parameter_type_1", pids));
        paramsList.addAll(manager.getAllParams(cid, "contract_parameter_type_2", pids));
        paramsList.addAll(manager.getAllParams(cid, "contract_parameter_type_3", pids));
        paramsList.addAll(manager.getAllParams(cid, "contract_parameter_type_4", pids));
        paramsList.addAll(manager.getAllParams(cid, "contract_parameter_type_5", pids));
        paramsList.addAll(manager.getAllParams(cid, "contract_parameter_type_6", pids));
        paramsList.addAll(manager.getAllParams(cid, "contract_parameter_type_7", pids));
        paramsList.addAll(manager.getAllParams(cid, "contract_parameter_type_8", pids));
        paramsList.addAll(manager.getAllParams(cid, "contract_parameter_type_phone", pids));

        for (IdTitle idTitle : paramsList)
        {
            addListItem(params, idTitle.getId(), idTitle.getTitle());
        }
    }
}
