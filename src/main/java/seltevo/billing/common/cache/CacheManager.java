/*
 * Keeps one shared cache of XML documents per key and sends them to clients by version. The
 * constructor reads key-to-class loader pairs from plugin extensions and from installed modules.
 * getXML reads the "cache_directory" request parameter and builds any missing document through its
 * loader class. For each key it writes a document element carrying the current version, and
 * includes the content only when the client's version differs. The request objects are kept in
 * fields by init so that loads started from getXML can reuse them.
 */
package seltevo.billing.common.cache;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.kernel.module.common.bean.BGInstalledModule;
import ru.seltevo.bgbilling.kernel.module.server.ModuleCache;
import ru.seltevo.bgbilling.kernel.plugin.common.BGPlugInElement;
import ru.seltevo.bgbilling.kernel.plugin.common.BGPluginManagerBase;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.XMLUtils;

public class CacheManager
{
	private static CacheManager cacheManager = null;
	
	/**
	 * Synchronized wrapper, so single get, put and remove calls stay atomic when removeDocument
	 * runs outside the synchronized getXML.
	 */
	private Map<String, CacheItem> cacheMap = Collections.synchronizedMap( new HashMap<String, CacheItem>() );
	/**
	 * Maps a cache key to a loader class name; filled once in the constructor, where a later entry
	 * with the same key replaces an earlier one.
	 */
	private Map<String, String> docLoadersMap = new HashMap<String, String>();
	
	/**
	 * These four fields hold the arguments of the latest getXML call and are read by getCacheItem
	 * when a load is needed.
	 */
	Setup setup;
    HttpServletRequest request;
    HttpServletResponse response;
    ServletContext servletContext;
	
	private CacheManager()
	{
		loadDocLoaders();
	}
	
	private void init( Setup setup, HttpServletRequest request, HttpServletResponse response, ServletContext servletContext )
	{
		this.setup = setup; 
        this.request = request;
        this.response = response;
        this.servletContext = servletContext;
	}
	
	public static CacheManager getCacheManager()
	{
		if( cacheManager == null)
			cacheManager = new CacheManager();
		return cacheManager;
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
	
	/**
	 * On a miss it loads and looks the key up again; the result stays null if loading failed,
	 * because loadDocument then stores nothing.
	 */
	private CacheItem getCacheItem( String key, long version )
	{
		CacheItem cacheItem = get( key );
		if( cacheItem == null )
		{
			loadDocument( key, setup, request, response, servletContext );
			cacheItem = get( key );
		}
		return cacheItem;
	}
	
	public synchronized void getXML( Setup setup, Element rootNode, HttpServletRequest request, HttpServletResponse response, ServletContext servletContext )
	{
		init( setup, request, response, servletContext );
		
		// Expected as key:version pairs joined by ';', e.g. "a:0;b:42" gives key a with version 0
		// and key b with version 42.
		String dirList = request.getParameter( "cache_directory" );
		
		if( dirList != null )
		{
			String[] dirs = dirList.split( ";" );
			Element xml = XMLUtils.createElement( rootNode, "cache_directory" );
			for( int i = 0; i < dirs.length; i++ )
			{
				String[] dir = dirs[i].split(":");
				// Each entry needs a ':' followed by a decimal number, otherwise indexing or
				// number parsing throws out of getXML.
				loadXML( xml, dir[0], new Long( dir[1] ) );
			}
		}
	}
	
	private void loadXML( Element xml, String key, long version )
	{
		CacheItem item = getCacheItem( key, version );
		if( item != null )
		{
			Element docElement = XMLUtils.createElement( xml, "document" );
			docElement.setAttribute( "key", key );
			docElement.setAttribute( "version", String.valueOf( item.getVersion()) );
			// Example: the client sends b:42 and the cached version is 42, so only key and version
			// are written; the client sends 0, so the content is copied too.
			if( item.getVersion() != version )
			{
				Document itemDocument = item.getDocument();
				if( itemDocument != null )
				{
					Document ownerDocument = docElement.getOwnerDocument(); 
					// importNode makes a deep copy owned by the reply document, leaving the cached
					// document untouched; the first child is the "data" element built in
					// loadDocument.
					docElement.appendChild( ownerDocument.importNode( itemDocument.getFirstChild(), true ) );
				}
			}
		}
	}
	
	/**
	 * Instantiates the loader reflectively, so the class needs a public no-argument constructor.
	 * Any exception, including a key with no registered class, is printed, nothing is cached, and
	 * null is returned, so the next request tries again.
	 */
	private CacheItem loadDocument( String key, Setup setup, HttpServletRequest request, HttpServletResponse response, ServletContext servletContext )
	{
		CacheItem cacheItem = null;
		
		try
		{
			String className = docLoadersMap.get( key );
			CacheDocumentLoader loader = (CacheDocumentLoader) Class.forName( className ).newInstance();
			
			Document doc = XMLUtils.newDocument();
			Element rootNode = doc.createElement( "data" );
			doc.appendChild( rootNode );
			
			loader.loadDocument( key, setup, rootNode, request, response, servletContext );
			
			cacheItem = new CacheItem();
			
			cacheItem.setDocument( doc );
			cacheItem.setKey( key );
			// The version is the build time in milliseconds, so a document rebuilt after
			// removeDocument gets a new version and clients holding the old one receive its
			// content.
			cacheItem.setVersion( System.currentTimeMillis() );
			
			put( cacheItem );
		}
		catch( Exception ex )
		{
			ex.printStackTrace();
		}
		return cacheItem;
	}
	
	private void put( CacheItem cacheItem )
	{
		if( cacheItem != null )
			cacheMap.put( cacheItem.getKey(), cacheItem );
	}
	
	private CacheItem get( String key )
	{
		CacheItem cacheItem = null;
		if( key != null )
			cacheItem = cacheMap.get(key);
		return cacheItem;
	}
	
	private long getVersion( String key )
	{
		return getVersion( get( key ) );
	}
	
	private long getVersion( CacheItem cacheItem )
	{
		// -1 marks a missing item, so checkVersion(key, -1) is true for an uncached key.
		long version = -1;
		if( cacheItem != null )
		{
			version = cacheItem.getVersion();
		}
		return version;
	}
	
	public boolean checkVersion( String key, long version )
	{
		if( version == getVersion( key ) )
			return true;
		else
			return false;
	}
	
	public boolean checkVersion( CacheItem cacheItem, long version )
	{
		if( version == getVersion( cacheItem ) )
			return true;
		else
			return false;
	}
	
	private void loadDocLoaders()
	{
		// Plugin extensions are read first and installed modules second, so a module loader
		// overrides a plugin loader with the same key.
		for( BGPlugInElement extension : BGPluginManagerBase.getManager().getExtensions("seltevo.billing.common.cache.CacheManager", false) )
		{
			loadDocLoader( extension.getElement() );
		}
		for( BGInstalledModule instModule : ModuleCache.getInstance().getInstalledModulesList() )
		{
			Element extension = instModule.getExtensionMap().get( "seltevo.billing.common.cache.CacheManager" );
			if( extension != null )
			{
				loadDocLoader( extension );
			}
		}
	}
	
	private void loadDocLoader(Element element)
	{
		for( Element loader : XMLUtils.selectElements(element, "loader") )
		{
			String key = loader.getAttribute("key");
			String className = loader.getAttribute("class");
			if( key != null && className != null )
			{
				docLoadersMap.put( key, className );
			}
		}
	}
}
