/*
 * Lists the operators defined in the module settings under keys starting with "operator." as id
 * and title pairs, in ascending id order taken from the sorted map.
 */
package ru.seltevo.bgbilling.kernel.base.phone.server.action;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;

import ru.seltevo.bgbilling.kernel.container.web.action.AbstractAction;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.model.IdTitle;

public class ActionOperator
    extends AbstractAction
{
    public List<IdTitle> execute()
    {
        List<IdTitle> result = new ArrayList<IdTitle>();
        SortedMap<Integer, ParameterMap> operators = moduleSetup.subIndexed( "operator." );
        for( Map.Entry<Integer, ParameterMap> e : operators.entrySet() )
        {
            // An operator without a title gets the literal string "null" as its title.
            IdTitle operator = new IdTitle( e.getKey(), e.getValue().get( "title", "null" ) );
            result.add( operator );
        }
        return result;
    }
}
