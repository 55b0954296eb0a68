/*
 * Per-request context that adds the servlet request, response and servlet context, the XML root
 * node, the action's ActionInfo and the web mode to a ServerContext built from setup, connections,
 * module id and user id. ActionHandler creates one for each call, installs it as the thread
 * context and destroys it afterwards.
 */
package ru.seltevo.bgbilling.kernel.container.web.action;

import seltevo.billing.server.ActionResultContentType;

import javax.naming.Context;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Node;

import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.sql.ConnectionSet;

public class ActionContext extends ServerContext
{
	protected final HttpServletRequest request;
	protected final HttpServletResponse response;
	protected final ServletContext servletContext;
	protected final Node rootNode;
	protected final ActionInfo instance;
	protected final Object webMode;

	public ActionContext( Context environment, Setup setup, ConnectionSet connectionSet, int moduleId, int userId, HttpServletRequest request, HttpServletResponse response, ServletContext servletContext, Object webMode, Node rootNode, ActionInfo instance )
	{
		super( setup, connectionSet, moduleId, userId );
		this.request = request;
		this.response = response;
		this.servletContext = servletContext;
		this.rootNode = rootNode;
		this.instance = instance;
		this.webMode = webMode;
	}

	public ServletContext getServletContext()
	{
		return servletContext;
	}


	public HttpServletRequest getRequest()
	{
		return request;
	}

	public HttpServletResponse getResponse()
	{
		return response;
	}

	public Node getRootNode()
	{
		return rootNode;
	}

	/**
	 * True when no web mode is given or it is html or jsp; any other content type returns false.
	 */
	public boolean isView()
	{
		if( webMode != null && !ActionResultContentType.html.isEquals( webMode ) && !ActionResultContentType.jsp.isEquals( webMode ) )
		{
			return false;
		}
		return true;
	}
}
