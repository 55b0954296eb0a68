/*
 * Filters on a single service id: the whole data string is the sid, and a request goes to the
 * children when its sid matches.
 */
package seltevo.billing.server.tariff;

import ru.seltevo.common.Utils;

/**
 * Универсальный узел услуги для модулей с услугами
 */
public class ModuleServiceTariffTreeNode extends DefaultTariffTreeNode
{

    private int nodeSid = -1;

    public void processRequest( TariffRequest request )
    {
        Integer sid = ( Integer )request.getRequestParam( "sid" );
        String action = (String)request.getRequestParam( "action" );

        if( action != null && action.equals( "reset" ) )
        {
            // A reset passes when the sid is missing or matches. Normal requests also need a
            // positive node sid, so unparseable data (nodeSid -1) blocks them.
            if( sid == null || sid.intValue() == nodeSid )
            {
                processForChilds( request );
            }
        }
        else if( sid != null && nodeSid > 0 && sid.intValue() == nodeSid )
        {
            processForChilds( request );
        }
    }

    public void init( String data, int deep, int nodeID )
    {
        super.init( data, deep, nodeID );
        nodeSid = Utils.parseInt( _data, -1 );
    }

}
