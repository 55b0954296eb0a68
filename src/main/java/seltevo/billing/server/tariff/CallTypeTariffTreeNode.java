package seltevo.billing.server.tariff;

import ru.seltevo.common.Utils;

/**
 * Узел дерева для телефонии - тип услуги звонка - исходящий из биллинга, внутренний
 * биллингу или входящий в биллинг.
 */
public class CallTypeTariffTreeNode extends DefaultTariffTreeNode
{
    public CallTypeTariffTreeNode()
    {
        super();
    }

    @Override
    public void processRequest(TariffRequest request)
    {
        if( !request.wasAccepted() )
        {
            Integer callType = ((Integer)request.getRequestParam("call_type"));

            // The node data is the call type. Values that are unparsable or not positive never
            // match, so the subtree is skipped.
            int nodeCallType = Utils.parseInt( _data, -1 );
            if ((callType != null) && (nodeCallType > 0) && (callType == nodeCallType))
            {
                processForChilds(request);
            }
        }
    }
}
