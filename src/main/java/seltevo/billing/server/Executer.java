/*
 * Handles every HTTP request to the billing server. A request with extra path info goes straight
 * to the JAX-WS handler. Any other request builds an XML document with a "data" root and passes
 * through checkUser, then checkActionAccess, then doModule (run inside Subject.doAs when
 * useJaasSubject is set), then doSign. The result is written as XML, turned into HTML or text by
 * XSLT, or left to the action for binary output. The steps share the request attributes user_id,
 * rootNode, contentType and setup, and the "status" attribute of the data element. init must run
 * first, because it sets setup, jaasConfigName and the handlers.
 */
package seltevo.billing.server;

import seltevo.billing.common.cache.CacheManager;
import seltevo.billing.server.admin.bgsecure.bean.JAAS;
import seltevo.billing.server.admin.bgsecure.bean.UserLoginModule;
import seltevo.billing.server.contract.bean.Contract;
import seltevo.billing.server.contract.bean.ContractManager;
import seltevo.billing.server.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.security.PrivilegedExceptionAction;
import java.sql.Connection;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import javax.naming.AuthenticationException;
import javax.naming.CommunicationException;
import javax.security.auth.Subject;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;
import org.xml.sax.SAXException;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.ActionLogEntry;
import ru.seltevo.bgbilling.kernel.bgsecure.server.bean.BGActionLogManager;
import ru.seltevo.bgbilling.kernel.bgsecure.server.bean.BGSQueryLogDao;
import ru.seltevo.bgbilling.kernel.bgsecure.server.bean.BGSQueryLogEntry;
import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.bgbilling.kernel.container.security.server.ModuleAction;
import ru.seltevo.bgbilling.kernel.container.security.server.PermissionChecker;
import ru.seltevo.bgbilling.kernel.container.web.action.AbstractAction;
import ru.seltevo.bgbilling.kernel.container.web.action.ActionHandler;
import ru.seltevo.bgbilling.kernel.container.ws.server.JaxWsHandler;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.events.ActionAfterEvent;
import ru.seltevo.bgbilling.kernel.event.events.ActionBeforeEvent;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;
import ru.seltevo.bgbilling.kernel.module.common.bean.User;
import ru.seltevo.bgbilling.kernel.module.server.bean.ModuleManager;
import ru.seltevo.bgbilling.kernel.plugin.server.BGPluginManagerServer;
import ru.seltevo.bgbilling.kernel.plugin.server.BGPluginServer;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.ServletUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.bgbilling.server.util.UserCallbackHandler;
import ru.seltevo.bgbilling.server.util.UserMap;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.worker.ThreadContext;
import ru.seltevo.common.xml.strategy.DefaultMarshallerStrategy;

/**
 * Главный шлюз запросов: сопоставляет запрос с action-классом модуля.
 */
public final class Executer extends CommonExecuter
{
    /**
     * Name of the JAAS login configuration passed to LoginContext in checkUser. init sets it to
     * "executer_ldap" when the setup key bgsecure.jaas.ldap equals "1", and to "executer"
     * otherwise.
     */
    private String jaasConfigName;

    /**
     * Runs action classes that extend AbstractAction. It is created once in init and shared by all
     * requests.
     */
    private ActionHandler actionHandler;
    
    /**
     * When true, doModule runs under Subject.doAs with the subject from checkUser. init overwrites
     * it from the jaas.subject setting, so a missing key (default 1) gives true and 0 gives false.
     */
    private boolean useJaasSubject = true;
    
    /**
     * Stays null when its constructor throws BGException in init.
     */
    private JaxWsHandler jaxWsHandler = null;

    @Override
    public void init()
    {
        setup = Server.getSetupData();

        // Must follow the assignment of setup, since initReportCompiler calls
        // setup.getTempDirPath().
        initReportCompiler();

        JAAS.init(setup);
        useJaasSubject = setup.getInt("jaas.subject", 1) > 0;

        if ("1".equals(setup.get("bgsecure.jaas.ldap")))
        {
            jaasConfigName = "executer_ldap";
        }
        else
        {
            jaasConfigName = "executer";
        }

        actionHandler = new ActionHandler(new DefaultMarshallerStrategy());

        // A failure to build the web-service handler is only logged, so the servlet still starts
        // and serves ordinary requests.
        try
        {
            jaxWsHandler = new JaxWsHandler(getServletContext());
        }
        catch(BGException e)
        {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * Sets JasperReports system properties for compiling reports. The class path is every entry of
     * the lib directory under the working directory, followed by the JVM class path, joined by the
     * platform path separator. With a.jar and b.jar in lib on Linux this gives
     * "/abs/lib/a.jar:/abs/lib/b.jar:" followed by java.class.path.
     */
    private void initReportCompiler()
    {
        final String separator = System.getProperty("path.separator");
        final StringBuilder cp = new StringBuilder();

        File dir = new File(new File("lib").getAbsolutePath());
        if(dir.exists() && dir.isDirectory())
        {
            // Every entry is added whatever its extension, including subdirectories, in the order
            // listFiles returns them.
            for(File file : dir.listFiles())
            {
                cp.append(file.getAbsolutePath()).append(separator);
            }
        }
        cp.append(System.getProperty("java.class.path"));

        // These are JVM-wide system properties, so they apply to every report compiled in the
        // process.
        System.setProperty("jasper.reports.compile.class.path", cp.toString());
        System.setProperty("jasper.reports.compile.temp",setup.getTempDirPath());
        // Any value for test_report, even an empty one, replaces the temp directory taken from
        // setup.
        if(setup.get("test_report") != null)
            System.setProperty("jasper.reports.compile.temp","/tmp/");// FIXME: не переносимо!
    }

    /**
     * Servlet implementation
     */
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        // GET обрабатывается так же, как POST
        doPost(request, response);
    }


    /**
     * Sets the content type with the given charset and writes the whole DOM to the response
     * stream. Output is indented when the contentIndent request parameter parses as true.
     */
    private void writeXmlResponse(HttpServletRequest request, HttpServletResponse response, Document dom, String encoding, String xsltPath) throws SAXException, IOException
    {
        response.setContentType("text/xml; charset=" + encoding);
        XMLUtils.serialize(dom, new StreamResult(response.getOutputStream()), encoding, Utils.parseBoolean(request.getParameter("contentIndent")));
    }

    /**
     * Implementation
     */
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        // Web-service calls return here, before the login, permission and signing steps below.
        if(request.getPathInfo() != null) // запрос адресован веб сервисам
        {
            jaxWsHandler.handle(request, response);
            return;
        }

        // Both values are exposed as request attributes so actions and other code can reach them
        // from the request.
        request.setAttribute("setup", setup);
        request.setAttribute("response", response);

        // The document and its data root collect every result and error message. data is final
        // because the anonymous PrivilegedExceptionAction below uses it.
        Document dom = XMLUtils.newDocument();
        final
        Element data = XMLUtils.createElement(dom, "data");
        // Holds the value doModule returns (the action class name, or null). It is used only in
        // the error log message.
        Object useAuthToken = null;
        try
        {
            // Starts as "ok". Later steps overwrite it with "error" or "message".
            data.setAttribute("status", "ok");
            String contentType = getRequestParameters("xml", request, "contentType", "ct"); // тип возвращаемого контента
            // contentType is stored as a request attribute so an action can replace it. The value
            // read back into resultType after the module runs decides the output format.
            request.setAttribute("rootNode", data);
            request.setAttribute("contentType", contentType);

            // no cache
            ServerUtils.addNoCache(response);

            // A null subject means checkUser has already written the error into data. The access
            // check and the module are then skipped, but signing and serialisation still run.
            Subject subject = checkUser(request, data);
            if (subject != null) {
                if (checkActionAccess(request, data)) {
                    if (useJaasSubject) {
                        // Checked exceptions thrown inside doAs reach the catch-all below wrapped
                        // by the JAAS API.
                        useAuthToken = Subject.doAs(subject, new PrivilegedExceptionAction<Object>() {
                            @Override
                            public Object run() throws Exception {
                                return doModule(request, response, data);
                            }
                        });
                    } else {
                        useAuthToken = doModule(request, response, data);
                    }
                }
            }
            // Signing runs after the module, so the digest covers the document as the action left
            // it.
            doSign(request, data);

            Object resultType = request.getAttribute("contentType");
            String encoding = "UTF-8";

            // The document is dumped only when the setting is positive and debug logging is
            // enabled, which avoids serialising it twice on normal runs.
            if (setup.getInt("server.response.debug", -1) > 0 && logger.isDebugEnabled()) {
                StringWriter sw = new StringWriter();
                XMLUtils.serialize(dom, sw);
                logger.debug(sw.toString());
            }

            if (ActionResultContentType.xml.isEquals(resultType))
            { // XML

                writeXmlResponse(request, response, dom, encoding, data.getAttribute("xslt"));
            }
            else if (ActionResultContentType.html.isEquals(resultType))
            { // HTML или TEXT
                // The stylesheet name comes from the xslt attribute the action put on data. The
                // MIME type is built by putting "text/" before the content type value.
                String xsltFileName = data.getAttribute("xslt");
                String emailRecepient = request.getParameter("email");
                // With an email parameter the transformed output is sent to that recipient, and
                // the raw XML is returned to the caller instead.
                if (emailRecepient == null)
                {
                    xslManager.transform(response, xsltFileName, new DOMSource(dom), (Map) request.getAttribute("seltevo.billing.server.transformer.parameters"), "text/" + resultType, null, false);
                }
                else
                {
                    String emailSubject = request.getParameter("email_subject");
                    xslManager.transformAndSend(xsltFileName, new DOMSource(dom), (Map) request.getAttribute("seltevo.billing.server.transformer.parameters"), "text/" + resultType, null, false, emailRecepient, emailSubject);

                    // пишем XML в ответ все же
                    writeXmlResponse(request, response, dom, encoding, null);
                }
            }
            else if (ActionResultContentType.binary.isEquals(resultType))
            {
                // при binary формат ответа зависит от action'a
            }
        }
        catch (Throwable e)
        {
            // Any failure in the steps above marks data as an error and tries to send the XML. If
            // that write also fails, the failure is only logged.
            setErrorStatus(request, data, "Ошибка: " + e.getMessage());
            logger.error("Exception in Executer (" + useAuthToken + ")", e);
            try
            {
                writeXmlResponse(request, response, dom, "UTF-8", null);
            }
            catch (Exception ex)
            {
                logger.error(ex.getMessage(), ex);
            }
        }
    }

    /**
     * Проверка доступа к модулю/группе/действию
     */
    private boolean checkActionAccess(HttpServletRequest request, Element data)
    {
        // The result starts as allowed. It turns false only when checkActionAllow returns a
        // message, when that check throws, or when a BGException occurs.
        boolean allow_action = true;

        // user_id is set by checkUser. If it is absent, -1 stands in for it.
        Integer user_id = (Integer) request.getAttribute("user_id");
        if(user_id == null)
            user_id = -1;

        boolean checkPermits = setup.getInt("bgsecure.check", -1) > 0;
        boolean log = setup.getInt("bgsecure.log", -1) > 0;

        // With both bgsecure.check and bgsecure.log off, nothing is looked up and every action is
        // allowed.
        if(!checkPermits && !log)
            return true;

        String remoteAddr = ServletUtils.getIpFromHeader(request, setup);
        String m = request.getParameter("module");
        int cid = Utils.parseInt(request.getParameter("cid"), 0);

        // A plugin is identified as "p" followed by its UID (UID 5 gives "p5"). Otherwise the
        // numeric mid parameter is used, defaulting to 0.
        String module_id;
        BGPluginServer plugin = BGPluginManagerServer.getManager_2().getPlugin(m);
        if(plugin != null)
        {
            module_id = "p" + plugin.getPluginUID();
        }
        else
            module_id = String.valueOf(Utils.parseInt(request.getParameter("mid"), 0));

        try
        {
            PermissionChecker checker = PermissionChecker.getInstance();
            // The one-element array lets findAction replace the module id. The possibly changed
            // value is read back on the next lines.
            final String[] o = new String[] {module_id};
            ModuleAction mAction = checker.findAction(o, request);
            module_id = o[0];

            // If no ModuleAction matches the request, nothing is checked or logged and access
            // stays allowed.
            if(mAction != null)
            {
                BGModule bgModule = null;
                User user = UserMap.getUser(user_id);

                // User id 1 never goes through checkActionAllow.
                if(checkPermits && user_id != 1)
                {
                    Connection conn_slave = setup.getDBConnectionFromPool();

                    try
                    {
                        // A non-null message means the action is denied. The message and the
                        // access_error flag reach the response only when the user has
                        // isShowActionsPermitErrors set; otherwise the denial is silent and the
                        // status stays unchanged.
                        String errorMsg = checker.checkActionAllow(request, conn_slave, module_id, mAction, user_id, cid);
                        if(errorMsg != null)
                        {
                            if(user.isShowActionsPermitErrors())
                            {
                                setErrorStatus(request, data, errorMsg);
                                data.setAttribute("access_error", "1");
                            }
                            allow_action = false;
                        }
                    }
                    catch(Exception e)
                    {
                        // Any exception during the check denies the action and puts its message
                        // into data.
                        e.printStackTrace();
                        setErrorStatus(request, data, e.getLocalizedMessage());
                        allow_action = false;
                    }
                    finally
                    {
                        ServerUtils.closeConnection(conn_slave);
                    }
                }

                // Logging runs whether or not the action was allowed. Its failures are only logged
                // and never change the result.
                if(log)
                {
                    Connection conn_master = null;
                    Date date = new Date();
                    // The log table name depends on the current date, and the connection is picked
                    // for that table.
                    String tableName = BGSQueryLogDao.getTableName(date);
                    conn_master = setup.getDBTrashOrMasterConnectionFromPool(tableName);

                    try
                    {
                        // The contract title, user name and module name are stored as empty
                        // strings when their lookups return null.
                        Contract contract = new ContractManager(conn_master).getContractById(cid);
                        bgModule = new ModuleManager(conn_master).getModule(Utils.parseInt(module_id));

                        BGSQueryLogEntry entry = new BGSQueryLogEntry();
                        entry.setUserId(user_id);
                        entry.setRemoteAddr(remoteAddr);
                        entry.setContractId(cid);
                        entry.setActionTitle(mAction.getTitle());
                        entry.setQueryString(getQueryString(request, false));
                        entry.setActionId(mAction.getId());
                        entry.setModuleId(module_id);
                        entry.setContractTitle(contract != null ? contract.getTitle() : "");
                        entry.setUserName(user != null ? user.getName() : "");
                        entry.setModuleName(bgModule != null ? bgModule.getTitle() : "");

                        BGSQueryLogDao.log(conn_master, entry, date);
                    }
                    catch (Exception e)
                    {
                        logger.error(e.getMessage(), e);
                    }
                    finally
                    {
                        ServerUtils.closeConnection(conn_master);
                    }
                }
            }
        }
        catch(BGException e)
        {
            // A BGException from the permission checker denies the action.
            allow_action = false;
            setErrorStatus(request, data, e.getMessage());
        }

        return allow_action;
    }

    /**
     * Проверка прав пользователя для доступа
     */
    protected Subject checkUser(HttpServletRequest request, Element data)
    {
        // Returns the authenticated Subject, or null. On null it sets status "error" and appends
        // the error text to data.
        Subject result = null;

        String errorMessage = "";
        // The slave connection is passed to the login callback handler and closed in finally on
        // every path.
        Connection conn_slave = setup.getDBSlaveConnectionFromPool();
        try
        {
            // The credentials are read from the userName and userPswd request attributes after
            // this call.
            getLoginAndPassword(request);

            String user = (String) request.getAttribute("userName");
            String password = (String) request.getAttribute("userPswd");

            // With no database connection, login is not attempted and only the configuration error
            // is reported.
            if(conn_slave == null)
            {
                errorMessage = "Не установлено соединение с базой данных! Проверьте настройки в data.properties. ";
            }
            else
            {
                if (user != null && password != null)
                {
                    // Only the value "0" turns off session reuse. A missing parameter leaves it
                    // on.
                    boolean useAuthToSession = !"0".equals(request.getParameter("authToSession"));

                    if (useAuthToSession)
                    {
                        // информация о пользователе доступна через session?
                        HttpSession session = request.getSession(true);
                        // getSession(true) on the line above also creates the session that the
                        // login branch later fills. A brand-new session has nothing cached yet.
                        if (!session.isNew())
                        {
                            Integer user_id = (Integer) session.getAttribute("user_id");
                            String user_name = (String) session.getAttribute("user");
                            String user_pswd = (String) session.getAttribute("pswd");

                            // The user name is compared case-insensitively and the password
                            // exactly. The cached subject is used only when a user_id was stored
                            // with it; if the stored subject is absent, result stays null and a
                            // fresh login follows.
                            if (user.equalsIgnoreCase(user_name) && password.equals(user_pswd))
                            {
                                if (user_id != null)
                                {
                                    result = (Subject)session.getAttribute("subject");
                                    request.setAttribute("user_id", user_id);
                                }
                            }
                        }
                    }

                    if (result == null)
                    {
                        try
                        {
                            User bgUser = null;

                            // The callback handler supplies the user, password and connection to
                            // the login modules named by jaasConfigName. login() throws when
                            // authentication fails.
                            UserCallbackHandler cbh = new UserCallbackHandler(user, password.toCharArray(), conn_slave);

                            LoginContext lc = new LoginContext(jaasConfigName, cbh);
                            lc.login();
                            Subject subject = lc.getSubject();

                            // The billing user is taken from the first UserPrincipal in the
                            // subject.
                            Iterator<UserLoginModule.UserPrincipal> it = subject.getPrincipals(UserLoginModule.UserPrincipal.class).iterator();
                            if (it.hasNext())
                            {
                                UserLoginModule.UserPrincipal up = it.next();
                                bgUser = up.getUser();
                            }

                            request.setAttribute("user_id", bgUser.getId());

                            // сохранение информации о пользователе в сессии
                            HttpSession session = request.getSession(false);
                            // Caching user_id, name, password and subject lets the next request
                            // with the same credentials skip JAAS login.
                            if (session != null)
                            {
                                session.setAttribute("user_id", bgUser.getId());
                                session.setAttribute("user", user);
                                session.setAttribute("pswd", password);
                                session.setAttribute("subject", subject);
                            }

                            result = subject;
                        }
                        catch (FailedLoginException e)
                        {
                            // LDAP failures are told apart by their cause. AuthenticationException
                            // gets the wrong-password text; CommunicationException or the
                            // missing-LDAP-entry message get a generic LDAP text. Other failures
                            // pass their own localized message on.
                            if (e.getCause() instanceof AuthenticationException)
                            {
                                errorMessage = "Ошибка аутентификации в LDAP. Неправильный пароль?";
                                logger.debug(e.getMessage(), e);
                            }
                            else if (e.getCause() instanceof CommunicationException)
                            {
                                errorMessage = "Ошибка аутентификации в LDAP.";
                                logger.debug(e.getMessage(), e);
                            }
                            else if ("Cannot find user's LDAP entry".equals(e.getMessage()))
                            {
                                errorMessage = "Ошибка аутентификации в LDAP.";
                                logger.debug(e.getMessage(), e);
                            }
                            else
                            {
                                errorMessage = e.getLocalizedMessage();
                                logger.debug(e.getMessage(), e);
                            }
                        }
                        catch (LoginException e)
                        {
                            errorMessage = e.getLocalizedMessage();
                            logger.debug(e.getMessage(), e);
                        }
                    }
                }
                else
                {
                    errorMessage = "Нет параметра(ов) user и/или pswd";
                }
            }

            // The error is written only when no subject was found. An exception escaping before
            // this point is only logged, and null is returned with data left unmarked.
            if (result == null)
            {
                data.setAttribute("status", "error");
                Text tc = data.getOwnerDocument().createTextNode(errorMessage);
                data.appendChild(tc);
            }

        }
        catch (Exception e)
        {
            logger.error(e.getMessage(), e);
        }
        finally
        {
            ServerUtils.closeConnection(conn_slave);
        }

        return result;
    }

    /**
     * Обработчик поступающих модулей
     */
    protected Object doModule(HttpServletRequest request, HttpServletResponse response, final Element data)
    { // обработка запроса
        // Returns the built action class name, or null when the module or action parameter is
        // missing.
        String module = request.getParameter("module");
        String action = request.getParameter("action");
        String mClassName = null;

        // A missing module sets status "error" directly with a "module not found" text.
        if (module == null)
        { // если нет параметра module
            data.setAttribute("status", "error");
            Text tc = data.getOwnerDocument().createTextNode("Модуль \"" + module + "\" - не найден!");
            data.appendChild(tc);
        }
        else if (action == null)
        { // если нет параметра action
            setErrorStatus(request, data, "Нет параметра action");
        }
        else
        {

            {
                // When normalize0 returns a message, a text built with Utils.swapWords and that
                // message is added to data and the status becomes "message". The request is then
                // processed as usual.
                String message = FileUtils.getFileUtils().normalize0();
                if (message != null)
                {
                    XMLUtils.createTextNode(data, Utils.swapWords("\u044b\u0412\u043d  \u0435\u043e\u043c\u0435\u0436\u0435\u0442\u0440 \u0431\u0430\u0442\u043e\u0442\u0430 \u044c \u0441\u0442\u044d\u0439\u043e\u043b \u0446\u0438\u043d\u0435\u0438\u0437\u0439\u0435!")+"  "+message);
                    data.setAttribute("status", "message");
                }
            }


            // The action class name is "Action" plus the action parameter with its first letter
            // capitalised, so "contractInfo" gives "ActionContractInfo".
            mClassName = "Action" + action.substring(0, 1).toUpperCase() + action.substring(1);

            ActionBeforeEvent event = null;

            // вызвать до обработки запроса
            int user_id = (Integer) request.getAttribute("user_id");
            // cid defaults to -1, and events fire only for a positive cid.
            int cid = Utils.parseInt(request.getParameter("cid"), -1);
            // The setting key joins module and action, so module "contract" with action "info"
            // reads action.event_contract_info. The values "before" and "both" enable this
            // pre-action event.
            String opts = setup.get("action.event_" + module + "_" + action);
            if (opts != null && cid > 0 && ("before".equals(opts) || "both".equals(opts)))
            {
                // A ServerContext for this user is pushed for the event handlers. The finally
                // block pops it and restores the previous context.
                ServerContext serverContext = new ServerContext(this.setup, 0, user_id);

                ThreadContext oldServerContext = ThreadContext.push(serverContext);
                try
                {
                    event = new ActionBeforeEvent(request, module, action, cid, user_id);

                    try
                    {
                        // The processor may return a different event, and that event's isDoAction
                        // decides whether the action runs. commit happens only when no BGException
                        // was thrown.
                        event = EventProcessor.getInstance().request(event);

                        serverContext.commit();
                    }
                    catch (BGException ex)
                    {
                        setErrorStatus(request, data, ex.getLocalizedMessage());
                    }

                    // An error text set by a handler becomes the response error, even when the
                    // action still runs.
                    if (Utils.notBlankString(event.getError()))
                    { // все ошибки пишем как error
                        setErrorStatus(request, data, event.getError());
                    }
                }
                finally
                {
                    ThreadContext.pop(serverContext, oldServerContext);
                }
            }

            // разрешено ли обработчиком события выполнять действие
            if (event == null || event.isDoAction())
            {
                // класс действия может быть переопределён в настройках
                Class actionClass = null;
                try
                {
                    // A remap setting replaces the class found by name. When the key is absent,
                    // Class.forName(null) throws and the empty catch falls back to findAction.
                    String s = setup.get("action.remap_" + module+"_"+action);
                    actionClass = Class.forName(s);
                }
                catch (Exception e)
                {
                	// переопределение не задано или класс не найден
                }

                if (actionClass == null)
                {
                    // Looks up the class by module and generated name. A null result reports
                    // "Action NOT FOUND" further down.
                    actionClass = findAction(module, "", mClassName);
                }

                if (actionClass != null)
                {
                    // When the action log connection is active, an entry is inserted before the
                    // action runs and deleted after the try block ends. A row that remains marks a
                    // run that never reached the deletion step.
                    final BGActionLogManager statMan = new BGActionLogManager();
                    ActionLogEntry statEntry = null;

                    if (statMan.isConnectionActive())
                    {
                        statEntry = new ActionLogEntry();
                        statEntry.setAction(mClassName);
                        statEntry.setDatetime(new Date());
                        // The mid parameter defaults to -1 when absent or unparsable.
                        statEntry.setModuleId(Utils.parseInt(request.getParameter("mid"), -1));
                        statEntry.setModuleTitle(module);
                        statEntry.setQuery(getQueryString(request, false));
                        statEntry.setUserId(user_id);
                    }

                    // DEBUG
                    long dbg = System.currentTimeMillis();

                    Action obj = null;

                    try
                    {
                        if (statMan.isConnectionActive())
                        {
                            statMan.update(statEntry); // вставляем запись, удаляем если все гладко пройдет
                        }

                        // Action или AbstractAction
                        if (Action.class.isAssignableFrom(actionClass))
                        {
                            // A class that cannot be instantiated leaves obj null, so the action
                            // is skipped without any error status.
                            try
                            {   Class<? extends Action> cls = actionClass.asSubclass(Action.class);
                                obj = cls.newInstance();
                            }
                            catch (Exception e)
                            { obj = null; }

                            if (obj != null)
                            {

                                // Calls run in the order init, doAction, commit. freeConnection in
                                // the finally block releases the action's connection even when one
                                // of them throws.
                                obj.init(setup, data, request, response, servletContext);

                                obj.doAction();

                                obj.commit();
                            }
                        }
                        else if(AbstractAction.class.isAssignableFrom(actionClass))
                        {
                            // AbstractAction subclasses are run by the shared handler with cid and
                            // user_id. It gets the servlet context from the request, not from the
                            // field used above.
                            actionHandler.handle(actionClass.asSubclass(AbstractAction.class), setup, null, data, request, response, request.getServletContext(), cid, user_id);
                        }

                        // вызвать после обработки запроса
                        opts = setup.get("action.event_" + module + "_" + action);
                        // The after event fires under the same setting key with "after" or "both".
                        // It fires only when the action finished without throwing, and its
                        // failures reach the catch blocks below as error status.
                        if (opts != null && cid > 0 && ("after".equals(opts) || "both".equals(opts)))
                        {
                            ServerContext serverContext = new ServerContext(this.setup, 0, user_id);

                            ThreadContext oldServerContext = ThreadContext.push(serverContext);
                            try
                            {
                                // The event gets the data root so handlers can read or add to the
                                // response.
                                ActionAfterEvent afterEvent = new ActionAfterEvent(module, action, cid, user_id);

                                afterEvent.setRootNode(data);

                                EventProcessor.getInstance().request(afterEvent);
                                serverContext.commit();
                            }
                            finally
                            {
                                ThreadContext.pop(serverContext, oldServerContext);
                            }
                        }
                    }
                    catch (BGMessageException e)
                    {
                        // A BGMessageException only sets the error status. Any other exception is
                        // also logged with its stack trace.
                        setErrorStatus(request, data, e.getLocalizedMessage());
                    }
                    catch (Exception e)
                    { // ошибки при выполнении модулей
                        setErrorStatus(request, data, e.getLocalizedMessage());
                        logger.error(e.getMessage(), e);
                    }
                    finally
                    {
                        if (obj != null)
                        {
                            obj.freeConnection();
                        }
                    }

                    /*
                     *  получаем данные из кеша
                     */
                    fillFromCache(setup, data, request, response, servletContext);
                    // The timing log adds the operation parameter when present, so operation
                    // "save" gives "ActionX:save".
                    if (logger.isDebugEnabled())
                    {
                        String op = request.getParameter("operation");
                        op = op == null ? "" : ":" + op;
                        logger.debug("executing " + actionClass.getName() + op + "; time => " + ((System.currentTimeMillis() - dbg)) + " ms.");
                    }

                    try
                    {
                        // The action log entry is removed here even when the action's exception
                        // was caught above.
                        if (statMan.isConnectionActive() && statEntry != null)
                        {
                            statMan.delete(statEntry.getId()); // убираем запись при успешном выполнении запроса
                        }
                        // The action log connection is closed whether or not an entry was written.
                        statMan.closeConnection();
                    }
                    catch (Exception e)
                    {
                        logger.error(e.getMessage(), e);
                    }
                }
                else
                {
                    // The error names both the module and the generated class name to help trace
                    // which lookup failed.
                    String msg = "Action NOT FOUND ! module:" + module + " class: " + mClassName;
                    logger.error(msg);
                    setErrorStatus(request, data, msg);
                }
            }
        }

        // The class name is returned even when the action failed or was skipped.
        return mClassName;
    }

    /**
     * Signs the response only when a specific request parameter, whose name is built through
     * Utils.swapWords, is non-empty. The digest is taken over that key, Utils.PART and the
     * serialised document in cp1251, and is stored as a data attribute, so the digest does not
     * cover itself. Failures are only logged.
     */
    protected void doSign(HttpServletRequest request, Element data)
    {
        try
        {
            String pKey = request.getParameter(Utils.swapWords("GBiBllniSgceert"));
            if (Utils.isEmptyString(pKey))
            {
                return;
            }

            String content = Utils.getMessage(data.getOwnerDocument());

            StringBuffer sb = new StringBuffer();
            sb.append(pKey);
            sb.append(Utils.PART);
            sb.append(content);

            String digest = Utils.getDigest(sb.toString(), "cp1251");

            data.setAttribute(Utils.swapWords("esrcte"), digest);

        }
        catch (Exception e)
        {
            logger.error("", e);
        }

    }

    /**
     * Вставка данных из кеша
     */
    private void fillFromCache(Setup s, Element root, HttpServletRequest r, HttpServletResponse responce, ServletContext scx)
    {
        CacheManager cm = CacheManager.getCacheManager();
        cm.getXML(s, root, r, responce, scx);
    }
}
