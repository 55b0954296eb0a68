package seltevo.billing.server.tariff;

import seltevo.billing.server.tariff.bean.TimeLimitSet;
import seltevo.billing.server.tariff.bean.TimeTypeCache;

import java.util.Calendar;
import java.util.Map;

import ru.seltevo.common.Utils;

/**
 * нода-фильтр для части суток. Передаваемый в запросе параметр time
 * проверяется по модели TimeType, к которой пренадлежит. Если удовлетворяет
 * условиям фильтра, то запрос передается в дочернее дерево и в ответе
 * устанавливается признак срабатывания фильтра. Для запросов типа reset
 * фильтр пропускает запрос дальше в дочерние ноды.
 */
public class TimeTypeFilterTariffTreeNode extends DefaultTariffTreeNode
{
    /** id диапазона-маски */
    private int timeType;

    @Override
    public void init( String data, int deep, int nodeId )
    {
        super.init( data, deep, nodeId );
 
        Map<String, String> dataHash = getDataInHash();
        timeType = Utils.parseInt( dataHash.get( "time_type" ) );
    }

    /**
     * Among siblings under one parent only the first matching time filter passes the request on.
     * The response flag t_f_a_<parentId> marks the parent as served and blocks the rest.
     */
    @Override
    public void processRequest( TariffRequest request )
    {
        String action = (String)request.getRequestParam( "action" );

        //  признак того, что фильтр в пределах родителя уже сработал
        String paramName = "t_f_a_"+_parent.getId();
        // The flag is read before the reset branch but reset ignores it, so reset reaches children
        // regardless.
        String timeFilterAccepted = (String)request.getResponseParam( paramName );
        if(action!=null && action.equals( "reset" ))
            processForChilds( request );
        else if(timeFilterAccepted==null)
        {
            Calendar time = (Calendar)request.getRequestParam( "time" );
            //  получаем маски для диапазона фильтра
            TimeLimitSet limitSet = TimeTypeCache.getLimitMap().get( timeType );
            // An unknown time_type in the cache or a missing time parameter makes the filter
            // reject silently.
            if(time!=null && limitSet!=null && limitSet.checkTime( time ))
            {
                processForChilds( request );
                // The flag is set after the children run, so they see it unset during their own
                // processing.
                request.setResponseParam( paramName, "true" );
            }
        }
    }
}
