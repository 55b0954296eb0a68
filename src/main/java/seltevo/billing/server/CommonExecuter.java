/*
 * Abstract servlet base that holds helpers shared by request-handling subclasses: locating an
 * action class for a module, taking credentials from Basic auth or request parameters, writing
 * error details into an XML result, reading parameters, and sending a DOM with an xml-stylesheet
 * instruction. setup is never assigned here, so a subclass must set it before findAction,
 * getLoginAndPassword or sendXmlWithXSLTInstuction run. init keeps the servlet context before
 * handing the config to HttpServlet.
 */
package seltevo.billing.server;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Enumeration;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

import ru.seltevo.bgbilling.kernel.container.web.action.XSLManager;
import ru.seltevo.bgbilling.kernel.dynamic.server.DynamicClassManager;
import ru.seltevo.bgbilling.kernel.plugin.server.BGPluginManagerServer;
import ru.seltevo.bgbilling.kernel.plugin.server.BGPluginServer;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.io.Base64;

public abstract class CommonExecuter extends HttpServlet
{
	protected static final Logger logger = Logger.getLogger( CommonExecuter.class);
	public static final String TRANSFORMER_PARAMETERS = "seltevo.billing.server.transformer.parameters";
	protected Setup setup;
	protected ServletContext servletContext;
	protected final XSLManager xslManager = XSLManager.getInstance();

	protected CommonExecuter()
	{
	}

	@Override
	public void init( javax.servlet.ServletConfig config ) throws javax.servlet.ServletException
	{
		servletContext = config.getServletContext();
		super.init( config );
	}

	/**
	 * Resolves the class named prefix+action, returning the first match and null when none is
	 * found. Every lookup failure is swallowed.
	 */
	protected Class<?> findAction( String moduleId, String prefix, String action)
	{
		Class<?> res = null;
		try
		{
			// A configured override wins over all package searches. For example, moduleId "5",
			// prefix "Get", action "List" reads the key "dynaction:5.GetList".
			String dynaction = setup.get( "dynaction:" + moduleId + "." + prefix + action);
			if( dynaction != null)
			{
				res = DynamicClassManager.getInstance().loadClass( dynaction);
				return res;
			}

			// The servlet context is expected to hold a map from module id to server package. If
			// that map has no entry, the plugin manager's server package for the module is used
			// instead.
			@SuppressWarnings("unchecked")
            Map<String, String> modulesMap = (Map<String, String>)getServletContext().getAttribute( "installed_modules_map");
			String modulePackServer = modulesMap.get( moduleId);
			if( modulePackServer == null)
			{
				BGPluginServer plugin = BGPluginManagerServer.getManager_2().getPlugin( moduleId);
				if( plugin != null)
				{
					modulePackServer = plugin.getPackServer();
				}
			}

			if( modulePackServer != null)
			{
				try
				{
					// Each Class.forName below runs only if the earlier ones found nothing. The
					// order is the module's own package, then three naming patterns built from
					// moduleId, then the kernel package.
					res = Class.forName( modulePackServer + ".action." + prefix + action);
				}
				catch( Exception e)
				{
				}
			}

			if( res == null)
			{
				try
				{
					res = Class.forName( "seltevo.billing.server." + moduleId + ".action." + prefix + action);
				}
				catch( Exception e)
				{
				}
			}

			if( res == null)
			{
				try
				{
					res = Class.forName( "ru.seltevo.bgbilling.modules." + moduleId + ".server.action." + prefix + action);
				}
				catch( Exception e)
				{
				}
			}

			if( res == null)
			{
				try
				{
					res = Class.forName( moduleId + ".server.action." + prefix + action);
				}
				catch( Exception e)
				{
				}
			}

			if( res == null)
			{
				try
				{
					res = Class.forName( "ru.seltevo.bgbilling.kernel." + moduleId + ".server.action." + prefix + action);
				}
				catch( Exception e)
				{
				}
			}

			// As a last resort, a new <package>.Module instance is created and its declared server
			// packages are searched in order.
			if( res == null && modulePackServer != null)
			{
				// пробуем поискать класс в зарегистрированных пакетах
				ApplicationModule am = Utils.newInstance( modulePackServer + ".Module", ApplicationModule.class);
				String[] packs = am.getServerPackages();
				if( packs != null)
				{
					for( String pack : packs)
					{
						try
						{
							res = Class.forName( pack + ".action." + prefix + action);
							// The break runs only after forName succeeds, so the first package
							// holding the class wins.
							break;
						}
						catch( Exception e)
						{
						}
					}
				}
			}
		}
		catch( Exception e)
		{
		}

		return res;
	}

	// получим из заголовка строку аутентификации
	protected void getLoginAndPassword( HttpServletRequest request)
	{
		String userName = null;
		String userPswd = null;

		// получим из заголовка строку аутентификации
		String authorization = request.getHeader( "Authorization");

		if( authorization != null && authorization.startsWith( "Basic "))
		{
			// Removes the "Basic " prefix, six characters long, before decoding.
			authorization = authorization.substring( 6).trim();
			String unencoded = Base64.decode( authorization, "UTF-8");

			int colon = unencoded.indexOf( ':');
			// The split is at the first colon, so the password may itself contain colons. colon >
			// 0 rejects an empty user name.
			if( colon > 0)
			{
				try
				{
					String encoding = setup.get( "encoding", "UTF-8");

					userName = unencoded.substring( 0, colon);
					userName = Utils.charsetConvert( userName, encoding);
					userPswd = unencoded.substring( colon + 1);
					userPswd = Utils.charsetConvert( userPswd, encoding);
				}
				catch( Exception ex)
				{
					userName = null;
					userPswd = null;
					ex.printStackTrace();
				}
			}
		}

		// Request parameters fill whichever of the two values the header did not supply.
		if( userName == null)
		{
			String value = request.getParameter( "user");
			if( value != null)
			{
				userName = value;
			}
		}

		if( userPswd == null)
		{
			String value = request.getParameter( "pswd");
			if( value != null)
			{
				userPswd = value;
			}
		}

		// Attributes are set only for values found, so callers must treat a missing attribute as
		// no credential.
		if( userName != null)
		{
			request.setAttribute( "userName", userName);
		}

		if( userPswd != null)
		{
			request.setAttribute( "userPswd", userPswd);
		}
	}

	/**
	 * Добавляет в rootNode данные по ошибке
	 * 
	 * @param rootNode - узел куда добавляем информацию об ошибке
	 */
	protected void setErrorStatus( HttpServletRequest request, Element rootNode, String message)
	{
		if( message == null)
		{
			message = "Неизвестная ошибка ...";
		}

		// The hash is masked to an unsigned 32-bit decimal, so equal messages get equal codes. For
		// example, a hashCode of -1 gives "4294967295".
		String errCode = String.valueOf( (long)message.hashCode() & 0xFFFFFFFFL);
		rootNode.setAttribute( "status", "error");
		rootNode.setAttribute( "errcode", errCode);

		XMLUtils.createTextNode( rootNode, message);

		request.setAttribute( "errorStatus", new Object[] { errCode, message});

		try
		{
			// The header is added only when a "response" request attribute is present. The message
			// is Base64-encoded from UTF-8 so that it fits in an HTTP header, and any failure here
			// is ignored.
			HttpServletResponse response = (HttpServletResponse)request.getAttribute( "response");
			if( response != null)
			{
				response.setHeader( "bgbilling-error", Base64.encode( message, "UTF-8"));
			}
		}
		catch( Exception e)
		{
		}
	}

	protected void rememberBackUrl( HttpServletRequest request)
	{
		String backUrl = request.getParameter( "backUrl");
		if( !Utils.isEmptyString( backUrl))
		{
			// getSession() creates a session if none exists, but only when a non-empty backUrl was
			// sent.
			request.getSession().setAttribute( "backUrl", backUrl);
		}
	}

	protected String getRequestParameters( String unknownValue, HttpServletRequest request, String... params)
	{
		String result = null;
		for( String param : params)
		{
			// The first named parameter present wins, even if its value is empty. unknownValue is
			// returned when none is present or no names are given.
			if( (result = request.getParameter( param)) != null)
			{
				break;
			}
		}
		return result == null ? unknownValue : result;
	}

	/**
	 * Формирует строку из всех параметров запроса.
	 * 
	 * @param request
	 * @param addAuthInf - добавить ли к трассе имя пользователя и его пароль
	 * @return параметры запроса в читабельной виде
	 */
	protected String getQueryString( HttpServletRequest request, boolean addAuthInf)
	{
		StringBuffer txt = new StringBuffer();
		Enumeration<?> en = request.getParameterNames();

		while( en.hasMoreElements())
		{
			String name = (String)en.nextElement();

			if( !addAuthInf && ("user".equals( name) || "pswd".equals( name)))
			{
				continue;
			}

			// Writes one "name => value" line per parameter, with only the first value of a
			// repeated parameter.
			txt.append( name).append( " => ").append( request.getParameter( name)).append( "\n");
		}

		return txt.toString();
	}

	protected void sendXmlWithXSLTInstuction( HttpServletRequest request, HttpServletResponse response, String enc, Document document,
			String xsltTemplate) throws IOException, SAXException
	{
		StringBuilder xsltPath = new StringBuilder( 60);

		// Secure requests prefer the https stylesheet base and fall back to the plain one, then to
		// the built-in default. The template name is appended to whichever base is chosen.
		if( request.isSecure())
			xsltPath.append( setup.getPathProperty( "web.xslt.https", setup.getPathProperty( "web.xslt", "http://127.0.0.1:8080/bgbilling/xsl/")));
		else
			xsltPath.append( setup.getPathProperty( "web.xslt", "http://127.0.0.1:8080/bgbilling/xsl/"));

		xsltPath.append( xsltTemplate);

		response.setContentType( "text/xml; charset=" + enc);
		PrintWriter pw = response.getWriter();

		OutputFormat format = new OutputFormat( document);	//Serialize DOM
		format.setMediaType( "text/xml");
		format.setEncoding( enc);
		format.setIndenting( true);
		// The document is serialized into a buffer first, so nothing reaches the client if
		// serialization throws.
		StringWriter sw = new StringWriter();
		XMLSerializer serial = new XMLSerializer( sw, format);
		serial.asDOMSerializer();

		// The stylesheet instruction must come before the root element is serialized so the
		// browser can apply it.
		serial.processingInstruction( "xml-stylesheet", "type=\"text/xsl\" href=\"" + xsltPath + "\"");

		serial.serialize( document.getDocumentElement());

		pw.write( sw.toString());

		pw.flush();
		// Closing the writer ends the response body, so callers cannot write anything after this.
		pw.close();
	}
}
