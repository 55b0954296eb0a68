/*
 * Client-side store of the documents received from the server cache. getDocument looks in a server
 * reply for the document element with the requested key. It replaces the stored item when the
 * reply's version differs from the local one, then returns the stored document. getVersion reports
 * 0 for a key it does not hold, and a server version built from the clock never equals 0.
 */
package seltevo.billing.common.cache;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import ru.seltevo.common.XMLUtils;

public class CacheManagerClient
{
	private static CacheManagerClient cacheManager = null;
	
	private Map<String, CacheItem> cacheMap = new HashMap<String, CacheItem>();
	
	private CacheManagerClient()
	{
	}
	
	public static CacheManagerClient getCacheManager()
	{
		if( cacheManager == null)
			cacheManager = new CacheManagerClient();
		return cacheManager;
	}
	
	public long getVersion( String key )
	{
		long version = 0;
		CacheItem item = get( key );
		if( item != null )
			version = item.getVersion();
		return version;
	}
	
	public boolean removeDocument( String key )
	{
		boolean result = false;
		if( key != null )
		{
			CacheItem cacheItem = cacheMap.remove( key );
			result = cacheItem != null ? true : false;
		}
		return result;
	}
	
	private CacheItem get( String key )
	{
		CacheItem cacheItem = null;
		if( key != null )
		{
			cacheItem = cacheMap.get( key );
		}
		return cacheItem;
	}
	
	private void put( CacheItem cacheItem )
	{
		if( cacheItem != null )
			cacheMap.put( cacheItem.getKey(), cacheItem );
	}
	
	public Document getDocument( Document doc, String key )
	{
		// A null reply means read from the store only; the key must already be stored, or get
		// returns null and getDocument throws.
		if( doc == null )
			return get( key ).getDocument();
		
		long ourVersion = getVersion( key );
		Collection<Element> list = XMLUtils.selectElements( doc.getDocumentElement(), "cache_directory/document" );
		
		for( Element item : list )
		{
			String itemKey = item.getAttribute( "key" );
			if( itemKey.equals(key) )
			{
				long version = new Long(item.getAttribute( "version" ));
				
				// When the versions match, the server sends no content, so the stored item is
				// reused as it is.
				if( ourVersion != version )
				{
					CacheItem cacheItem = new CacheItem();
					cacheItem.setKey( key );
					cacheItem.setVersion( version );
					
					// The first child is the server's "data" element, copied into a new document
					// so that the stored copy does not depend on the reply.
					Node cacheData = item.getFirstChild();
					Document cacheDoc = XMLUtils.newDocument();
					cacheDoc.appendChild( cacheDoc.importNode(cacheData, true) );
					cacheItem.setDocument( cacheDoc );
					put( cacheItem );
				}
				
				return get(key).getDocument();
			}
		}
		
		// Reached when the reply has no entry for the key.
		return null;
	}
}
