/*
 * Wraps each HTTP request so that every parameter lookup returns its value passed through clean,
 * which swaps four markup characters for character references. The filter keeps no state, and
 * non-HTTP requests are not wrapped. The wrapper reads from the wrapped request on each call, so
 * the stored parameters themselves stay as sent.
 */
package ru.seltevo.common.server.filters;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * Escapes the characters that make markup (&lt; &gt; " ') in request parameters, so values put
 * into a page cannot inject script.
 */
public class XSSFilter
	implements Filter
{
	@Override
	public void init( FilterConfig filterConfig )
		throws ServletException
	{}

	@Override
	public void doFilter( ServletRequest request, ServletResponse response, FilterChain chain )
		throws IOException, ServletException
	{
		if( request instanceof HttpServletRequest )
		{
			request = new XSSRequestWrapper( (HttpServletRequest)request );
		}
		chain.doFilter( request, response );
	}

	@Override
	public void destroy()
	{}

	/**
	 * The value with &lt; &gt; " ' written as character references; null stays null.
	 */
	protected static String clean( String value )
	{
		if( value == null )
		{
			return null;
		}
		// Built lazily: while no character needs escaping, no copy is made and the original string
		// is returned, so most values cost only one scan.
		StringBuilder sb = null;
		for( int i = 0, n = value.length(); i < n; i++ )
		{
			char c = value.charAt( i );
			String replacement;
			switch( c )
			{
				case '<':
					replacement = "&lt;";
					break;
				case '>':
					replacement = "&gt;";
					break;
				case '"':
					replacement = "&quot;";
					break;
				case '\'':
					replacement = "&#39;";
					break;
				default:
					replacement = null;
			}
			if( replacement != null )
			{
				if( sb == null )
				{
					// On the first replaced character, the untouched prefix is copied. For "a<b",
					// at i=1 sb holds "a", then gets "&lt;", then "b", giving "a&lt;b".
					sb = new StringBuilder( n + 16 ).append( value, 0, i );
				}
				sb.append( replacement );
			}
			else if( sb != null )
			{
				sb.append( c );
			}
		}
		return sb != null ? sb.toString() : value;
	}

	private static class XSSRequestWrapper
		extends HttpServletRequestWrapper
	{
		XSSRequestWrapper( HttpServletRequest request )
		{
			super( request );
		}

		@Override
		public String getParameter( String name )
		{
			return clean( super.getParameter( name ) );
		}

		@Override
		public String[] getParameterValues( String name )
		{
			String[] values = super.getParameterValues( name );
			if( values == null )
			{
				return null;
			}
			String[] result = new String[values.length];
			for( int i = 0; i < values.length; i++ )
			{
				result[i] = clean( values[i] );
			}
			return result;
		}

		/**
		 * Built fresh on each call through the overridden getParameterValues, so every value array
		 * in the result is cleaned and the wrapped request's map is left unmodified.
		 */
		@Override
		public Map<String, String[]> getParameterMap()
		{
			Map<String, String[]> result = new HashMap<String, String[]>();
			for( Map.Entry<String, String[]> e : super.getParameterMap().entrySet() )
			{
				result.put( e.getKey(), getParameterValues( e.getKey() ) );
			}
			return result;
		}
	}
}
