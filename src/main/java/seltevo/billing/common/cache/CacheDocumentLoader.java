/*
 * Base for classes that build a cached XML document for one key. loadDocument sets up the
 * inherited action state with the request objects and the target element, runs the subclass's
 * doDocument, and always releases the connection afterwards.
 */
package seltevo.billing.common.cache;

import seltevo.billing.server.ActionBase;

import java.sql.SQLException;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.server.util.Setup;

public abstract class CacheDocumentLoader extends ActionBase
{
	public void loadDocument( String key, Setup setup, Element rootNode, HttpServletRequest request, HttpServletResponse response, ServletContext servletContext ) throws SQLException
	{
		try
		{
			super.init(setup, rootNode, request, response, servletContext);
			doDocument( key );
		}
		finally
		{
			// Runs in finally, so the connection is released even when init or doDocument throws
			// an SQLException.
			super.freeConnection();
		}
	}

	/**
	 * Must append its output under the root element passed to init; CacheManager stores the whole
	 * enclosing document.
	 */
	protected abstract void doDocument( String key ) throws SQLException;

	public void doAction() {
	}
}
