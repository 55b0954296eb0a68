/*
 * Serves web requests from users who are not logged in; GET is handled exactly like POST. doPost
 * builds an empty "data" DOM document with status "ok". It places setup, response, root node and
 * content type in request attributes. Then doModule loads a public Action class named by the
 * module and action parameters. That action fills the root node and may change the content type or
 * page. The result is then sent as XML, forwarded to a JSP, or rendered through XSLT as HTML.
 * Exceptions are logged, not sent.
 */
package seltevo.billing.server;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.dom.DOMSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

/**
 * Открытая соировка веб-сервиса -- для пользователей не авторизованных в системе.
 *
 */
public class PublicExecuter extends CommonExecuter
{	
	/**
	 * doPost and the actions it starts read setup, so init must run before any request is served.
	 */
	public void init()
	{
		// переменная сервера
		setup = Server.getSetupData();		
	}	
	
	/**
	 * Обработка GET запроса клиента - передается в doPost.
	 * 
	 * @param request запрос клиента.
	 * @param response ответ сервера
	 */
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException
	{
		doPost(request, response);
	}
	
	/**
	 * Обработка POST запроса клиента.
	 * 
	 * @param request клиента.
	 * @param response сервера.
	 */
	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		request.setAttribute("setup", setup);
		request.setAttribute("response", response);
		
		request.setAttribute("year", new GregorianCalendar().get(Calendar.YEAR));
		
		// установим адреса страницы возврата
		rememberBackUrl(request);
		
		try
		{
			// DocumentBuilderFactory для построения DOM дерева
			DocumentBuilderFactory dFactory = DocumentBuilderFactory.newInstance();
			dFactory.setNamespaceAware(true);
			DocumentBuilder docBuilder = dFactory.newDocumentBuilder();
			Document doc = docBuilder.newDocument();
			// создаем корневой узел
			Element rootNode = doc.createElement("data");				
			rootNode.setAttribute("status", "ok");				
			doc.appendChild(rootNode);
			
			request.setAttribute("rootNode", rootNode);
	
			// Taken from the contentType or ct parameter, with html passed as the default value.
			String contentType = getRequestParameters(ActionResultContentType.html.toString(), request, "contentType", "ct");
			request.setAttribute("contentType", contentType); 
		    
			// строим дерево для запросов, возвращающих данные
			doModule(request, response, rootNode);
			
			// Read again because the action run by doModule may have replaced the attribute.
			contentType = (String)request.getAttribute("contentType");
			final String charset = "UTF-8";
				
			// отладка
			if(request.getParameter("debug") != null)
			{
				final StringWriter swdeb = new StringWriter();
				XMLUtils.serialize(doc, swdeb);
				System.out.println(swdeb.toString());					
	
			}
			
			// A content type other than xml, jsp or html writes nothing to the response.
			if ("xml".equals(contentType)) 
			{		
				sendXmlWithXSLTInstuction(request, response, charset, doc,
					rootNode.getAttribute("xslt"));	
			}
			else if("jsp".equals(contentType))
			{
				String page = (String)request.getAttribute("page");
				
				// The action may name a page through the page attribute; otherwise pubcontent.jsp
				// is used.
				request.getRequestDispatcher("/WEB-INF/jspf/" + (page != null ? page : "pubcontent.jsp")).forward(request, response);
			}
			else if("html".equals(contentType))
			{
				final String xslt = rootNode.getAttribute("xslt");				
				// Without an xslt attribute set by the action, HTML output is only a fixed error
				// page.
				if (Utils.isEmptyString(xslt))
				{
					final PrintWriter out = response.getWriter();
					try 
					{
						out.write("<html>Error: XSLT file - not specified.</html>");
					} finally 
					{
						out.flush();
						out.close();
					}
				}
				else
				{
					rootNode.setAttribute("year", String.valueOf(new GregorianCalendar().get(Calendar.YEAR)));
					xslManager.transform(response, xslt, new DOMSource(doc), null, "text/html", null, false);
				}
			}
		}
		catch (Exception e)
		{
			// Errors are only logged, so the client gets whatever was written before the failure.
			logger.error(e.getMessage(), e);
		}
	}
	
	protected void doModule(HttpServletRequest request, HttpServletResponse response, Element rootNode) throws Exception
	{
		String module = request.getParameter("module");
		String action = request.getParameter("action");

		// The message embeds the null value, so the text reads Модуль "null".
		if (module == null ) 
		{
			final String msg = "Модуль \"" + module + "\" - не найден!";
			rootNode.setAttribute("status", "error");				
			rootNode.appendChild(rootNode.getOwnerDocument()
					.createTextNode(msg));
		}
		else if (!isNamePart(module) || !isNamePart(action))
		{
			// The root node keeps status "ok" here, so a rejected name gives no error status in
			// the response.
			logger.warn("Action NOT FOUND ! module:" + module + " action: " + action);
		}
		else
		{
			// Only the first letter is upper-cased: action "list" gives class ActionList.
			String className = "Action" + (action.substring(0, 1).toUpperCase()+ action.substring(1));
					
			// Загружаем класс
			Action actionClass = Utils.newInstance("seltevo.billing.server." + module + ".action.pub." + className, Action.class);
			
			// Three packages are tried in a fixed order, and the first class found wins.
			if(actionClass == null)
			{
				actionClass = Utils.newInstance("ru.seltevo.bgbilling.modules." + module + ".api.server.action.pub." + className, Action.class);
				if(actionClass == null)
				{
					actionClass = Utils.newInstance("ru.seltevo.bgbilling.modules." + module + ".server.action.pub." + className, Action.class);
				}
			}
			
			if (actionClass == null) 
			{
				logger.warn("Action NOT FOUND ! module:" + module + " class: " + className);
			}
			else
			{
				try
				{
					// Инициализация класса
					actionClass.init(setup, rootNode, request, response, servletContext);
					// Исполнение метода действия
					actionClass.doAction();					
				}catch (Exception ex)
				{
					setErrorStatus(request, rootNode, ex.getLocalizedMessage());
					ex.printStackTrace();
				}
				finally
				{
					// commit and freeConnection run even when doAction fails. The error is only
					// written into the root node's status; a failed commit too.
					try
					{
						actionClass.commit();
					}
					catch (Exception ex)
					{
						setErrorStatus(request, rootNode, ex.getLocalizedMessage());
					}
					// Runs even when commit failed, because the commit exception is caught above.
					actionClass.freeConnection();
				}
			}
		}
	}
	
	private static boolean isNamePart(String name)
	{
		// Both names become parts of a class name. Every character must be a Java identifier part
		// that is not ignorable, so letters, digits, '_' and '$' pass. A name such as "a.b" is
		// rejected because '.' fails the test.
		if (name == null || name.isEmpty())
			return false;
		for (int i = 0; i < name.length(); i++)
		{
			char c = name.charAt(i);
			if (!Character.isJavaIdentifierPart(c) || Character.isIdentifierIgnorable(c))
				return false;
		}
		return true;
	}
}
