/*
 * Tariff tree node that looks up the called phone number in one configured cost map. On a match it
 * publishes the matched cost, item id and, if known, the destination into the response, then runs
 * its child nodes. The cost map id comes from the node's own data at init, and the CostMapCache
 * comes from the request parameter costMapCache. A marker keyed by the parent node id is set after
 * a match, and once it is set, other nodes under the same parent skip the lookup.
 */
package ru.seltevo.bgbilling.kernel.base.phone.server;

import seltevo.billing.server.tariff.DefaultTariffTreeNode;
import seltevo.billing.server.tariff.TariffRequest;

import java.math.BigDecimal;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.base.phone.common.bean.CostMapItem;
import ru.seltevo.bgbilling.kernel.base.phone.common.bean.GeographicCode;
import ru.seltevo.common.Utils;

public class CostMapTariffTreeNode
    extends DefaultTariffTreeNode
{
    private static final Logger logger = Logger.getLogger( CostMapTariffTreeNode.class );

    private int costMapId = -1;

    @Override
    public void init( String data, int deep, int nodeId )
    {
        super.init( data, deep, nodeId );
        Map<String, String> params = getDataInHash();

        // A missing or unparsable costMapId becomes -1. Unless a loaded map has that id, the
        // lookup then records a "not found" error.
        costMapId = Utils.parseInt( params.get( "costMapId" ), -1 );
    }

    @Override
    public void processRequest( TariffRequest request )
    {
        // A reset request skips matching and is passed straight to the children.
        if( "reset".equals( request.getRequestParam( "action" ) ) )
        {
            processForChilds( request );
            return;
        }

        String phone = (String)request.getRequestParam( "phone" );
        String paramName = "c_m_a_" + _parent.getId();
        String costMapAccepted = (String) request.getResponseParam( paramName );

        // Skipped when no phone number is given or another node under the same parent already
        // matched.
        if( Utils.notBlankString( phone ) && costMapAccepted == null )
        {
            try
            {
                CostMapCache cmc = (CostMapCache) request.getRequestParam( "costMapCache" );

                CostMapItem root = cmc.getTree( costMapId );
                if( root != null )
                {
                    CostMapItem item = root.findCode( phone );
                    // An entry with a null cost counts as no match: nothing is set, children are
                    // not run and the marker stays unset.
                    if( item != null && item.getCost() != null )
                    {
                        // сохраняем значение полученное для более выского уровня иерархии
                        BigDecimal parentCost = (BigDecimal) request.getResponseParam( "costMapCost" );

                        // Children see this node's cost. Afterwards the outer value is put back,
                        // or removed if there was none, so the override lasts only for this
                        // subtree.
                        request.setResponseParam( "costMapCost", item.getCost() );
                        request.setResponseParam( "costMapItemId_", item.getId() );

                        GeographicCode code = cmc.getGeographicCode().findCode( phone );
                        // The destination is set only for a positive id and, unlike the cost, is
                        // not restored after the children run.
                        if( code != null && code.getDestinationId() > 0 )
                            request.setResponseParam( "dest", code.getDestinationId() );

                        processForChilds( request );

                        // восстанавливаем оригинальное значение costMapCost
                        if( parentCost == null )
                            request.dropResponseParam( "costMapCost" );
                        else
                            request.setResponseParam( "costMapCost", parentCost );

                        // Set only after a successful match, so a node whose lookup finds nothing
                        // leaves siblings free to try.
                        request.setResponseParam( paramName, "true" );
                    }
                }
                else
                {
                    request.addError( "CostMap with id=" + costMapId + " not found!" );
                }
            }
            catch( BGException e )
            {
                // The error is recorded on the request and logged. Children are not run and the
                // marker is not set.
                request.addError( e.getMessage() );
                logger.error( e.getMessage(), e );
            }
        }
    }
}
