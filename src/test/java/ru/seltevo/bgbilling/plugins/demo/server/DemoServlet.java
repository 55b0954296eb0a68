package ru.seltevo.bgbilling.plugins.demo.server;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet of the demo plugin, mapped to /demo by its plugin.xml.
 */
public class DemoServlet
	extends HttpServlet
{
	@Override
	protected void doGet( HttpServletRequest req, HttpServletResponse resp )
		throws IOException
	{
		resp.setContentType( "text/plain; charset=UTF-8" );
		// greeting stays empty until onInitServer runs, so an earlier request gets "demo plugin: "
		// alone.
		resp.getWriter().write( "demo plugin: " + PluginServerListener.greeting );
	}
}
