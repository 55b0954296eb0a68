/*
 * Lists the object parameters not yet attached to a given type. The type's parameter ids are
 * gathered into a set, and then every parameter from ParamManager is written as a list item unless
 * its id is in that set.
 */
package seltevo.billing.server.contract.object.action;

import seltevo.billing.server.contract.object.action.base.ActionBase;
import seltevo.billing.server.contract.object.bean.ObjectParam;
import seltevo.billing.server.contract.object.bean.ParamManager;
import seltevo.billing.server.contract.object.bean.TypeParam;
import seltevo.billing.server.contract.object.bean.TypeParamManager;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

public class ActionFreeTypeParamList extends ActionBase
{
    @Override
    public void doAction()
        throws SQLException, BGException
    {
        // type must be positive; a missing type arrives as -1 and is rejected.
        int type = getIntParameter("type", -1);
        if (type<=0)
            throw new BGIllegalArgumentException();

        // The HashSet gives constant-time membership checks in the filter loop, and duplicate ids
        // collapse into one.
        Set<Integer> typeParamSet = new HashSet<>();
        for(TypeParam typeParam : new TypeParamManager(con).getTypeParamList(type))
        {
            typeParamSet.add(typeParam.getParamId());
        }

        Element list = createElement(rootNode, "list");
        // Example: if the type holds params 2 and 4 and all params are 1 to 4, items 1 and 3 are
        // written, in ParamManager's order.
        for(ObjectParam param : new ParamManager(con).getParamList())
        {
            if(typeParamSet.contains(param.getId()))
            {
                continue;
            }

            addListItem(list, param.getId(), param.getTitle());
        }
    }
}
