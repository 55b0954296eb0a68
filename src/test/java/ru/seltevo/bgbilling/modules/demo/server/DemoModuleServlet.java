/*
 * Answers GET requests in plain text with the state that Module keeps in its static fields. With
 * an events parameter it returns the recorded event lines; otherwise it returns the start line.
 */
package ru.seltevo.bgbilling.modules.demo.server;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet of the demo module, mapped to /demo-module by its module.xml.
 */
public class DemoModuleServlet
	extends HttpServlet
{
	@Override
	protected void doGet( HttpServletRequest req, HttpServletResponse resp )
		throws IOException
	{
		resp.setContentType( "text/plain; charset=UTF-8" );
		// Any value of events, even an empty one, selects the event list; only a missing parameter
		// falls through.
		if( req.getParameter( "events" ) != null )
		{
			resp.getWriter().write( String.join( "\n", Module.events ) );
			return;
		}
		resp.getWriter().write( "demo module started: " + Module.started );
	}
}
