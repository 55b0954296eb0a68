package seltevo.billing.common.cache;

import org.w3c.dom.Document;

/**
 * Cached directory document with its key and version (load time in milliseconds).
 */
public class CacheItem
{
	private String key;
	/**
	 * Load time in milliseconds, 0 until set, so a larger value means a later load.
	 */
	private long version;
	private Document document;

	public String getKey()
	{
		return key;
	}

	public void setKey( String key )
	{
		this.key = key;
	}

	public long getVersion()
	{
		return version;
	}

	public void setVersion( long version )
	{
		this.version = version;
	}

	public Document getDocument()
	{
		return document;
	}

	public void setDocument( Document document )
	{
		this.document = document;
	}
}
