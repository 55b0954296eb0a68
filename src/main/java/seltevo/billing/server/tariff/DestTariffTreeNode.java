/*
 * Passes the request to its children when its data is a positive destination number. It records
 * that number as dest only if the children raised the request's relevance.
 */
package seltevo.billing.server.tariff;

import ru.seltevo.common.Utils;

/**
 * Узел дерева модуля тарификации для телефонии - узел принадлежности направлению
 */
public class DestTariffTreeNode extends DefaultTariffTreeNode
{
    public void processRequest( TariffRequest request )
    {
        int dest = Utils.parseInt( _data, -1 );
        if( dest > 0 )
        {
            // Comparing relevance before and after the children run shows whether any child
            // matched.
            int relBefore = request.getRelevance();
            processForChilds( request );
            int relAfter = request.getRelevance();

            if( relAfter > relBefore )
            {
                request.setResponseParam( "dest", new Integer( dest ) );
            }
        }
    }
}
