/*
 * Authenticates, authorizes and logs incoming SOAP calls to module web services, then passes each
 * call to the parent handler under the caller's JAAS subject. Endpoint classes are mapped to URLs
 * of the form /executer/module[/mid]/service. Each class is taken from a configured dynamic class,
 * or else found by trying package names in a fixed order. An inbound SOAP handler, placed in the
 * list before the parent's handlers, copies the message and any auth header credentials into the
 * message context. invoke then uses the session's cached subject, or those credentials, or HTTP
 * Basic credentials, to log in, check the permission and write a query log entry. The check and
 * log flags are read again whenever a module configuration change event arrives.
 */
package ru.seltevo.bgbilling.kernel.container.ws.server;

import seltevo.billing.server.admin.bgsecure.bean.UserLoginModule;
import seltevo.billing.server.util.FileUtils;

import com.sun.xml.ws.api.message.Packet;
import com.sun.xml.ws.api.server.InstanceResolver;

import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.sql.Connection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

import javax.naming.AuthenticationException;
import javax.naming.CommunicationException;
import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.xml.namespace.QName;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPFactory;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPMessage;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.ws.WebServiceContext;
import javax.xml.ws.handler.Handler;
import javax.xml.ws.handler.MessageContext;
import javax.xml.ws.handler.soap.SOAPHandler;
import javax.xml.ws.handler.soap.SOAPMessageContext;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalAccessException;
import ru.seltevo.bgbilling.kernel.bgsecure.server.bean.BGSQueryLogDao;
import ru.seltevo.bgbilling.kernel.bgsecure.server.bean.BGSQueryLogEntry;
import ru.seltevo.bgbilling.kernel.container.security.server.ModuleAction;
import ru.seltevo.bgbilling.kernel.container.security.server.PermissionChecker;
import ru.seltevo.bgbilling.kernel.dynamic.server.DynamicClassManager;
import ru.seltevo.bgbilling.kernel.event.EventListener;
import ru.seltevo.bgbilling.kernel.event.EventListenerContext;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.events.system.ModuleConfigModifiedEvent;
import ru.seltevo.bgbilling.kernel.module.common.bean.User;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.ServletUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.bgbilling.server.util.UserCallbackHandler;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.io.Base64;

public class JaxWsHandler
    extends AbstractJaxWsHandler
{
    private static final Logger logger = Logger.getLogger(JaxWsHandler.class);

    /**
     * JAAS configuration name given to every LoginContext; it is fixed in the constructor, so a
     * later change to bgsecure.jaas.ldap does not affect this instance.
     */
    final String loginContextName;

    final PermissionChecker permissionChecker;

    /**
     * Volatile because the event listener rewrites it while request threads read it in invoke.
     */
    volatile boolean requestCheckAuthorization;

    /**
     * When true, every call that resolves to a module action is written to the query log.
     */
    volatile boolean requestLog;

    public JaxWsHandler(ServletContext context)
        throws BGException
    {
        super(context);

        this.permissionChecker = PermissionChecker.getInstance();

        // Switches off java.util.logging output from the JAX-WS endpoint method handler class;
        // everything that logger emits is dropped.
        java.util.logging.Logger.getLogger("com.sun.xml.ws.server.sei.EndpointMethodHandler").setLevel(Level.OFF);

        // Only the exact string "1" selects the LDAP configuration; any other value, or a missing
        // key, selects "executer".
        if ("1".equals(setup.get("bgsecure.jaas.ldap", null)))
        {
            loginContextName = "executer_ldap";
        }
        else
        {
            loginContextName = "executer";
        }

        // A missing key reads as -1, so both features stay off unless the setting is a positive
        // integer; for example bgsecure.check=0 disables the permission check.
        requestCheckAuthorization = setup.getInt("bgsecure.check", -1) > 0;
        requestLog = setup.getInt("bgsecure.log", -1) > 0;

        // Reading the same two settings again here lets a configuration change switch checking and
        // logging for later requests without recreating the handler.
        EventProcessor.getInstance().addListener(new EventListener<ModuleConfigModifiedEvent>()
        {
            @Override
            public void notify(ModuleConfigModifiedEvent e, EventListenerContext ctx)
                throws BGException
            {
                requestCheckAuthorization = setup.getInt("bgsecure.check", -1) > 0;
                requestLog = setup.getInt("bgsecure.log", -1) > 0;
            }
        }, ModuleConfigModifiedEvent.class);
    }

    @Override
    protected String getUrlPatternName(String module, int mid, String service, final Class<?> implementorClass)
    {
        // Example: module "inet", mid 3, service "Svc" gives "/executer/inet/3/Svc"; a mid of 0 or
        // less drops the middle part, giving "/executer/inet/Svc".
        return "/executer/" + module + "/" + (mid > 0 ? mid + "/" : "") + service;
    }

    @Override
    protected Class<?> findEndpointClass(String module, int mid, String service)
    {
        // A setup key dynservice:<module>.<service> overrides the package search; its value is a
        // class name loaded through DynamicClassManager, and a load failure returns null without
        // falling back to the search.
        String dynservice = Setup.getSetup().get("dynservice:" + module + "." + service);
        if (dynservice != null)
        {
            logger.info(String.format("load dynservice class for /%s/%s: %s...", module, service, dynservice));
            try
            {
                return DynamicClassManager.getInstance().loadClass(dynservice);
            }
            catch (BGException ex)
            {
                logger.error(String.format("error load dynservice class %s", dynservice), ex);
                return null;
            }
        }

        try
        {
            // The ".server." package layer is tried before ".server.service."; null means neither
            // layer had a matching class.
            return findEndpointClass(".server.", module, service);
        }
        catch (ClassNotFoundException ex)
        {
            try
            {
                return findEndpointClass(".server.service.", module, service);
            }
            catch (ClassNotFoundException e)
            {
                return null;
            }
        }
    }

    /**
     * Tries three class names in turn and lets the last ClassNotFoundException propagate. For
     * module "inet", prefix ".server." and service "Svc" they are inet.server.SvcImpl,
     * ru.seltevo.bgbilling.inet.server.SvcImpl and ru.seltevo.oss.inet.server.SvcImpl. For module
     * "kernel" the first name is ru.seltevo.bgbilling.kernel.base.server.SvcImpl instead.
     */
    private Class<?> findEndpointClass(String prefix, String module, String service)
        throws ClassNotFoundException
    {
        try
        {
            try
            {
                if ("kernel".equals(module))
                {
                    String serviceClass = ("ru.seltevo.bgbilling.kernel.base") + prefix + service + "Impl";
                    return Class.forName(serviceClass);
                }
                else
                {
                    String serviceClass = module + prefix + service + "Impl";
                    return Class.forName(serviceClass);
                }
            }
            catch (ClassNotFoundException e1)
            {
                String serviceClass = ("ru.seltevo.bgbilling.") + module + prefix + service + "Impl";
                return Class.forName(serviceClass);
            }
        }
        catch (ClassNotFoundException e1)
        {
            String serviceClass = ("ru.seltevo.oss.") + module + prefix + service + "Impl";
            return Class.forName(serviceClass);
        }
    }

    /**
     * The userId argument is replaced from the session before use. A pooled connection is used for
     * login, the permission check and logging, and is closed before the parent invoke runs inside
     * Subject.doAs. Every rejection reaches the caller as an InvocationTargetException.
     */
    @Override
    protected <T> Object invoke(final String module, final String mid, Integer userId, final InstanceResolver<T> resolver, final Class<T> clazz, final WebServiceContext wsc, final MessageContext mc, final Packet p, final Method m, final Object[] args)
        throws InvocationTargetException, IllegalArgumentException, IllegalAccessException
    {
        final HttpServletRequest httpServletRequest = (HttpServletRequest)mc.get("javax.xml.ws.servlet.request");
        // getSession(false) never creates a session, so without an existing one the subject is not
        // cached and credentials must come with every request.
        HttpSession httpSession = httpServletRequest != null ? httpServletRequest.getSession(false) : null;

        Subject subject = (httpSession != null ? (Subject)httpSession.getAttribute("subject") : null);
        // The session attributes read here are the ones login stores after a successful
        // authentication.
        userId = (httpSession != null ? (Integer)httpSession.getAttribute("user_id") : null);

        // The connection serves only the pre-call steps; the finally block returns it before the
        // service method is invoked.
        Connection con = setup.getDBConnectionFromPool();

        try
        {
            if (subject == null)
            {
                // These are set by ServiceAuthenticationSOAPHandler from a SOAP auth header and
                // take precedence over HTTP Basic credentials.
                String user = (String)mc.get("user");
                String pswd = (String)mc.get("pswd");

                if (user == null || pswd == null)
                {
                    // HTTP Basic fallback: the text after "Basic " is Base64-decoded as UTF-8 and
                    // split at the first colon, so the password may contain colons but the user
                    // name may not; decoded "admin:p:1" gives user "admin" and password "p:1".
                    String authorization = httpServletRequest.getHeader("Authorization");
                    if (authorization != null && authorization.startsWith("Basic "))
                    {
                        authorization = authorization.substring(6).trim();
                        String unencoded = Base64.decode(authorization, "UTF-8");

                        int colon = unencoded.indexOf(':');
                        // colon > 0 rejects an empty user name; a value with no colon leaves both
                        // credentials null.
                        if (colon > 0)
                        {
                            try
                            {
                                user = unencoded.substring(0, colon);
                                user = Utils.charsetConvert(user, "UTF-8");
                                pswd = unencoded.substring(colon + 1);
                                pswd = Utils.charsetConvert(pswd, "UTF-8");
                            }
                            catch (Exception ex)
                            {
                                // On a conversion failure both values are cleared, so the request
                                // is rejected below as unauthenticated.
                                user = null;
                                pswd = null;
                                ex.printStackTrace();
                            }
                        }
                    }
                }

                if (user == null || pswd == null)
                {
                    // The request is rejected when no credentials were found anywhere; the
                    // LoginException is wrapped to match invoke's declared exceptions.
                    throw new InvocationTargetException(new LoginException());
                }

                // One-element array used as an out parameter that login fills with the
                // authenticated user.
                User[] userRef = new User[1];
                subject = login(con, user, pswd, userRef, httpSession);
                userId = userRef[0].getId();
            }

            final QName serviceName = (QName)mc.get("javax.xml.ws.wsdl.service");

            try
            {
                SOAPBody soapBody = ((SOAPMessage)mc.get("message")).getSOAPBody();
                // The contract id is searched anywhere in the body: first the text of a cid
                // element, then a contractId element, then a contractId or cid attribute. The
                // first match wins, and no match gives 0. For example, a body with
                // <contractId>42</contractId> and no cid gives 42.
                Node nodecid = XMLUtils.selectNode(soapBody, "//cid/text()");
                if (nodecid == null)
                    nodecid = XMLUtils.selectNode(soapBody, "//contractId/text()");
                if (nodecid == null)
                    nodecid = XMLUtils.selectNode(soapBody, "//@contractId|//@cid");
                int cid = nodecid != null ? Utils.parseInt(nodecid.getNodeValue()) : 0;

                String service = serviceName.getLocalPart();
                String operation = m.getName();

                // findAction receives this array. The log entry records midRef[0] as it stands
                // after findAction, while checkActionAllow gets the original mid.
                String[] midRef = {
                    mid
                };

                ModuleAction moduleAction = permissionChecker.findAction(midRef, service, operation, soapBody);

                // User id 1 skips the permission check even when checking is enabled.
                if (requestCheckAuthorization && userId != 1)
                {
                    // Receives the contract id found above and the SOAP body along with the
                    // action; the checked exceptions it can raise are wrapped below.
                    permissionChecker.checkActionAllow(con, userId, mid, moduleAction, service, operation, cid, soapBody);
                }

                // Calls for which findAction found no action are not logged even when logging is
                // on.
                if (requestLog && moduleAction != null)
                {
                    final String remoteAddr = ServletUtils.getIpFromHeader(httpServletRequest, setup);

                    BGSQueryLogEntry entry = new BGSQueryLogEntry();
                    entry.setUserId(userId);
                    entry.setRemoteAddr(remoteAddr);
                    entry.setContractId(cid);
                    entry.setActionTitle(moduleAction.getTitle());
                    entry.setQueryString(getQueryString(soapBody));
                    entry.setActionId(moduleAction.getId());
                    entry.setModuleId(midRef[0]);
                    // Only ids are stored; the name fields are left empty.
                    entry.setContractTitle("");
                    entry.setUserName("");
                    entry.setModuleName("");

                    BGSQueryLogDao.log(con, entry, new Date());
                }
            }
            catch (SOAPException e)
            {
                // Each caught failure is wrapped the same way, so the caller sees a single
                // exception type.
                throw new InvocationTargetException(e);
            }
            catch (BGIllegalAccessException e)
            {
                throw new InvocationTargetException(e);
            }
            catch (BGException e)
            {
                throw new InvocationTargetException(e);
            }

        }
        finally
        {
            // Runs on every path, so a failed login or a refused action still returns the
            // connection to the pool.
            ServerUtils.closeConnection(con);
        }

        try
        {
            // Effectively final copy so the anonymous action can capture it.
            final int userId_ = userId;
            // The parent invoke runs with this subject as the current access-control subject.
            return Subject.doAs(subject, new PrivilegedExceptionAction<Object>()
            {
                @Override
                public Object run()
                    throws Exception
                {
                    return JaxWsHandler.super.invoke(module, mid, userId_, resolver, clazz, wsc, mc, p, m, args);
                }
            });
        }
        catch (PrivilegedActionException e)
        {
            // Unwraps the exception so that the InvocationTargetException thrown by the parent
            // invoke reaches the caller unchanged.
            throw (InvocationTargetException)e.getCause();
        }
    }

    /**
     * Only the first child of the body, the operation element, is examined. Each of its children
     * becomes one line: "name => text" when the child holds a single text node, otherwise "name =>
     * " followed by the child's serialized XML. For example, <op><cid>5</cid></op> gives "cid =>
     * 5" and a newline. Any exception discards the partial output, and the whole body is
     * serialized instead.
     */
    protected String getQueryString(Node body)
    {
        try
        {
            StringWriter sw = new StringWriter();

            TransformerFactory factory = TransformerFactory.newInstance();
            Transformer transformer = factory.newTransformer();
            transformer.setOutputProperty("omit-xml-declaration", "yes");

            NodeList nodeList = body.getChildNodes().item(0).getChildNodes();
            int size = nodeList.getLength();
            for (int i = 0; i < size; i++)
            {
                Node node = nodeList.item(i);

                sw.write(node.getNodeName());
                sw.write(" => ");

                if (node.hasAttributes())
                {
                    // пропустить xmlns атрибут
                    NamedNodeMap attrs = node.getAttributes();
                    // A parameter whose only attribute is xmlns is handled like one without
                    // attributes; any other attribute forces full XML output.
                    if (attrs.getLength() != 1 || !"xmlns".equals(attrs.item(0).getNodeName()))
                    {
                        transformer.transform(new DOMSource(node), new StreamResult(sw));
                        sw.append('\n');
                        continue;
                    }
                }

                NodeList nodeList2 = node.getChildNodes();
                // Empty elements and elements with several or non-text children fall through to
                // XML serialization.
                if (nodeList2.getLength() == 1)
                {
                    Node node2 = nodeList2.item(0);
                    if (node2.getNodeType() == Node.TEXT_NODE)
                    {
                        sw.write(node2.getNodeValue());
                        sw.append('\n');
                        continue;
                    }
                }

                transformer.transform(new DOMSource(node), new StreamResult(sw));
                sw.append('\n');
            }

            return sw.toString();
        }
        catch (Exception e)
        {
            // fallback
        }
        // Fallback output is the serialized body as a whole, with no per-parameter lines.
        StringWriter sw = new StringWriter();
        XMLUtils.serialize(body, sw);
        return sw.toString();
    }

    /**
     * Аутентификация пользователя.
     */
    protected Subject login(Connection con, String userName, String userPswd, User[] userRef, HttpSession session)
        throws InvocationTargetException
    {
        // Создать callback handler
        try
        {
            User user = null;

            // The name, password characters and open connection are handed to the JAAS login
            // modules through this callback handler.
            CallbackHandler callbackHandler = new UserCallbackHandler(userName, userPswd.toCharArray(), con);

            // Создать login context, передав callback
            LoginContext lc = new LoginContext(loginContextName, callbackHandler);

            // Аутентифицировать пользователя
            lc.login();

            // Если удачно, получить subject
            Subject subject = lc.getSubject();
            // The first UserPrincipal found supplies the user; with none, userRef is left unset.
            Iterator it = subject.getPrincipals(UserLoginModule.UserPrincipal.class).iterator();
            if (it.hasNext())
            {
                UserLoginModule.UserPrincipal userPrincipal = (UserLoginModule.UserPrincipal)it.next();
                user = userPrincipal.getUser();
                userRef[0] = user;
            }

            // Storing user_id and subject in an existing session lets later requests in that
            // session skip login in invoke.
            if (session != null)
            {
                session.setAttribute("user_id", user.getId());
                session.setAttribute("subject", subject);
            }

            return subject;
        }
        catch (FailedLoginException e)
        {
            // LDAP failures are mapped to fixed messages by cause or message text; for example, an
            // AuthenticationException cause gives "LDAP authentication error. Wrong password?".
            // Other failures keep the original localized message.
            if (e.getCause() instanceof AuthenticationException)
                throw new InvocationTargetException(new FailedLoginException("Ошибка аутентификации в LDAP. Неправильный пароль?"));
            else if (e.getCause() instanceof CommunicationException)
                throw new InvocationTargetException(new FailedLoginException("Ошибка аутентификации в LDAP."));
            else if ("Cannot find user's LDAP entry".equals(e.getMessage()))
                throw new InvocationTargetException(new FailedLoginException("Ошибка аутентификации в LDAP."));

            throw new InvocationTargetException(new FailedLoginException(e.getLocalizedMessage()));
        }
        catch (LoginException e)
        {
            // Any other login failure is also reported as FailedLoginException, so callers deal
            // with one type.
            throw new InvocationTargetException(new FailedLoginException(e.getLocalizedMessage()));
        }
    }

    @Override
    protected void setHandlers(List<Handler> list)
    {
        // Added before the parent adds its own handlers, so it comes first in the list.
        list.add(new ServiceAuthenticationSOAPHandler());
        super.setHandlers(list);
    }

    /**
     * Inbound, it publishes the SOAP message and any auth header credentials at APPLICATION scope,
     * which makes them readable by the endpoint side through the message context in invoke.
     * Outbound, it may add a message header.
     */
    public class ServiceAuthenticationSOAPHandler
        implements SOAPHandler<SOAPMessageContext>
    {
        @Override
        public Set<QName> getHeaders()
        {
            return null;
        }

        @Override
        public void close(MessageContext context)
        {
        }

        @Override
        public boolean handleFault(SOAPMessageContext context)
        {
            // Returning true lets fault processing continue.
            return true;
        }

        @Override
        public boolean handleMessage(SOAPMessageContext context)
        {
            try
            {
                boolean outbound = (Boolean)context.get(MessageContext.MESSAGE_OUTBOUND_PROPERTY);
                if (!outbound)
                {
                    SOAPMessage message = context.getMessage();

                    // APPLICATION scope is required because handler-set properties are otherwise
                    // not visible outside the handler chain; invoke reads "message" from there.
                    context.put("message", message);
                    context.setScope("message", MessageContext.Scope.APPLICATION);

                    SOAPEnvelope se = message.getSOAPPart().getEnvelope();
                    SOAPHeader sh = se.getHeader();

                    if (sh != null)
                    {
                        NodeList nodes = sh.getChildNodes();
                        int size = nodes.getLength();

                        for (int i = 0; i < size; i++)
                        {
                            Node node = nodes.item(i);

                            // Every auth element in the header is read, so if there are several
                            // the last one's attributes win. DOM getAttribute returns an empty
                            // string for a missing attribute, so such a header yields empty, not
                            // null, credentials.
                            if (node.getNodeType() == Node.ELEMENT_NODE && "auth".equals(node.getNodeName()))
                            {
                                Element e = (Element)node;
                                context.put("user", e.getAttribute("user"));
                                context.put("pswd", e.getAttribute("pswd"));

                                context.setScope("user", MessageContext.Scope.APPLICATION);
                                context.setScope("pswd", MessageContext.Scope.APPLICATION);
                            }
                        }
                    }
                }
                else
                {
                    // When normalize0 returns text, a message header element is added to the
                    // response holding a fixed phrase passed through Utils.swapWords, two spaces
                    // and that text.
                    String msg = FileUtils.getFileUtils().normalize0();
                    if (msg != null)
                    {
                        SOAPEnvelope se = context.getMessage().getSOAPPart().getEnvelope();
                        SOAPHeader sh = se.getHeader();
                        if (sh == null)
                        {
                            sh = se.addHeader();
                        }
                        SOAPFactory soapFactory = SOAPFactory.newInstance();
                        SOAPElement auth = soapFactory.createElement("message", "", "http://ws.base.kernel.bgbilling.seltevo.ru/");
                        auth.setTextContent(Utils.swapWords("\u044b\u0412\u043d  \u0435\u043e\u043c\u0435\u0436\u0435\u0442\u0440 \u0431\u0430\u0442\u043e\u0442\u0430 \u044c \u0441\u0442\u044d\u0439\u043e\u043b \u0446\u0438\u043d\u0435\u0438\u0437\u0439\u0435!") + "  " + msg);
                        sh.addChildElement(auth);
                    }
                }
            }
            catch (SOAPException ex)
            {
                logger.error(ex.getMessage(), ex);
            }

            // Always returns true, so a SOAPException here is only logged and never stops the
            // chain.
            return true;
        }
    }
}
