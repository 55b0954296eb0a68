/*
 * Runs an action outside a servlet container call: parameters come from a map, output goes to a
 * given byte stream, and the action is dispatched through a new ActionHandler. That handler gets
 * the global setup, no web mode (so isView is true), no servlet context and user id 0.
 */
package ru.seltevo.bgbilling.kernel.container.web.action;

import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.ssi.ByteArrayServletOutputStream;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.xml.strategy.MarshallerStrategy;

public class ActionPerformer
{
	public static final void performAction(
			Class<? extends AbstractAction> clazz,
			Element rootNode,
			final Map<String, String> requestParams,
			int cid,
			final ByteArrayServletOutputStream os,
			MarshallerStrategy strategy
					) throws Exception
	{
		// Only getParameter is overridden, so parameter lookups through ActionRequest.get read the
		// map.
		HttpServletRequest request = new org.apache.catalina.connector.Request()
		{
			@Override
			public String getParameter( String name )
			{
				return requestParams.get( name );
			}
		};
		( (org.apache.catalina.connector.Request)request ).setContext( new org.apache.catalina.core.StandardContext() );

		@SuppressWarnings ("serial")
		class MyResponse extends org.apache.catalina.connector.Response
		{
			public MyResponse()
			{
				this.outputBuffer = new org.apache.catalina.connector.OutputBuffer();
			}

			// Anything the action writes to the response body lands in os.
			@Override
			public ServletOutputStream getOutputStream() throws java.io.IOException
			{
				return os;
			}

		}

		;
		HttpServletResponse response = new MyResponse();
		( (org.apache.catalina.connector.Response)response ).setCoyoteResponse( new org.apache.coyote.Response() );
		ActionHandler handler = new ActionHandler( strategy );
		handler.handle( clazz, Setup.getSetup(), null, rootNode, request, response, null, cid, 0 );
	}
}
