package seltevo.billing.server.tariff;

import java.util.Map;

import ru.seltevo.common.Utils;

/**
 * узел дерева модуля тарификации телефонии, который проверяет зону, установленную в ответе реквеста,
 * и передает реквест потомкам при совпадении.
 */
public class NZoneTariffTreeNode extends DefaultTariffTreeNode
{
	private int zone;

	public void init( String data, int deep, int nodeId )
	{
		super.init( data, deep, nodeId );
		
		Map<String, String> map = getDataInHash();
		
		zone = Utils.parseInt( map.get("zone"), 0 );	
	}

	public void processRequest( TariffRequest p_request )
	{
		String action = ( String )p_request.getRequestParam( "action" );
		Integer requestZone = ( ( Integer )p_request.getResponseParam( "zone" ) );

		// Matches the zone written to the response by a prefix node, or any reset request.
		if( ( requestZone != null && requestZone.intValue() == zone ) || ( action != null && action.equals( "reset" ) ) )
		{
			// Clears acceptance so that children which check wasAccepted still run.
			p_request.setNoAccepted();
			processForChilds( p_request );
		}
	}
}
