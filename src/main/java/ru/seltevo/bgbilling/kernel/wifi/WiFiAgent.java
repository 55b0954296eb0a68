/*
 * Starts and controls a WiFi captive-portal agent process. main reads a config file path and a
 * command; "start" builds the concrete agent named in the config, while any other command except
 * "help" is sent as a UDP datagram to the admin port of a running agent. start first checks the
 * agent against the billing server, which ends the process on failure. It then starts the manager
 * and checker threads, an embedded Tomcat portal that shares the manager through its servlet
 * context, an optional DHCP relay and the admin-port listener, in that order.
 */
package ru.seltevo.bgbilling.kernel.wifi;

import seltevo.billing.module.common.Request;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.Servlet;

import org.apache.catalina.Wrapper;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.core.StandardContext;
import org.apache.catalina.deploy.FilterDef;
import org.apache.catalina.deploy.FilterMap;
import org.apache.catalina.servlets.DefaultServlet;
import org.apache.catalina.ssi.SSIServlet;
import org.apache.catalina.startup.Tomcat;
import org.apache.jasper.servlet.JspServlet;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.struts.action.ActionServlet;
import org.w3c.dom.Document;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.wifi.common.WiFiUtil;
import ru.seltevo.bgbilling.kernel.wifi.dhcp.RelayAgent;
import ru.seltevo.bgbilling.kernel.wifi.portal.filter.AuthFilter;
import ru.seltevo.bgbilling.kernel.wifi.util.RadiusUtil;
import ru.seltevo.bgbilling.kernel.wifi.util.ScriptUtil;
import ru.seltevo.common.Utils;
import ru.seltevo.common.logging.NestedContext;
import ru.seltevo.common.server.filters.SetCharacterEncodingFilter;

/**
 * kernel wifi agent basic class
 * 
 */
public abstract class WiFiAgent {

    /**
     * Its value also names the classpath directory ("/portal") that startServlet uses as the
     * Tomcat base and document root.
     */
    public static final String PORTAL_LOG_NAME = "portal";
    /**
     * Pushed as the nested log context for the whole of main.
     */
    public static final String AGENT_LOG_NAME = "agent";

    private static Logger log = Logger.getLogger(WiFiAgent.class);

    /**
     * Entry point; expects a config file path and a command, and any other argument count only
     * prints usage. The log context pushed here is popped at the end, but exit paths via exit() or
     * System.exit skip the pop.
     */
    public static void main(String[] args) {
        NestedContext.push(AGENT_LOG_NAME);
        if (args.length > 1) {
            final String configFileName = args[0];
            // Trimmed, so an argument such as "start " still matches the exact comparisons below;
            // a command is case-sensitive.
            final String command = args[1].trim();
            GlobalConfig.initGlobalConfig(configFileName);
            final GlobalConfig cfg = GlobalConfig.getGlobalConfig();
            final int mid = cfg.getMid();
            // A zero or negative module id ends the process with exit status 1 before any command
            // runs, so even "help" needs a valid module id.
            if (mid <= 0) {
                log.error("Empty billing.server.moduleId in configuration file");
                exit();
            }
            final int portAdmin = cfg.getAdminPort();
            if (command.equals("start")) {
                final String className = cfg.getOption("wifi.agent.class");
                try {
                    // The config option must name a concrete subclass; if creation fails, the
                    // BGException is printed and main falls through to the pop without starting
                    // anything.
                    WiFiAgent agent = Utils.newInstance(className, WiFiAgent.class);
                    agent.start();
                } catch (BGException e) {
                    e.printStackTrace();
                }
            } else if (command.equals("help")) {
                showHelp();
            } else {
                // Every other word, including "stop", "status" or an unknown word, goes to the
                // running agent's admin port unchanged.
                executeCommand(command, portAdmin);
            }
        } else {
            showHelp();
        }
        NestedContext.pop();
    }

    /**
     * Sends the command text as ISO-8859-1 bytes to port portAdmin on the loopback address from an
     * ephemeral socket, then waits on the same socket for one reply datagram and prints it decoded
     * with the same charset.
     */
    private static void executeCommand(String command, int portAdmin) {
        try {
            byte[] data = command.toString().getBytes("ISO-8859-1");
            DatagramPacket packet = new DatagramPacket(data, data.length);
            packet.setAddress(InetAddress.getByName("127.0.0.1"));
            packet.setPort(portAdmin);
            DatagramSocket socket = new DatagramSocket();
            socket.send(packet);
            byte[] buffer = new byte[1000000];
            DatagramPacket responsePacket = new DatagramPacket(buffer, buffer.length);
            // The timeout is set before receive, so a missing agent gives a SocketTimeoutException
            // after 10 s, which is caught and printed instead of blocking forever.
            socket.setSoTimeout(10000);
            socket.receive(responsePacket);
            socket.close();
            System.out.println(new String(responsePacket.getData(), 0, responsePacket.getLength(), "ISO-8859-1"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Order matters: doit runs first and exits the process if the server check fails. The manager
     * is then bound to its UDP port before the checker, which polls the manager's ScriptUtil, and
     * before Tomcat, which receives the same manager.
     */
    public void start() {
        final GlobalConfig cfg = GlobalConfig.getGlobalConfig();

        // checking agent key
        doit(cfg);

        log.info("starting agent.... ");

        // initializing WiFiManager with selected port
        final int port = cfg.getAgentPort();
        WiFiManager manager = new WiFiManager();
        manager.init(port);

        // starting manager's thread
        manager.start();

        WiFiChecker checker = new WiFiChecker();
        checker.init(manager);

        // starting checker's thread
        checker.start();

        // Returns once Tomcat has started, because Tomcat serves requests on its own threads.
        startServlet(cfg, manager);

        // if dhcp on
        if (cfg.isDhcp()) {
            RelayAgent relayAgent = new RelayAgent();
            relayAgent.start();
        }

        // starting admin port listener
        final int adminPort = cfg.getAdminPort();
        log.info("Starting listen admin port " + adminPort);
        // Created last; no reference is kept, so the listener must keep itself running.
        new AdminPortListener(adminPort, manager);
    }

    private void startServlet(final GlobalConfig cfg, WiFiManager mng) {
        try {
            Tomcat server = new Tomcat();
            server.getEngine().setParentClassLoader(Thread.currentThread().getContextClassLoader());

            // Resolved from the classpath; if the "/portal" resource is absent, getResource
            // returns null, and the resulting exception leads to the catch below and exit status
            // 1.
            final String catalinaHome = WiFiAgent.class.getResource("/" + PORTAL_LOG_NAME).getPath();
            log.info("catalinaHome=" + catalinaHome);
            // Set before addContext so Tomcat resolves its base directory to the portal resource
            // directory.
            System.setProperty("catalina.base", catalinaHome);
            final String contextPath = "";

            final StandardContext rootContext = (StandardContext) server.addContext(contextPath, catalinaHome);

            rootContext.setReloadable(false);
            rootContext.addWelcomeFile("index.html");
            rootContext.addWelcomeFile("index.htm");
            rootContext.addWelcomeFile("index.jsp");

            rootContext.setWorkDir("tmp");

            rootContext.setAllowLinking(cfg.isAllowLinking());

            rootContext.setSessionCookiePath("/");

            // Portal pages and filters read these attributes by name. "manager" is the same
            // instance the agent threads use, while radiusUtil and scriptUtil here are new
            // instances, separate from the manager's own.
            rootContext.getServletContext().setAttribute("manager", mng);
            RadiusUtil radiusUtil = new RadiusUtil();
            rootContext.getServletContext().setAttribute("radiusUtil", radiusUtil);
            ScriptUtil scriptUtil = new ScriptUtil();
            rootContext.getServletContext().setAttribute("scriptUtil", scriptUtil);

            rootContext.getServletContext().setAttribute("cfg", cfg);
            rootContext.getServletContext().setAttribute("wifiAgent", this);

            initConnectors(cfg, server);

            {
                final String className = DefaultServlet.class.getName();
                addServlet(className, rootContext, null, null);
                // "/" is the fallback mapping, so static files are served for any path not caught
                // by the extension mappings below.
                rootContext.addServletMapping("/", className);
            }
            {
                // These windows-1251 parameters are used only when SSI is enabled; otherwise the
                // map is discarded.
                final Map<String, String> params = new HashMap<String, String>();
                params.put("inputEncoding", "windows-1251");
                params.put("outputEncoding", "windows-1251");
                if (cfg.isUseSSI()) {
                    final String className = SSIServlet.class.getName();
                    addServlet(className, rootContext, null, params);
                    rootContext.addServletMapping("*.shtml", className);
                    // Tomcat's SSIServlet refuses to run outside a privileged context, so this is
                    // set together with the mapping.
                    rootContext.setPrivileged(true);
                }
            }
            {
                final String className = ActionServlet.class.getName();
                addServlet(className, rootContext, null, null);
                rootContext.addServletMapping("*.do", className);
            }
            {
                final String className = JspServlet.class.getName();
                addServlet(className, rootContext, null, null);
                rootContext.addServletMapping("*.jsp", className);
            }

            final Map<String, String> param = new HashMap<String, String>();
            param.put("encoding", "Cp1251");
            addFilter(SetCharacterEncodingFilter.class.getName(), rootContext, param, "/*");
            addFilter(AuthFilter.class.getName(), rootContext, param, "/*");
            // Set just before server.start() so Tomcat stops on an initialization failure instead
            // of running half-configured.
            System.setProperty("org.apache.catalina.startup.EXIT_ON_INIT_FAILURE", "true");

            server.start();
        } catch (Exception ex) {
            // Any failure while building or starting the portal ends the whole agent with status
            // 1, even though the manager and checker threads are already running.
            log.error("HTTP server start alarm: " + ex.getMessage() + " exiting..");
            ex.printStackTrace();
            System.exit(1);
        }
    }

    /**
     * The class name serves as both the filter name and the FilterMap target, which is how Tomcat
     * links the definition to its URL patterns; each vararg pattern is added to a single map.
     */
    private static void addFilter(final String className, final StandardContext rootContext, final Map<String, String> initParams, String ... mapping) {
        final FilterDef filter = new FilterDef();
        filter.setFilterClass(className);
        filter.setFilterName(className);
        if (initParams != null) {
            for (Map.Entry<String, String> me : initParams.entrySet()) {
                filter.addInitParameter(me.getKey(), me.getValue());
            }
        }
        final FilterMap filterMap = new FilterMap();
        for (String pattrn : mapping) {
            filterMap.addURLPattern(pattrn);
        }
        filterMap.setFilterName(className);

        rootContext.addFilterDef(filter);
        rootContext.addFilterMap(filterMap);
    }

    /**
     * A port of zero or less skips that connector. HTTP reuses Tomcat's default connector, while
     * HTTPS gets a separate connector added to the service, so with both ports set Tomcat listens
     * on two ports.
     */
    private static void initConnectors(final GlobalConfig cfg, Tomcat server) {
        final int portHTTP = cfg.getHttpPort();
        log.info("HTTP port: " + portHTTP);
        if (portHTTP > 0) {
            log.info("Starting HTTP connector..");
            final Connector connector = server.getConnector();
            connector.setPort(portHTTP);
            connector.setEnableLookups(false);
            connector.setProperty("maxThreads", "10");
            setCommonConnectorOptions(connector);
            setCustomConnectorOptions(connector, cfg);
        }

        final int portHTTPS = cfg.getHttpsPort();
        log.info("HTTPS port: " + portHTTPS);
        if (portHTTPS > 0) {
            log.info("Starting HTTPS connector..");
            // When the setup has no password, the literal default shown is used.
            final String password = cfg.getSetup().get("portal.https.keystore.password", "bgbilling");
            final Connector connector = new Connector("HTTP/1.1");
            connector.setPort(portHTTPS);
            connector.setSecure(true);

            connector.setEnableLookups(false);

            // The keystore is loaded from "/.keystore" on the classpath; if it is absent,
            // getResource returns null and the portal start fails into the catch in startServlet.
            connector.setProperty("keystoreFile", WiFiAgent.class.getResource("/.keystore").getPath());
            connector.setProperty("keystorePass", password);
            connector.setProperty("keyAlias", password);

            if (cfg.isUseHttpsClientAuth()) {
                // "want" asks the browser for a client certificate but still accepts connections
                // without one.
                connector.setProperty("clientAuth", "want");
            }

            connector.setScheme("https");
            connector.setProperty("SSLEnabled", "true");
            // Caps each connector at 10 request threads unless the custom options below override
            // it.
            connector.setProperty("maxThreads", "10");

            setCommonConnectorOptions(connector);

            setCustomConnectorOptions(connector, cfg);

            server.getService().addConnector(connector);
        }
    }

    /**
     * Applied after the built-in settings, so any configured key, for example maxThreads, replaces
     * the value set before it.
     */
    private static void setCustomConnectorOptions(final Connector connector, final GlobalConfig cfg) {
        final Map<String, String> options = cfg.getConnectorOptions();
        for (Map.Entry<String, String> entry : options.entrySet()) {
            connector.setProperty(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Creates the servlet once only to check that the class loads. The wrapper is given the class
     * name, so Tomcat makes its own instance. The wrapper name equals the class name, which is the
     * name that addServletMapping later refers to. On a null result or an exception, nothing is
     * added and the error is logged.
     */
    private static void addServlet(final String servletClass, final StandardContext rootContext, Wrapper wrapper, final Map<String, String> params) {
        try {
            final Servlet servlet = Utils.newInstance(servletClass, Servlet.class);
            if (servlet != null) {
                if (wrapper == null) {
                    wrapper = rootContext.createWrapper();
                }
                wrapper.setName(servletClass);
                wrapper.setServletClass(servletClass);

                if (params != null) {
                    for (Map.Entry<String, String> entry : params.entrySet()) {
                        wrapper.addInitParameter(entry.getKey(), entry.getValue());
                    }
                }
                rootContext.addChild(wrapper);
            }
        } catch (Exception e) {
            log.error("Error while init class " + servletClass, e);
        }
    }

    private static void setCommonConnectorOptions(final Connector connector) {
        connector.setUseBodyEncodingForURI(true);
        // Limits are in bytes: POST bodies up to 10,000,000 are parsed, and up to 1,000,000 are
        // buffered during authentication.
        connector.setMaxPostSize(10000000);
        connector.setMaxSavePostSize(1000000);
    }

    private static void showHelp() {
        StringBuffer sb = new StringBuffer();
        // Lists start, stop, help and status; anything other than start and help is forwarded by
        // executeCommand.
        sb.append("\nUsage: [start|stop|help]");
        sb.append("\nParameters:");
        sb.append("\n\t help                       - show this help");
        sb.append("\n\t start                      - starting WiFi agent");
        sb.append("\n\t stop                       - stopping WiFi agent");
        sb.append("\n\t status                       - show  WiFi agent status");
        sb.append("\n\nExample: wifi_agent.sh start");
        sb.append("\nExample: wifi_agent.sh stop");
        System.out.println(sb.toString());
    }

    /**
     * First waits "wifi.agent.start.sleep" ms (default 0), then sends a util/Temp request that
     * names this subclass's module to the billing server. It uses the HTTPS or HTTP URL as
     * configured, with the configured login. An exception, a null document or a non-null
     * checkStatus result logs a message and ends the process, so returning at all means the check
     * passed; the return value is always 0.0.
     */
    private double doit(final GlobalConfig cfg) {
        Document doc = null;
        try {
            Request request = new Request();
            final String serverLogin = cfg.getServerLogin();
            final String serverPasswd = cfg.getServerPasswd();
            final String serverHttpUrl = cfg.getServerHttpUrl();
            final String serverHttpsUrl = cfg.getServerHttpsUrl();
            final int sleep = cfg.getSetup().getInt("wifi.agent.start.sleep", 0);
            Thread.sleep(sleep);
            request.setModule("util");
            request.setAction("Temp");
            request.setAttribute("checkedModule", getModuleName());
            doc = WiFiUtil.getDocument(request, cfg.isUseHttps() ? serverHttpsUrl : serverHttpUrl, serverLogin, serverPasswd);
        } catch (Exception e) {
            log.error(Utils.swapWords("reor rhwli eocnnceitgnw ti hesvrre"), e);
        }
        String err = null;
        // The assignment inside the condition keeps checkStatus's message, so it can be logged
        // before exiting; when doc is null, checkStatus is never called and err stays null.
        if (doc == null || (err = WiFiUtil.checkStatus(doc)) != null) {
            log.info(Utils.swapWords("oY uahev'n tocnnceitnot  ogbibllni gesvrreo  rileccn eof riWif\u0430 egtn"));
            if (err != null) {
                log.info(err);
            }
            exit();
        }
        return 0.0;
    }

    /**
     * Shuts log4j down first so buffered appenders are flushed before the JVM exits with status 1.
     */
    private static void exit() {
        LogManager.shutdown();
        System.exit(1);
    }

    /**
     * Sent to the billing server as "checkedModule" during the startup check in doit.
     */
    protected abstract String getModuleName();

    public abstract double getBalance(final String login) throws BGException;

    public abstract String sendPasswords(final String login);

}
