package seltevo.billing.server.tariff;

import java.util.Map;

import ru.seltevo.common.Utils;

/**
 * Нода-фильтр для части суток, время которой задается через маску
 * и передается в запросе в параметрах для ответа. Для запросов типа reset
 * фильтр пропускает запрос дальше в дочерние ноды.
 */
public class TimeRangeFilterTariffTreeNode extends DefaultTariffTreeNode
{
    /** id диапазона-маски */
    private int timeRange;

    @Override
    public void init( String data, int deep, int nodeId )
    {
        super.init( data, deep, nodeId );

        //  разбор параметров
        Map<String, String> dataHash = getDataInHash();
        timeRange = Utils.parseInt( dataHash.get( "time_range" ) );
    }

    /**
     * A reset request always goes to the children. Otherwise children are reached only when the
     * request is not yet accepted and the response already carries a time_range equal to this
     * node's id.
     */
    @Override
    public void processRequest( TariffRequest request )
    {
        String action = (String)request.getRequestParam( "action" );
        if(action!=null && action.equals( "reset" ))
        {
            processForChilds( request );
        }
        else if(!request.wasAccepted())
        {
            // A missing time_range in the response means the filter never passes, so some earlier
            // node must set it.
            Integer timeRange = (Integer)request.getResponseParam( "time_range" );

            //  если маска попадает в условия фильтра
            if(timeRange!=null && timeRange.intValue() == this.timeRange)
                processForChilds( request );
        }
    }
}
