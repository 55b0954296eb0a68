/*
 * Parses the nas_list setting into a set of NAS ids and puts that set into the request as nas_set.
 * It never passes the request to its children.
 */
package seltevo.billing.server.tariff;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.seltevo.common.Utils;

public class NasFilterTariffTreeNode extends DefaultTariffTreeNode
{
	private Set<Integer> nasSet = Collections
	                    .synchronizedSet(new HashSet<Integer>());

    public void init( String data, int deep, int nodeId )
    {
        super.init( data, deep, nodeId );

        Map<String, String> dataHash = getDataInHash();
        List<Integer> nases = Utils.toIntegerList( dataHash.get( "nas_list" ) );
        nasSet.addAll( nases );
    }

	public void processRequest( TariffRequest p_request )
	{
		// The node's own set object is passed to setRequestParam.
		p_request.setRequestParam( "nas_set", nasSet );
	}
}
