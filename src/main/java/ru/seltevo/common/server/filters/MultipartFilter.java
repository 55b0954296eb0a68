/*
 * Picks an upload directory once in init and then, for each HTTP request whose content type starts
 * with multipart/form-data, replaces the request with a MultipartWrapper over that directory
 * before passing it down the chain. Every other request goes on unchanged.
 */
package ru.seltevo.common.server.filters;

import java.io.File;
import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import ru.seltevo.common.server.multipart.MultipartWrapper;

/**
 * Wraps multipart/form-data requests in a MultipartWrapper, so their fields are read with
 * getParameter and their files are saved into a directory: init-param "saveDirectory", else the
 * web application's temporary directory, else java.io.tmpdir.
 */
public class MultipartFilter
	implements Filter
{
	/**
	 * Set once in init and then only read by every doFilter call.
	 */
	private String saveDirectory;

	@Override
	public void init( FilterConfig filterConfig )
		throws ServletException
	{
		saveDirectory = filterConfig.getInitParameter( "saveDirectory" );
		if( saveDirectory == null )
		{
			Object tempDir = filterConfig.getServletContext() != null
				? filterConfig.getServletContext().getAttribute( "javax.servlet.context.tempdir" ) : null;
			// The container attribute is used only when it is a File; any other value, or none,
			// falls back to the system property.
			saveDirectory = tempDir instanceof File ? ( (File)tempDir ).getAbsolutePath() : System.getProperty( "java.io.tmpdir" );
		}
		new File( saveDirectory ).mkdirs();
	}

	@Override
	public void doFilter( ServletRequest request, ServletResponse response, FilterChain chain )
		throws IOException, ServletException
	{
		if( request instanceof HttpServletRequest )
		{
			String type = request.getContentType();
			// Lowercased so that "Multipart/Form-Data; boundary=x" also matches; parameters after
			// the media type do not affect the prefix test.
			if( type != null && type.toLowerCase().startsWith( "multipart/form-data" ) )
			{
				request = new MultipartWrapper( (HttpServletRequest)request, saveDirectory );
			}
		}
		chain.doFilter( request, response );
	}

	@Override
	public void destroy()
	{}
}
