package ru.seltevo.common.server.filters;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * Sets the character encoding of requests (init-param "encoding"). With init-param "ignore" set
 * to false it replaces an encoding the client sent; by default such an encoding is kept.
 */
public class SetCharacterEncodingFilter
	implements Filter
{
	protected String encoding = null;

	protected boolean ignore = true;

	@Override
	public void init( FilterConfig filterConfig )
		throws ServletException
	{
		this.encoding = filterConfig.getInitParameter( "encoding" );
		String value = filterConfig.getInitParameter( "ignore" );
		// Only a missing value, "true" or "yes" (in any case) keeps ignore on. Any other value,
		// for example "no" or "1", turns it off.
		this.ignore = value == null || "true".equalsIgnoreCase( value ) || "yes".equalsIgnoreCase( value );
	}

	@Override
	public void doFilter( ServletRequest request, ServletResponse response, FilterChain chain )
		throws IOException, ServletException
	{
		// This must run before any parameter is read, because setCharacterEncoding has no effect
		// once the body has been read.
		if( encoding != null && ( !ignore || request.getCharacterEncoding() == null ) )
		{
			request.setCharacterEncoding( encoding );
		}
		chain.doFilter( request, response );
	}

	@Override
	public void destroy()
	{
		this.encoding = null;
	}
}
