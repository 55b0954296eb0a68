/*
 * Embeds a Tomcat server that hosts the billing web application and also serves as the
 * command-line tool for controlling a running instance. With the argument start, main builds a
 * Server, and its constructor does the whole startup in order: paths, setup, web context,
 * connectors, alarm tasks, modules, plugins, class recompilation, event processor, admin listener,
 * shutdown hook, then Tomcat start. Any other argument is sent as a UDP command to the admin port,
 * and the reply is printed. The static setup and the rootContext field are shared by every step,
 * so both must be assigned before the steps that read them. Servlets come from module extensions,
 * plugin extensions and setup keys, and all three paths meet in addServlet.
 */
package seltevo.billing.server;

import seltevo.billing.common.VersionInfo;
import seltevo.billing.server.admin.errorlog.AlarmSender;
import seltevo.billing.server.admin.errorlog.bean.AlarmErrorMessage;
import seltevo.billing.server.installer.library.LibraryEventListener;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.servlet.Servlet;

import org.apache.catalina.Wrapper;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.core.StandardContext;
import org.apache.catalina.deploy.ErrorPage;
import org.apache.catalina.deploy.FilterDef;
import org.apache.catalina.deploy.FilterMap;
import org.apache.catalina.startup.Tomcat;
import org.apache.log4j.Logger;
import org.apache.tomcat.util.IntrospectionUtils;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.admin.server.errorlog.DatabaseCheckTask;
import ru.seltevo.bgbilling.kernel.admin.server.errorlog.LicCheckTask;
import ru.seltevo.bgbilling.kernel.dynamic.server.DynamicClassManager;
import ru.seltevo.bgbilling.kernel.dynamic.server.ReadWriteClassManager;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.events.ServerStartEvent;
import ru.seltevo.bgbilling.kernel.event.processors.ServerEventProcessor;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGInstalledModule;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;
import ru.seltevo.bgbilling.kernel.module.server.ModuleCache;
import ru.seltevo.bgbilling.kernel.plugin.common.BGPlugInElement;
import ru.seltevo.bgbilling.kernel.plugin.server.BGPluginManagerServer;
import ru.seltevo.bgbilling.kernel.plugin.server.inpoint.OnDestroyServer;
import ru.seltevo.bgbilling.kernel.plugin.server.inpoint.OnInitServer;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.bgbilling.server.util.UserMap;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.Preferences;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.logging.LoggingPrintStream;
import ru.seltevo.common.logging.NestedContext;

public class Server extends Tomcat {
    private final static Logger log = Logger.getLogger(Server.class);
    /**
     * Null until initSetup runs, which the constructor does before any step that reads it;
     * getSetupData returns this same instance.
     */
    private static Setup setup;

    /**
     * Assigned in the constructor by addWebapp, before initConnectors and initModules run;
     * addServlet and setCommonConnectorOptions dereference it.
     */
    private StandardContext rootContext;

    public static Setup getSetupData() {
        return setup;
    }

    /**
     * Вызывается при выключении сервера.
     */
    private void onServerShutdown()
    {
        // Runs from the JVM shutdown hook registered in the constructor, so each OnDestroyServer
        // plugin gets one call as the process exits.
        for( final OnDestroyServer p : BGPluginManagerServer.getManager_2().getInvokeables( OnDestroyServer.class, false ) ) {
            p.onDestroyServer();
        }
    }

    /**
     * Filter description collected either from setup keys or from XML before it is handed to
     * addServlet. It is an inner class, so instances are created only inside Server instance
     * methods.
     */
    class ServletFilter {
        String filterName;
        String filterClass;
        Map<String, String> initparams;

        @Override
        public String toString()
        {
            // Returns only the name, so the Utils.toString(filters) call in addServlet logs a
            // readable list of filter names.
            return filterName;
        }
    }
    /**
     * Добавляет сервлет
     *
     * @param mapping
     * @param servletClass
     * @param filters
     */
    public void addServlet( String mapping, String servletClass, List<ServletFilter> filters )
    {
        // A null mapping or class silently registers nothing. This covers a custom servlet whose
        // .class or .mapping key is absent.
        if( mapping != null && servletClass != null ) {
            try {
                // If no instance comes back, nothing is registered and nothing is logged.
                final Servlet servlet = Utils.newInstance( servletClass, Servlet.class );
                if( servlet != null ) {
                    final Wrapper wrapper = rootContext.createWrapper();
                    // The class name doubles as the servlet name, and addServletMapping below
                    // refers to the servlet by that same name.
                    wrapper.setName( servletClass );
                    wrapper.setServletClass( servletClass );
                    wrapper.setServlet( servlet );
                    servlet.getServletConfig();

                    rootContext.addChild( wrapper );
                    rootContext.addServletMapping( mapping, servletClass );

                    if( filters != null ) {
                        for( ServletFilter filter : filters ) {
                            final FilterDef filterDef = new FilterDef();
                            filterDef.setFilterName( filter.filterName );
                            filterDef.setFilterClass( filter.filterClass );
                            for( Map.Entry<String, String> initparam : filter.initparams.entrySet() ) {
                                filterDef.addInitParameter( initparam.getKey(), initparam.getValue() );
                            }
                            rootContext.addFilterDef( filterDef );

                            final FilterMap filterMap = new FilterMap();
                            filterMap.addURLPattern( mapping );
                            filterMap.setFilterName( filter.filterName );
                            rootContext.addFilterMap( filterMap );
                        }
                    }
                    // Builds the suffix only when filters exist. For example, it logs "Add
                    // mapping: x.Y to /y with filters: " followed by the names.
                    final String filtersInfo = (filters == null || filters.isEmpty()) ? "" : " with filters: " + Utils.toString( filters );
                    log.info( "Add mapping: " + servletClass + " to " + mapping + filtersInfo );
                }
            }
            catch( Exception e ) {
                // Any failure is logged and swallowed, so one bad servlet does not stop the others
                // or the server start.
                log.error( "Error while init class " + servletClass, e );
            }
        }
    }


    /**
     * Стартует установленные модули и привязывает их сервлеты.
     */
    private void initModules() {
        // A single pooled connection serves every step below and is closed only at the end of the
        // method.
        Connection con = setup.getDBConnectionFromPool();

        ModuleCache.removeModuleInstalledFlag( con );

        log.info( "Browsing installed modules..." );
        {
            for( BGInstalledModule module : ModuleCache.getInstance().getInstalledModulesList() ) {
                VersionInfo vi = VersionInfo.getVersionInfo( module.getName() );
                // Prefers the version from VersionInfo and falls back to the module's own version
                // when that is null or blank.
                if( (vi == null) || (vi.getVersion() == null) || (vi.getVersion().trim().length() <= 0) ) {
                    log.info( module.getName() + " v." + module.getVersion() );
                }
                else {
                    log.info( module.getName() + " v. " + vi.getVersionString() );
                }
            }
        }
        /**
         * Сохранение в аттрибуты ServletContext информации о модулях
         */
        log.info( "Creating installed modules map..." );
        {
            try {
                Map<String, String> modulesMap = new HashMap<String, String>();
                // Only rows of type module are read. Each name maps to its pack_server value, and
                // a later row with the same name overwrites an earlier one.
                String query = "SELECT name, pack_server, type FROM installed_modules WHERE type='module'";
                Statement st = con.createStatement();
                ResultSet rs = st.executeQuery( query );
                while( rs.next() ) {
                    modulesMap.put( rs.getString( 1 ), rs.getString( 2 ) );
                }
                rs.close();
                st.close();
                // Stored as a servlet context attribute so code inside the web application can
                // read the map. If the query fails, the stack trace is printed, the attribute is
                // not set, and startup continues.
                rootContext.getServletContext().setAttribute( "installed_modules_map", modulesMap );
            }
            catch( Exception ex ) {
                ex.printStackTrace();
            }
        }

        try {
            final Context env = Setup.getEnvironment();
            for( BGModule module : ModuleCache.getInstance().getModulesList() ) {
                // Each module gets its own naming subcontext, named by its numeric id, in the
                // environment from Setup. That subcontext is passed to the module's start.
                Context ctx = env.createSubcontext( String.valueOf( module.getId() ) );
                ApplicationModule am = ModuleCache.getInstance().getApplicationModule( module.getName() );
                if( am != null ) {
                    try {
                        // A BGException from one module is logged, and the loop goes on to the
                        // next. A NamingException instead ends the loop for every remaining
                        // module.
                        am.start( con, ctx, module );
                    }
                    catch( BGException e ) {
                        log.error( e.getMessage(), e );
                    }
                }
            }
        }
        catch( NamingException e ) {
            log.error( e.getMessage(), e );
        }

        /**
         * Добавить сервлеты для Module.
         */
        log.info( "Add servlet for modules..." );
        // Module extensions registered under this class's fully qualified name supply the XML
        // servlet descriptions.
        addServlets( ModuleCache.getInstance().extensionListForPoint( Server.class.getName() ) );

        /**
         * Добавить кастомные сервлеты для Module из файла конфигурации.
         *
         * Создание кастомных сервлетов, список указанных сервлетов указывается в глобальном файле КА data.data ключ: custom.servlet.keys
         * Прочая информация о кастомных сервлетов берется из props с соответствующим описанием.
         *
         */
        log.info( "Add custom servlet from setup..." );
        log.info( "Custom.servlet.keys => " + Utils.toList( setup.get( "custom.servlet.keys", "" ) ) );
        // Each key k in the custom.servlet.keys list is expanded into custom.servlet.k.class and
        // custom.servlet.k.mapping. Filters come from custom.servlet.k.filter.keys, and each
        // filter key f is read as custom.servlet.k.filter.f.name and .class. An empty or absent
        // list adds nothing.
        for( String servletKey : Utils.toList( setup.get( "custom.servlet.keys", "" ) ) ) {
            final String servletPrefix = "custom.servlet." + servletKey;
            final String servletClass = setup.get( servletPrefix + ".class" );
            final String servletMapping = setup.get( servletPrefix + ".mapping" );
            log.info( "Custom.servlet.class => " + servletClass );
            log.info( "Custom.servlet.mapping => " + servletMapping );

            final List<ServletFilter> filters = new ArrayList<ServletFilter>();
            for( String servletFilterKey : Utils.toList( setup.get( servletPrefix + ".filter.keys", "" ) ) ) {
                final String servletFilterPrefix = servletPrefix + ".filter." + servletFilterKey;

                final ServletFilter servletFilter = new ServletFilter();
                servletFilter.filterName = setup.get( servletFilterPrefix + ".name" );
                servletFilter.filterClass = setup.get( servletFilterPrefix + ".class" );
                servletFilter.initparams = new HashMap<String, String>();
                // Init parameters follow the same scheme, one level deeper:
                // ...filter.f.init-param.keys lists p, then ...init-param.p.name and
                // ...init-param.p.value give the pair.
                for( String servletFilterInitParamKey : Utils.toList( setup.get( servletFilterPrefix + ".init-param.keys", "" ) ) ) {
                    final String servletFilterInitParamPrefix = servletFilterPrefix + ".init-param." + servletFilterInitParamKey;
                    final String paramname = setup.get( servletFilterInitParamPrefix + ".name" );
                    final String paramvalue = setup.get( servletFilterInitParamPrefix + ".value" );
                    servletFilter.initparams.put( paramname, paramvalue );
                }
                filters.add( servletFilter );
            }

            addServlet( servletMapping, servletClass, filters );
        }
        // Reached only if nothing above throws an unchecked exception, since the close is not in a
        // finally block.
        ServerUtils.closeConnection( con );
    }


    /**
     * Добавить сервлеты, информацию о которых можно получить в xml.
     *
     * @param list
     */
    public void addServlets( List<Element> list ) {
        // Each extension element may hold several servlet children. Their layout copies web.xml:
        // filter-name, filter-class and init-param with param-name and param-value.
        for( Element extensionElement : list ) {
            for( Element servletElement : XMLUtils.selectElements( extensionElement, "servlet" ) ) {
                // By the DOM standard, getAttribute returns an empty string rather than null for
                // an absent attribute, so the null check in addServlet does not catch it.
                final String servletMapping = servletElement.getAttribute( "servletMapping" );
                final String servletClass = servletElement.getAttribute( "servletClass" );

                final List<ServletFilter> filters = new ArrayList<ServletFilter>();
                for( Element filterElement : XMLUtils.selectElements( servletElement, "filter" ) ) {
                    final ServletFilter servletFilter = new ServletFilter();
                    servletFilter.filterName = XMLUtils.selectText( filterElement, "filter-name/text()" );
                    servletFilter.filterClass = XMLUtils.selectText( filterElement, "filter-class/text()" );
                    servletFilter.initparams = new HashMap<String, String>();
                    for( Element initparamElement : XMLUtils.selectElements( filterElement, "init-param" ) ) {
                        final String paramname = XMLUtils.selectText( initparamElement, "param-name/text()" );
                        final String paramvalue = XMLUtils.selectText( initparamElement, "param-value/text()" );
                        servletFilter.initparams.put( paramname, paramvalue );
                    }
                    filters.add( servletFilter );
                }

                addServlet( servletMapping, servletClass, filters );
            }
        }
    }


    /**
     * Запуск всех имеющихся плагинов сервера биллинга.
     */
    public void initPlugins()
    {
        // The plugin manager is initialised with this connection. The finally block closes it
        // whether or not initialisation or servlet registration fails.
        final Connection con = setup.getDBConnectionFromPool();

        /*
         * Инициализация плагинов.
         */
        try {
            BGPluginManagerServer.getManager_2().init( con );
            /**
             * Добавить сервлеты для плагинов.
             */
            log.info( "Add servlet for plugins..." );
            final List<Element> list = new ArrayList<Element>();
            // Collects the XML elements of plugin extensions registered under this class's name,
            // so plugins add servlets through the same addServlets path as modules.
            for (BGPlugInElement plugInElement : BGPluginManagerServer.getManager_2().getExtensions( Server.class.getName(), false )) {
                list.add( plugInElement.getElement() );
            }
            addServlets( list );
        } catch( Exception ex ) {
            // Failure is only printed, and the OnInitServer callbacks below still run.
            ex.printStackTrace();
        } finally {
            ServerUtils.closeConnection( con );
        }

        // Called after the connection is closed and outside the try. An exception thrown here is
        // not caught in this method, so it reaches the constructor's handler, which exits the
        // process.
        for( final OnInitServer p : BGPluginManagerServer.getManager_2().getInvokeables( OnInitServer.class, false ) ) {
            p.onInitServer( setup );
        }
    }


    /**
     * Проверяет и создает файлы необходимые для работы tomcat
     */
    private void checkFiles( String catalinaHomeDir )
    {
        // Builds catalinaHome/webroot/custom.css. Only the file is created, empty, and only when
        // absent; if webroot itself is missing, createNewFile fails and the error is printed.
        File customCssFile = new File( catalinaHomeDir.concat( File.separator ).concat( "webroot" ).concat( File.separator ).concat( "custom.css" ) );
        if( !customCssFile.exists() ) {
            try {
                customCssFile.createNewFile();
            }
            catch( IOException e ) {
                e.printStackTrace();
            }
        }

    }


    public static void main( String[] args ) {
        Preferences setup = new Preferences( "data.data" );
        // Reads the same key and default as the constructor's AdminPortListener, so a command sent
        // from here reaches the listener of a server started with the same setup file.
        int adminPort = setup.getInt( "port.admin", 2005 );
        if( args.length > 0 ) {
            if( args[0].trim().equals( "start" ) ) {
                new Server();
            }
            else {
                // Any first argument other than start, including help, is forwarded to the running
                // server rather than handled locally.
                executeCommand( args, adminPort );
            }
        }
        else {
            showHelp();
        }
    }


    public static void initSetup() {
        // Registers the instance globally through Setup.setSetup and builds the user map from it.
        // It must run before getSetupData or any other step that reads setup.
        setup = new Setup( "data.data" );
        Setup.setSetup( setup );
        UserMap.initUserMap( setup );
    }


    public static void exit() {
        // Sends stop over the admin port to the running server, exactly as the command line would.
        main( new String[] { "stop" } );
    }


    private static void executeCommand( String[] args, int port )
    {
        try {
            // Joins all arguments with single spaces. For example, {"conpool","x"} becomes
            // "conpool x".
            StringBuffer command = new StringBuffer( args[0] );
            for( int i = 1; i < args.length; i++ ) {
                command.append( " " );
                command.append( args[i] );
            }
            // The request and the reply are both converted with ISO-8859-1, one byte per
            // character.
            byte[] data = command.toString().getBytes( "ISO-8859-1" );
            DatagramPacket packet = new DatagramPacket( data, data.length );
            packet.setAddress( InetAddress.getByName( "127.0.0.1" ) );
            packet.setPort( port );

            DatagramSocket socket = new DatagramSocket();
            socket.send( packet );
            // The reply must fit one datagram. The buffer holds up to 1,000,000 bytes, and only
            // getLength() of them are printed.
            byte[] buffer = new byte[1000000];
            DatagramPacket responsePacket = new DatagramPacket( buffer, buffer.length );
            // Waits up to 10 seconds for the reply. A timeout throws, and the stack trace is
            // printed instead of a reply.
            socket.setSoTimeout( 10000 );
            socket.receive( responsePacket );
            socket.close();
            System.out.println( new String( responsePacket.getData(), 0, responsePacket.getLength(), "ISO-8859-1" ) );
        }
        catch( Exception ex ) { ex.printStackTrace(); }
    }


    private static void showHelp() {
        StringBuffer sb = new StringBuffer();
        sb.append( "\nUsage: [start|stop|status|sysvar|javavar|conpool|help]" );
        sb.append( "\nParameters:" );
        sb.append( "\n\t help                       - show this help" );
        sb.append( "\n\t start                      - starting BGBillingServer" );
        sb.append( "\n\t stop                       - stopping BGBillingServer" );
        sb.append( "\n\t sysvar                     - show system variables" );
        sb.append( "\n\t javavar                    - show java properties" );
        sb.append( "\n\t conpool                    - show connection pool trace, need option db.trace=1 in data.properties" );
        sb.append( "\n\nExample: server.sh start" );
        sb.append( "\nExample: server.sh status" );
        System.out.println( sb.toString() );
    }


    public Server()
    {
        NestedContext.push( "server" );
        LoggingPrintStream.assignToOutput();

        // инициализация путей
        //
        String catalinaHome = new File( "data" ).getAbsolutePath().replace( '\\', '/' );
        // Takes the parent of the absolute data path, after turning backslashes into slashes so
        // lastIndexOf works on Windows paths. For example, with working directory /opt/srv,
        // "/opt/srv/data" becomes "/opt/srv".
        catalinaHome = catalinaHome.substring( 0, catalinaHome.lastIndexOf( '/' ) );
        setBaseDir( catalinaHome );

        // Проверяем catalinaHome на наличие файлов необходимых для работы сервера.
        checkFiles( catalinaHome );

        // Must precede Update and everything below, because they read the static setup.
        initSetup();
        new Update( setup );
        // Gives web applications the thread's context class loader as their parent, so they see
        // the classes loaded by the launcher.
        getEngine().setParentClassLoader(Thread.currentThread().getContextClassLoader());

        try {
            log.info( "Starting BGBillingServer.." );
            // The JVM caches successful DNS lookups for 3600 seconds.
            System.getProperties().setProperty( "networkaddress.cache.ttl", "3600" );

            String hostname = setup.get( "server.host.name", "localhost.localdomain" );

            // Using one name for both the default host and the host makes every request go to this
            // host.
            getEngine().setDefaultHost( hostname );
            getHost().setName( hostname );
            getHost().setAppBase( catalinaHome + "/webroot" );

            String contextPath = setup.get( "context.path", "/bgbilling" );
            // Mounted at context.path, which defaults to /bgbilling, and serving webroot. The cast
            // assumes addWebapp returns a StandardContext.
            rootContext = (StandardContext)addWebapp( contextPath, catalinaHome + "/webroot" );

            // задание web.xml
            rootContext.setDefaultWebXml( catalinaHome + "/data/default.web.xml" );
            rootContext.setReloadable( false );
            rootContext.setWorkDir( "tmp" );
            rootContext.setCachingAllowed( true );
            rootContext.setUseNaming( false );
            // Tomcat reads this value in minutes, so the default is 30 minutes.
            rootContext.setSessionTimeout( setup.getInt( "context.session.timeout", 30 ) );

            // добавление страниц выдаваемых при ошибке
            ParameterMap errorPages = setup.sub( "server.error." );
            // Each entry's key is parsed as the HTTP status code and its value is used as the page
            // location. For example, an entry 404 with value /e404.html gives one ErrorPage.
            for( Map.Entry<String, String> me : errorPages.entrySet() ) {
                ErrorPage errorPage = new ErrorPage();
                errorPage.setErrorCode( Utils.parseInt( me.getKey() ) );
                errorPage.setLocation( me.getValue() );
                rootContext.addErrorPage( errorPage );
            }

            rootContext.addValve( new MyAccessLogValve() );

            // создаем коннекторы
            //
            initConnectors();

            // создаем обработчик событий
            //
            ServerEventProcessor serverEventProcessor = new ServerEventProcessor( setup );

            // Создание отправщика сообщений
            AlarmSender.initSender( setup );
            // Регистрация задачи проверки БД
            AlarmSender.registerAlarmTask( new DatabaseCheckTask() );
            // Регистрация задачи проверки лицензии
            {
                AlarmSender.registerAlarmTask( new LicCheckTask() );
                try {
                    Utils.checkJava();
                }
                catch( BGException e ) {
                    AlarmSender.sendAlarm( new AlarmErrorMessage( "bad.java", "Сервер: неправильная Java", e.getMessage() ), System.currentTimeMillis() );
                }
            }

            // запускаем модули
            initModules();

            // запускаем плагины
            initPlugins();

            // Создание ClassManager
            final ReadWriteClassManager manager = new ReadWriteClassManager();
            // The class manager is installed globally before recompileAll, and both happen after
            // modules and plugins are started.
            DynamicClassManager.setInstance( manager );

            manager.recompileAll();

            // The event processor starts only now, after modules, plugins and dynamic classes are
            // ready.
            serverEventProcessor.start();

            // запускаем приём соединений на порту для AdminUtil
            new AdminPortListener( setup, setup.getInt( "port.admin", 2005 ) );

            // нить, вызываемая при выключении сервера
            //
            Thread dispatcherStopper = new Thread() {
                @Override
                public void run()
                {
                    onServerShutdown();
                }
            };
            // The hook thread runs onServerShutdown when the JVM exits normally or on a
            // termination signal.
            Runtime.getRuntime().addShutdownHook( dispatcherStopper );

            // The JVM looks for URL protocol handlers under this package prefix, so URLs using the
            // server's own schemes resolve.
            System.setProperty( "java.protocol.handler.pkgs", "seltevo.billing.common.protocol" );
            // Set before start() so Tomcat reads it while it initialises.
            System.setProperty("org.apache.catalina.startup.EXIT_ON_INIT_FAILURE", "true");

            // Tomcat starts only after every servlet, filter, error page and connector is
            // registered on the context.
            start();

            new LibraryEventListener();

            // ServerStartEvent is published last, so its listeners see a fully started server.
            EventProcessor.getInstance().publish( new ServerStartEvent() );
        }
        catch( Exception ex ) {
            // Any startup failure ends the process with status 1.
            log.error( "HTTP server start alarm: " + ex.getMessage() + " exiting.." );
            ex.printStackTrace();
            System.exit( 1 );
        }
    }


    /** Инициализация коннекторов */
    private void initConnectors()
    {
        // удаление существующего
        getService().removeConnector( getConnector() );

        // The default connector has just been removed, so only connectors listed in connector.http
        // and connector.https will listen. If both keys are absent, no connector is added.
        String connectorHttp = null;
        connectorHttp = setup.get( "connector.http" );
        log.info( "HTTP Connector: " + connectorHttp );
        if( connectorHttp != null ) {
            // параметры http
            String maxThreads = setup.get( "connector.http.thread.max", "10" );
            String compression = setup.get( "connector.http.compression", "on" );

            // The value is a comma-separated list of host:port entries, and each entry gets its
            // own connector.
            for( String connectorHttpItem : connectorHttp.split( "," ) ) {
                connectorHttpItem = connectorHttpItem.trim();
                // Splitting at the last colon keeps IPv6 hosts intact. For example, "::1:8080"
                // gives host "::1" and port 8080. An entry without a colon is skipped.
                int pos = connectorHttpItem.lastIndexOf( ':' );
                if( pos > -1 ) {
                    String host = connectorHttpItem.substring( 0, pos );
                    if( "*".equals( host ) ) {
                        // A "*" host binds all IPv4 addresses when java.net.preferIPv4Stack is
                        // "true", and all addresses through "::" otherwise.
                        host = "true".equals( System.getProperty( "java.net.preferIPv4Stack" ) ) ? "0.0.0.0" : "::";
                    }
                    // A port that does not parse becomes -1, and the check below then skips that
                    // entry without logging it.
                    int port = Utils.parseInt( connectorHttpItem.substring( pos + 1 ), -1 );
                    if( port > 0 ) {
                        log.info( "Starting HTTP connector..." );
                        // Создание соединений
                        Connector connector = new Connector();
                        IntrospectionUtils.setProperty( connector, "address", host );
                        connector.setPort( port );
                        connector.setEnableLookups( false );
                        connector.setProperty( "maxThreads", maxThreads );
                        connector.setProperty( "compression", compression );
                        // Compression is applied only to text/xml responses of at least 2048
                        // bytes.
                        connector.setProperty( "compressionMinSize", "2048" );
                        connector.setProperty( "compressableMimeType", "text/xml" );
                        setCommonConnectorOptions( connector );
                        getService().addConnector( connector );
                    }
                }
            }
        }

        String connectorHttps = setup.get( "connector.https" );
        log.info( "HTTPS Connector: " + connectorHttps );
        if( connectorHttps != null ) {
            String connectorHttpsThreadMax = setup.get( "connector.https.thread.max", "10" );

            for( String connectorHttpsItem : connectorHttps.split( "," ) ) {
                connectorHttpsItem = connectorHttpsItem.trim();
                int pos = connectorHttpsItem.lastIndexOf( ':' );
                if( pos > -1 ) {
                    String host = connectorHttpsItem.substring( 0, pos );
                    if( "*".equals( host ) ) {
                        host = "true".equals( System.getProperty( "java.net.preferIPv4Stack" ) ) ? "0.0.0.0" : "::";
                    }
                    int port = Utils.parseInt( connectorHttpsItem.substring( pos + 1 ), -1 );
                    if( port > 0 ) {
                        log.info( "Starting HTTPS connector.." );
                        // The keystore password defaults to "bgbilling", and a key alias is set
                        // only when keystore.alias is configured.
                        String password = setup.get( "keystore.password", "bgbilling" );
                        String alias = setup.get( "keystore.alias" );
                        Connector connector = new Connector();
                        IntrospectionUtils.setProperty( connector, "address", host );
                        connector.setPort( port );
                        connector.setEnableLookups( false );
                        // The same relative .keystore file serves as both keystore and truststore,
                        // with the same password.
                        connector.setProperty( "keystoreFile", ".keystore" );
                        connector.setProperty( "keystorePass", password );
                        if( alias != null ) {
                            connector.setProperty( "keyAlias", alias );
                        }
                        connector.setProperty( "truststoreFile", ".keystore" );
                        connector.setProperty( "truststorePass", password );
                        // "want" asks for a client certificate but still accepts connections that
                        // do not send one.
                        connector.setProperty( "clientAuth", "want" );
                        connector.setScheme( "https" );
                        connector.setProperty( "SSLEnabled", "true" );
                        connector.setProperty( "maxThreads", connectorHttpsThreadMax );
                        setCommonConnectorOptions( connector );
                        getService().addConnector( connector );
                    }
                }
            }
        }
    }


    /**
     * Установка общих настроек в коннекторы и контекст.
     */
    private void setCommonConnectorOptions( Connector connector ) {
        // Sets a context-wide value, so each connector call repeats the same assignment.
        rootContext.setSessionCookiePath( "/" );
        connector.setUseBodyEncodingForURI( true );
        // POST bodies are limited to max.post.size, default 10,000,000 bytes. Up to 1,000,000
        // bytes may be buffered for replay during authentication.
        connector.setMaxPostSize( setup.getInt( "max.post.size", 1000 * 1000 * 10 ) );
        connector.setMaxSavePostSize( 1000 * 1000 );
    }
}
