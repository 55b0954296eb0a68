/*
 * Passes a request to its children when the request's sid is one of the service ids in the node's
 * sids setting. A reset request also goes down when it carries no sid at all.
 */
package seltevo.billing.server.tariff;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.seltevo.common.Utils;

/**
 * Универсальный узел услуги для модулей с услугами. Позволяет добавить в узел несколько идентификаторов услуг
 * (параметр sids).
 */

public class ModuleMultiServiceTariffTreeNode extends DefaultTariffTreeNode
{
    private Set<Integer> sids = Collections.synchronizedSet( new HashSet<Integer>() );

    @Override
    public void init( String data, int deep, int nodeId )
    {
        super.init( data, deep, nodeId );

        Map<String, String> dataHash = getDataInHash();
        // The sids value is parsed by Utils.toIntegerList, and the set drops duplicate ids.
        List<Integer> sids = Utils.toIntegerList( dataHash.get( "sids" ) );
        this.sids.addAll( sids );
    }

    public void processRequest( TariffRequest request )
    {
        Integer sid = (Integer)request.getRequestParam( "sid" );
        String action = (String)request.getRequestParam( "action" );

        // This node does not check whether the request was already accepted, so a matching sid is
        // processed even after acceptance.
        if( action != null && action.equals( "reset" ) )
        {
            if( sid == null || sids.contains( sid ) )
            {
                processForChilds( request );
            } 
        }
        else if( sid != null && sids.contains( sid ) )
        {
            processForChilds( request );
        }
    }
}
