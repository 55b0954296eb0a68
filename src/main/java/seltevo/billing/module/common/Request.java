/*
 * Collects the parameters of one executer request and turns them into a form body.
 * TransferData.postData adds user and pswd to this same map, then sends getUrlEncoded as the POST
 * body.
 */
package seltevo.billing.module.common;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Запрос к серверу биллинга (executer): модуль, действие и параметры.
 */
public class Request
{
	/**
	 * LinkedHashMap keeps insertion order, so parameters set first are encoded first. Setting a
	 * name again replaces its value but keeps its place.
	 */
	private final Map<String, String> attributes = new LinkedHashMap<String, String>();

	public void setModule( String module )
	{
		setAttribute( "module", module );
	}

	public void setAction( String action )
	{
		setAttribute( "action", action );
	}

	public void setAttribute( String name, Object value )
	{
		// A null value removes the name, so it is left out of the encoded body.
		if( value == null )
		{
			attributes.remove( name );
		}
		else
		{
			attributes.put( name, String.valueOf( value ) );
		}
	}

	public String getAttribute( String name )
	{
		return attributes.get( name );
	}

	public Map<String, String> getAttributes()
	{
		return attributes;
	}

	/**
	 * Параметры в виде application/x-www-form-urlencoded (UTF-8).
	 */
	public String getUrlEncoded()
	{
		StringBuilder sb = new StringBuilder();
		try
		{
			for( Map.Entry<String, String> e : attributes.entrySet() )
			{
				if( sb.length() > 0 )
				{
					sb.append( '&' );
				}
				sb.append( URLEncoder.encode( e.getKey(), "UTF-8" ) ).append( '=' ).append( URLEncoder.encode( e.getValue(), "UTF-8" ) );
			}
		}
		catch( UnsupportedEncodingException e )
		{
			throw new IllegalStateException( e );
		}
		return sb.toString();
	}
}
