/*
 * Serves the client web interface: GET and POST both go through doPost, which borrows a slave
 * database connection, lets the contractId parameter switch the session's current contract, and
 * can log the query to a monthly table. When the session holds a clientid, doPost applies a
 * request-rate limit with a captcha, checks the requested module against the contract's modules,
 * and runs the named action class. It then builds the menu and adds contract data to a "data" XML
 * tree, and renders the result as XML, XSLT-transformed HTML, a JSP page or JSON. Actions and this
 * class share state through session attributes such as "contract_current", "contract_general",
 * "contract_sublist", "clientid" and "logged_as_cid". The per-contract menu cache stored in the
 * session also supplies the module list for the module check on later requests.
 */
package seltevo.billing.server;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.admin.news.bean.NewsManager;
import seltevo.billing.server.bean.MenuItem;
import seltevo.billing.server.contract.bean.Contract;
import seltevo.billing.server.contract.bean.ContractManager;
import seltevo.billing.server.contract.bean.ContractModuleManager;
import seltevo.billing.server.contract.bean.ContractNotificationManager;
import seltevo.billing.server.contract.bean.ContractUtils;
import seltevo.billing.server.util.captcha.Captcha;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.lang.ref.SoftReference;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.admin.webmenu.common.bean.WebMenuItem;
import ru.seltevo.bgbilling.kernel.admin.webmenu.server.bean.WebMenuDao;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.ActionLogEntry;
import ru.seltevo.bgbilling.kernel.bgsecure.server.bean.BGActionLogManager;
import ru.seltevo.bgbilling.kernel.container.web.action.AbstractAction;
import ru.seltevo.bgbilling.kernel.container.web.action.ActionHandler;
import ru.seltevo.bgbilling.kernel.contract.api.server.Module;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;
import ru.seltevo.bgbilling.kernel.module.server.bean.ModuleManager;
import ru.seltevo.bgbilling.kernel.plugin.server.BGPluginManagerServer;
import ru.seltevo.bgbilling.kernel.plugin.server.BGPluginServer;
import ru.seltevo.bgbilling.server.WebMenuBase;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.ServletUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.xml.strategy.WebMarshallerStrategy;

/**
 * WEB интерфейс
 */
public class WebExecuter extends CommonExecuter {
    /**
     * Built in init from the setup data; when checkRequestCount returns false for a client, doPost
     * switches to the captcha path.
     */
    private WebRequestCounter requestCounter;
    /**
     * Runs AbstractAction subclasses; it marshals their results with a WebMarshallerStrategy.
     */
    private ActionHandler actionHandler;

    /**
     * Must run before any request is served, because doPost and the helpers read setup,
     * requestCounter and actionHandler without null checks.
     */
    @Override
    public void init() {
        setup = Server.getSetupData();
        requestCounter = new WebRequestCounter( setup );
        
        actionHandler = new ActionHandler( new WebMarshallerStrategy() );
    }

    /**
     * GET and POST are handled identically, so every parameter may come in the query string or the
     * form body.
     */
    @Override
    protected void doGet( HttpServletRequest request, HttpServletResponse response ) throws ServletException, IOException {
        doPost( request, response );
    }

    @Override
    protected void doPost( HttpServletRequest request, HttpServletResponse response ) throws ServletException, IOException {
        // Taken before the try so the finally block can return it on every path, including the
        // Error path.
        Connection conSlave = setup.getDBSlaveConnectionFromPool();

        HttpSession session = request.getSession();
        request.setAttribute( "setup", setup );
        request.setAttribute( "response", response );

        rememberBackUrl( request );

        // Used only when the result is sent as raw XML.
        String charset = "UTF-8";

        try {           
            Document doc = null;
            Element rootNode = null;
            // Missing parameters fall back to module "contract", mid "contract" and action "menu",
            // so a bare request renders the contract menu page.
            String module = getParameter( request, "module", "contract" );
            String mid = getParameter( request, "mid", "contract" );
            String action = getParameter( request, "action", "menu" );

            // Only a positive id triggers a switch; a missing or unparsable value gives -1, and 0
            // is ignored too, so the current contract stays as it is.
            int contractId = Utils.parseInt( request.getParameter( "contractId" ), -1 );
            if( contractId > 0 ) {
                Contract contract = (Contract)session.getAttribute( "contract_current" );
                // a subcontract logged in with web.sub.contract.auth.mode=2 stays on its own contract, as in ActionSuper
                Contract loggedAs = (Contract)session.getAttribute( "logged_as_cid" );
                // With auth mode 2, a session whose logged-in contract (or the current one, if
                // none is recorded yet) is a subcontract may not switch to any other contract.
                boolean subcontractOnly = setup.getInt( "web.sub.contract.auth.mode", 1 ) == 2 && ( loggedAs != null ? loggedAs : contract ).isSub();
                // The general contract is searched first, then the subcontract list; when the id
                // is found in neither, the session is left unchanged and the request runs on the
                // old contract.
                if( contract.getId() != contractId && !subcontractOnly ) {
                    // search in general contract
                    contract = (Contract)session.getAttribute( "contract_general" );
                    if( contract.getId() == contractId ) {
                        session.setAttribute( "contract_current", contract );
                        session.setAttribute( "clientid", contract.getId() );
                    } else {
                        // search in subcontracts
                        List<Contract> subContractList = (List<Contract>)session.getAttribute( "contract_sublist" );
                        if( subContractList != null ) {
                            for( Contract testContract : subContractList ) {
                                if( testContract.getId() == contractId ) {
                                    session.setAttribute( "contract_current", testContract );
                                    session.setAttribute( "clientid", testContract.getId() );
                                    break;
                                }
                            }
                        }
                    }
                }
            }

            // Its boolean result is always true and is ignored here; it only writes the query log
            // when enabled.
            logRequest( request );

            doc = XMLUtils.newDocument();
            rootNode = doc.createElement( "data" );
            doc.appendChild( rootNode );

            // пользователь может задать ожидаемый Content-Type для результата в параметре контейнера окружения
            // либо в параметре запроса.
            Object webMode = getRequestParameters( setup.get( "web.mode", System.getProperty( "web.mode", "html" ) ), request, "contentType", "ct" );

            // Without a clientid none of the block below runs, so this method writes no body for a
            // session that has no client.
            Integer clid = (Integer)session.getAttribute( "clientid" );

            if( clid != null ) {

                String xsltFile = null;

                boolean canAccess     = true;

                // Over the limit, the client must either fetch a captcha image or submit a valid
                // code before the action runs.
                if( !requestCounter.checkRequestCount( clid ) ) {
                    canAccess = false;

                    if( request.getParameter( "getcaptcha" )!=null ) {
                        // The captcha writer produces the binary response itself; the binary mode
                        // matches none of the output branches below, so nothing else is written.
                        webMode = ActionResultContentType.binary;
                        Captcha.captcha( request, response, session, false );
                    } else {
                        String captcha = getParameter( request, "captcha",null );

                        boolean valid    = Captcha.validate( captcha, request, session );

                        if( !valid ) {
                            // The error element is added only when a code was actually entered and
                            // was wrong; an empty code just shows the limit page again.
                            if( !Utils.isEmptyString( captcha ) ) {
                                Element error = XMLUtils.createElement( rootNode, "error" );
                                error.setAttribute( "id","badCode" );
                            }

                            // Milliseconds modulo 1000 give a value from 0 to 999; for example, a
                            // clock reading ending in 1234567 gives "567".
                            rootNode.setAttribute( "rand", String.valueOf( System.currentTimeMillis() % 1000 ) );

                            canAccess = false;
                            // The limit page is rendered through the normal output switch below,
                            // using the current web mode.
                            xsltFile = "limit_error.xsl";
                        } else {
                            // A correct code lets this request through and marks it with
                            // ResetLimit for code that reads that attribute.
                            request.setAttribute( "ResetLimit", Boolean.TRUE );
                            canAccess = true;
                        }
                    }
                }

                if( canAccess ) {
                    String year = String.valueOf( new GregorianCalendar().get( Calendar.YEAR ) );

                    rootNode.setAttribute( "action", action );
                    rootNode.setAttribute( "module", module );
                    rootNode.setAttribute( "mid", mid );
                    // The same four values go to the XML root for XSLT and to the request for JSP
                    // pages.
                    rootNode.setAttribute( "year", year );

                    request.setAttribute( "action", action );
                    request.setAttribute( "module", module );
                    request.setAttribute( "mid", mid );
                    request.setAttribute( "year", year );


                    Contract contract = (Contract)session.getAttribute( "contract_current" );

                    // When no list is stored in the session, getAllowedModules takes it from the
                    // menu cache or reads it from the database.
                    Object list = session.getAttribute(contract.getId() + "_allowed_modules");
                    if (!(list instanceof List)) {
                        list = getAllowedModules(conSlave, session, contract);
                    }
                    if (list instanceof List){
                        // Module id 0 is never checked. For example, mid=5 with allowed modules
                        // [1, 3] sets an error status and throws an Error; the Error handler below
                        // writes no body.
                        Integer moduleId = Utils.parseInt( mid );
                        if (moduleId != 0 && !((List) list).contains(moduleId)){
                            String msg = "Невозможно использовать этот модуль!";
                            setErrorStatus(request, rootNode, msg);
                            throw new Error(msg);
                        }
                    }

                    // The action can add elements under rootNode, set request attributes such as
                    // contentType, dataMap or invalidate, and write the response itself.
                    executeAction( webMode, action, module, mid, request, response, rootNode );

                    // Действие в процессе работы могло установить ожидаемый Content-Type.
                    // Это приоритетный вариант.
                    Object requestWebMode = request.getAttribute( "contentType" );
                    if( requestWebMode != null ) {
                        webMode = requestWebMode;
                    }

                    // The menu is built after the action, so its element follows whatever the
                    // action added to rootNode.
                    buildMenu( conSlave, contract, webMode, request, rootNode );

                    // In binary mode all contract data is skipped and xsltFile stays null.
                    if( !ActionResultContentType.binary.isEquals( webMode ) ) {
                        if( contract != null ) {
                            Contract loggedAsContract = (Contract)session.getAttribute( "logged_as_cid" );
                            // The first non-binary request records the current contract as the
                            // logged-in one; later contract switches do not overwrite it.
                            if( loggedAsContract == null ) {
                                loggedAsContract = contract;
                                session.setAttribute( "logged_as_cid", contract );
                            }

                            Contract superContract = (Contract)session.getAttribute( "contract_general" );
                            List<Contract> subContractList = (List<Contract>)session.getAttribute( "contract_sublist" );

                            // The menu action always renders as JSP with the news list for the
                            // contract's groups, whatever mode was requested.
                            if ("menu".equals(action)) {
                                webMode = ActionResultContentType.jsp;

                                Map<String, Object> dataMap = new HashMap<String, Object>();
                                dataMap.put("newsList", NewsManager.getNewsList(setup, contract.getGroups()));
                                request.setAttribute("dataMap", dataMap);
                            }

                            // JSP pages get the contract objects as request attributes; every
                            // other mode gets them as XML attributes.
                            if( ActionResultContentType.jsp.isEquals( webMode )) {
                                request.setAttribute( "contract", contract );
                                request.setAttribute( "superContract", superContract );
                                request.setAttribute( "subContractList", subContractList );
                                request.setAttribute( "currencyTitleMedium", setup.get( "client.gui.currency.title.medium", "руб." ) );
                            } else {
                                addContractDataToXML( rootNode, contract );

                                // Auth mode 2 with a subcontract login exposes only that
                                // subcontract; otherwise the subcontract list and the general
                                // contract are both added.
                                boolean showSubcontractOnly = setup.getInt( "web.sub.contract.auth.mode", 1 ) == 2;
                                if( loggedAsContract.isSub() && showSubcontractOnly ) {
                                    Element subContractEl = XMLUtils.createElement( rootNode, "sub_contract" );
                                    addContractDataToXML( subContractEl, loggedAsContract );
                                } else {
                                    if( subContractList != null ) {
                                        Element subContracts = XMLUtils.createElement( rootNode, "sub_contracts" );
                                        for( Contract subContract : subContractList ) {
                                            Element item = XMLUtils.createElement( subContracts, "item" );
                                            addContractDataToXML( item, subContract );
                                        }
                                    }

                                    if( superContract != null ) {
                                        Element superContractEl = XMLUtils.createElement( rootNode, "super_contract" );
                                        addContractDataToXML( superContractEl, superContract );
                                    }
                                }

                                checkNotifications( conSlave,rootNode, clid );
                            }
                        }

                        // Full contract XML is cached in the session behind a SoftReference, so
                        // the garbage collector may drop it under memory pressure, and it is then
                        // rebuilt here.
                        if( setup.getInt( "web.add.contract", -1 ) > 0 ) {
                            SoftReference<?> contractDataRef = (SoftReference<?>)session.getAttribute("contract_data");

                            Element contractData = contractDataRef != null ? (Element)contractDataRef.get() : null;
                            Integer contractDataCid = (Integer)session.getAttribute( "contract_data_cid" );

                            // A cached element that belongs to another client id is discarded; one
                            // with no recorded id is kept.
                            if( contractData != null && contractDataCid != null && !contractDataCid.equals( clid ) ) {
                                contractData = null;
                            }

                            if( contractData == null ) {
                                Document contractDoc = XMLUtils.newDocument();
                                contractData = contractDoc.createElement("contract_data");
                                contractDoc.appendChild( contractData );

                                XMLOutputFactory factory = XMLOutputFactory.newInstance();
                                // ContractUtils writes through a StAX writer straight into the
                                // detached contract_data element.
                                new ContractUtils( conSlave )
                                    .addContractXML( clid, factory.createXMLStreamWriter( new DOMResult( contractData )), true );

                                session.setAttribute( "contract_data", new SoftReference<Element>( contractData ) );
                                session.setAttribute( "contract_data_cid", clid );
                            }

                            // importNode makes a deep copy in the response document, which is
                            // required because the cached element belongs to another Document; the
                            // cached copy stays unchanged.
                            rootNode.appendChild( doc.importNode( contractData, true ) );
                        }

                        // The stylesheet is named after the module, for example module "voice"
                        // gives "voice.xsl"; the contract module uses "main.xsl".
                        if( module.equals( "contract" ) ) {
                            xsltFile = "main.xsl";
                        } else {
                            xsltFile = module +".xsl";
                        }
                    }
                }

                // Every response to a client session is marked as not cacheable, including the
                // limit and captcha pages.
                ServerUtils.addNoCache( response );

                // Raw XML is sent with a stylesheet reference, HTML is transformed on the server,
                // JSP forwards to the common page, and JSON serialises dataMap; binary and unknown
                // modes write nothing here.
                if( ActionResultContentType.xml.isEquals( webMode ) ) {
                    sendXmlWithXSLTInstuction(request, response, charset, doc, xsltFile);
                } else if( ActionResultContentType.html.isEquals( webMode )) {
                    xslManager.transform( response, xsltFile, new DOMSource(doc), null, "text/html", null , false );
                } else if (ActionResultContentType.jsp.isEquals( webMode )) {
                    request.getRequestDispatcher("/WEB-INF/jspf/webcontent.jsp").forward(request, response);
                } else if (ActionResultContentType.json.isEquals(webMode)){
                    // вывод в json
                    JSONObject jsonObject = new JSONObject( (Map)request.getAttribute("dataMap"));

                    // Для multipart-запросов ответ отдаётся с Content-Type: text/plain.
                    String type = request.getHeader("Content-Type");
                    // startsWith also matches a header that carries a boundary parameter, for
                    // example "multipart/form-data; boundary=x".
                    boolean isMultipart = type != null && type.startsWith("multipart/form-data");

                    response.setContentType((isMultipart ? "text/plain" : "application/json") + "; charset=UTF-8");
                    PrintWriter out = response.getWriter();
                    out.print(jsonObject.toString());
                    out.flush();
                    out.close();
                }
                // An action can set "invalidate" to end the session once the response has been
                // produced.
                if( session.getAttribute( "invalidate" ) != null ) {
                    session.invalidate();
                }
            }
        } catch( Exception e ) {
            // The client sees only a generic message; the details go to the log.
            logger.error( e.getMessage(), e );
            response.setContentType( "text/plain; charset=UTF-8" );
            PrintWriter out = response.getWriter();
            out.print( "Произошла непредвиденная ошибка" );
            out.flush();
            out.close();
        } catch( Error e ) {
            // Errors, including the module-check Error, are logged and answered with an empty
            // body.
            logger.error( e.getMessage(), e );
            PrintWriter out = response.getWriter();
            out.flush();
            out.close();
        } finally {
            // The slave connection is returned whether the request succeeded, failed, or had no
            // client.
            ServerUtils.closeConnection( conSlave );
        }
    }

    // Вывод количества непрочитанных уведомлений
    private void checkNotifications( Connection conSlave, Element rootNode, int contractId ){
        // Проверка наличия новых уведомлений
        ContractNotificationManager cnm = new ContractNotificationManager(conSlave);
        int newNotificationsCount = cnm.getNewNotificationsCount(contractId);
        rootNode.setAttribute("notificationsCount", String.valueOf(newNotificationsCount));
    }

    /**
     * For any action except "menu" (case-insensitive), this method records an action-log entry,
     * runs the action, and then deletes the entry, whether the action succeeded or reported an
     * error.
     */
    private void executeAction( Object webMode, String action, String module, String mid, HttpServletRequest request, HttpServletResponse response, Element rootNode ) {
        Action webAction = null;
        if( !action.equalsIgnoreCase( "menu" ) ) {
            BGActionLogManager qlm = new BGActionLogManager();
            ActionLogEntry ql = null;
            try {
                if(qlm.isConnectionActive()) {
                    ql = new ActionLogEntry();
                    ql.setAction( "Web:"+ action );
                    ql.setDatetime( new Date() );
                    ql.setModuleId( Utils.parseInt( mid ) );
                    ql.setModuleTitle( module );
                    ql.setQuery(getQueryString(request, true));
                    // -1 is the user id recorded for web client requests.
                    ql.setUserId(-1);
                    qlm.update( ql );
                }
            } catch (BGException e) {
                logger.error(e.getMessage(), e);
            }
            try {
                // The class name is "Action" plus the action parameter; for example, action
                // "Balance" looks up "ActionBalance".
                String className = "Action" + action;
                // mid "contract" forces the contract module whatever the module parameter says.
                if( mid.equals( "contract" ) ) {
                    module = "contract";
                }

                Class<?> actionClass = findAction( module, "web.", className );

                if( actionClass == null ) {
                    logger.warn( "action = " + module + "."+ className+" - not found!" );
                } else if( Action.class.isAssignableFrom(actionClass) ) {
                    webAction = actionClass.asSubclass(Action.class).newInstance();
                    try {
                        webAction.init( setup, rootNode, request, response, servletContext );
                        webAction.setOutputMode(getOutputMode(webMode));
                        webAction.doAction();
                        webAction.commit();
                    } finally {
                        webAction.freeConnection();
                    }
                } else if (AbstractAction.class.isAssignableFrom(actionClass)) {
                    int cid = -1;
                    Integer clientid = (Integer)request.getSession().getAttribute( "clientid" );
                    if( clientid != null ) {
                        cid = clientid;
                    }
                    actionHandler.handle( actionClass.asSubclass(AbstractAction.class), setup, webMode, ActionResultContentType.jsp.isEquals( webMode ) ? null : rootNode, request, response, servletContext, cid, -1 );
                }
            } catch (BGMessageException e) {
                setErrorStatus( request, rootNode, e.getMessage() );
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
                setErrorStatus( request, rootNode, "Произошла непредвиденная ошибка" );
            }

            // A failing delete is only logged, so the response is not affected.
            try {
                if(qlm.isConnectionActive() && ql != null) {
                    qlm.delete( ql.getId() );
                }
            } catch (BGException e) {
                logger.error(e.getMessage(), e);
            }
        }
    }

    /**
     * Maps the web mode to the integer Action.setOutputMode expects: jsp gives 1, json gives 2,
     * and xml, html, binary or anything else give 0.
     */
    private int getOutputMode(Object webMode) {
        int outputMode = 0;
        if ( ActionResultContentType.jsp.isEquals(webMode) ) {
            outputMode = 1;
        } else if (ActionResultContentType.json.isEquals(webMode)){
            outputMode = 2;
        }
        return outputMode;
    }

    /**
     * Runs only when webquery.log is positive and the query string is not empty; any failure is
     * logged and swallowed, so logging never stops the request.
     */
    private boolean logRequest( HttpServletRequest request ) {
        boolean result = true;

        boolean log = setup.getInt( "webquery.log", 0 ) > 0;
        if( log ) {
            String queryString = getQueryString( request, true );
            if( queryString != null && queryString.length() > 0 ) {
                String remoteAddr = ServletUtils.getIpFromHeader( request, setup );
                String module = request.getParameter( "module" );

                BGPluginServer plugin = BGPluginManagerServer.getManager_2().getPlugin( module );
                String mid = "";

                // When the module parameter names a plugin, mid is stored as "p" followed by the
                // plugin id, for example "p7".
                if( plugin != null ) {
                    mid = "p"+ plugin.getId();
                } else {
                    mid = request.getParameter( "mid" );
                }

                Integer clientId = (Integer)request.getSession().getAttribute( "clientid" );
                int cid = clientId != null ? clientId : -1;

                Connection con = setup.getDBConnectionFromPool();
                try {
                    Calendar calendar = new GregorianCalendar();
                    // The table name ends with the month and year; for example, a request in March
                    // 2024 targets web_query_log_032024.
                    String table = "web_query_log_"+ TimeUtils.format( calendar, "MMyyyy" );

                    // An existing table of that name gets a short row without titles; otherwise a
                    // table named by ServerUtils is created if needed and gets contract and module
                    // titles too.
                    if( ServerUtils.tableExists( con, table ) ) {
                        String query = "INSERT INTO "+ table +" (dtime, cid, ip, mid, query ) VALUES(NOW(), ?, ?, ?, ?)";
                        PreparedStatement psInsert = con.prepareStatement( query );
                        psInsert.setInt( 1, cid );
                        psInsert.setString( 2, remoteAddr );
                        psInsert.setInt( 3, Utils.parseInt( mid ) );
                        psInsert.setString( 4, queryString );

                        psInsert.executeUpdate();
                        psInsert.close();
                    } else {
                        table = ServerUtils.getMonthTableName( "web_query_log", calendar.getTime() );

                        if( !ServerUtils.tableExists( con, table ) ) {
                            String query = "CREATE TABLE "+ table +
                                "( dtime DATETIME NOT NULL default '0000-00-00 00:00:00',"+
                                "cid INT NOT NULL,"+
                                "ip VARCHAR(20) NOT NULL,"+
                                "mid INT NOT NULL, "+
                                "query TEXT NOT NULL,"+
                                "c_title VARCHAR(150) NOT NULL,"+
                                "m_title VARCHAR(150) NOT NULL,"+
                                "KEY cid(cid), "+
                                "KEY dtime(dtime) )";

                            Statement st = con.createStatement();
                            st.execute( query );
                            st.close();
                        }

                        ContractManager contractManager = new ContractManager( con );
                        Contract contract = contractManager.getContractById( cid );
                        contractManager.recycle();

                        BGModule mod = null;
                        // Module titles come from the module table only for real modules; plugins
                        // supply their own name.
                        if( plugin == null ) {
                            ModuleManager moduleManager = new ModuleManager( con );
                            mod = moduleManager.getModule( Utils.parseInt( mid ) );
                        }

                        String query = "INSERT INTO "+ table +" (dtime, cid, ip, mid, query, c_title, m_title ) VALUES(NOW(), ?, ?, ?, ?, ?, ?)";
                        PreparedStatement psInsert = con.prepareStatement( query );
                        psInsert.setInt( 1, cid );
                        psInsert.setString( 2, remoteAddr );
                        psInsert.setInt( 3, Utils.parseInt( mid ) );
                        psInsert.setString( 4, queryString );
                        psInsert.setString( 5, contract!=null ? contract.getTitle() : "" );
                        psInsert.setString( 6, plugin != null ? plugin.getName() : (mod != null ? mod.getTitle() : "") );

                        psInsert.executeUpdate();
                        psInsert.close();
                    }
                } catch( Exception e ) {
                    logger.error( e.getMessage(), e );
                } finally {
                    ServerUtils.closeConnection( con );
                }
            }
        }
        return result;
    }

    //модули, для которых повторная генерация меню не требуется
    private HashMap<Object, Class<? extends WebMenuBase>> menuMap = new HashMap<Object, Class<? extends WebMenuBase>>(64);

    /**
     * The full session key is this prefix plus "_" and the contract id, for example "webMenu_42".
     */
    private final String WEB_MENU_CACHE_KEY = "webMenu";

    @SuppressWarnings("unchecked")
	private void buildMenu(Connection con, Contract contract, Object webMode, HttpServletRequest request, Element rootNode) {
        try {
            final String cacheKey = WEB_MENU_CACHE_KEY + "_" + contract.getId();
            Document doc = rootNode.getOwnerDocument();
            HttpSession session = request.getSession();

            Object[] data = (Object[]) session.getAttribute(cacheKey);

            if ( data == null) {
                List<MenuItem> menuItemList = new ArrayList<MenuItem>();

                WebMenuDao webMenuDao = new WebMenuDao(con);
                // -1 means no menu is assigned to the contract; the default menu is taken instead,
                // and if several are marked default the last one listed wins.
                int webMenuId = webMenuDao.getWebMenuIdForContract(contract.getId());
                if (webMenuId == -1) {
                    List<WebMenuItem> list = webMenuDao.list();
                    for (WebMenuItem webMenuItem : list) {
                        if (webMenuItem.isDefault()) {
                            webMenuId = webMenuItem.getId();
                        }
                    }
                }

                List <Integer> moduleList = new ArrayList<Integer>();
                ContractModuleManager contractModuleManager = new ContractModuleManager(con);
                List<BGModule> bgModules = contractModuleManager.getContractModules(contract.getId());
                for (BGModule module : bgModules) {
                    moduleList.add(module.getId());
                }

                // Only a positive id has stored menu XML; otherwise the standard menu is assembled
                // from the kernel, the modules and the plugins.
                if (webMenuId > 0) {
                    // ищем заданный на договоре pwmenu
                    Document webMenuItemDoc = XMLUtils.parseDocument(new InputSource(
                            new StringReader(webMenuDao.getData(webMenuId))));

                    for (Element itemElement : XMLUtils.selectElements(webMenuItemDoc, "//item")) {
                        MenuItem menuItem =  new MenuItem();
                        menuItem.setAction( itemElement.getAttribute("action"));
                        menuItem.setTitle( itemElement.getAttribute("title"));
                        menuItem.setModule( itemElement.getAttribute("moduleName"));
                        menuItem.setModuleId(Utils.parseInt(itemElement.getAttribute("moduleId")));
                        // пункты модулей, не подключённых к договору, пропускаются
                        if (menuItem.getModuleId() != 0 && !moduleList.contains(menuItem.getModuleId())){
                            continue;
                        }
                        menuItemList.add(menuItem);
                    }
                } else {
                    // для договора не задан pwmenu, берём стандартный

                    Module kernelModule = new Module();
                    // Kernel items come first, then the items of each of the contract's modules,
                    // then the items of every registered plugin.
                    menuItemList.addAll(kernelModule.getContractWebMenuItems(con, "contract", 0, contract.getId()));
                    
                    for (BGModule module : bgModules) {
                        int moduleId = module.getId();
                        Class<? extends WebMenuBase> menuBaseClass;
                        synchronized (menuMap) { menuBaseClass = menuMap.get(moduleId); }
                        if (menuBaseClass == null) {
                            //Попытка найти стандартное место, где лежит основной класс для модуля
                            try {
                                String packServer = module.getInstalledModule().getPackageServer();
                                Class<?> result =  Class.forName(packServer+".Module");
                                menuBaseClass =  result.asSubclass(WebMenuBase.class);
                                
                                synchronized (menuMap) { menuMap.put(moduleId, menuBaseClass); }
                            } catch (Exception e) {}
                        }
                        //для тех модулей, которые успешно нашли свой класс главного модуля, пытаемся получить список разрешённых контрактных пунктов меню
                        if (menuBaseClass != null) {
                            // A new instance is created for each menu build; only the class is
                            // cached.
                            WebMenuBase menuBase = menuBaseClass.newInstance(); 
                            menuItemList.addAll(menuBase.getContractWebMenuItems(con, module.getName(), moduleId, contract.getId()));
                        }
                    }
                    
                    //Работа со всеми плагинами через PluginServerListener
                    for (Map.Entry<String, BGPluginServer> pluginEntry: BGPluginManagerServer.getManager_2().getPluginsMap().entrySet()) {
                        String pluginid = pluginEntry.getKey();
                        Class<? extends WebMenuBase> menuBaseClass;
                        synchronized (menuMap) { menuBaseClass = menuMap.get(pluginid); }
                        if (menuBaseClass == null) {
                            //Попытка найти стандартное место, где лежит основной класс для модуля
                            try {
                                String packServer = pluginEntry.getValue().getPackServer();
                                Class<?> result =  Class.forName(packServer+".PluginServerListener");
                                menuBaseClass =  result.asSubclass(WebMenuBase.class);
                                
                                synchronized (menuMap) { menuMap.put(pluginid, menuBaseClass); }
                            } catch (Exception e) {}
                        }
                        //для тех модулей, которые успешно нашли свой класс главного модуля, пытаемся получить список разрешённых контрактных пунктов меню
                        if (menuBaseClass != null) {
                            WebMenuBase menuBase = menuBaseClass.newInstance();
                            menuItemList.addAll(menuBase.getContractWebMenuItems(con, pluginid, 0, contract.getId()));
                        }
                    }
                }

                // The menu element is cached in the session and reused later, so it is only ever
                // imported into other documents, never moved.
                Element menu = doc.createElement("menu");
                for (MenuItem menuItem : menuItemList) {
                    Element item = doc.createElement("item");
                    item.setAttribute("mid", String.valueOf(menuItem.getModuleId()));
                    item.setAttribute("action", menuItem.getAction());
                    item.setAttribute("title", menuItem.getTitle());
                    item.setAttribute("module", menuItem.getModule());
                    menu.appendChild(item);
                }

                rootNode.appendChild(menu);

                request.setAttribute("menuItemList", menuItemList);
                // The module list goes on the request under the same key that doPost first looks
                // up in the session.
                request.setAttribute(contract.getId() + "_allowed_modules", moduleList);
                session.setAttribute(cacheKey, new Object[]{menu, menuItemList, moduleList});
            } else {
                // меню из кеша сессии
                rootNode.appendChild(doc.importNode((Element) data[0], true));
                request.setAttribute("menuItemList", data[1]);
                request.setAttribute(contract.getId() + "_allowed_modules", data[2]);
            }
        } catch (Exception ex) {
            // The page still renders, but without a menu or module list.
            logger.error(ex.getMessage(), ex);
        }
    }

    @SuppressWarnings("unchecked")
    private List<Integer> getAllowedModules( Connection con, HttpSession session, Contract contract ) throws Exception {
        Object[] data = (Object[])session.getAttribute( WEB_MENU_CACHE_KEY + "_" + contract.getId() );
        if( data != null && data.length > 2 && data[2] instanceof List ) {
            return (List<Integer>)data[2];
        }
        List<Integer> moduleList = new ArrayList<Integer>();
        for( BGModule module : new ContractModuleManager( con ).getContractModules( contract.getId() ) ) {
            moduleList.add( module.getId() );
        }
        return moduleList;
    }

    /**
     * The default applies only when the parameter is absent; an empty value is returned as it is.
     */
    private String getParameter( HttpServletRequest request, String name, String defaultValue ) {
        String value = request.getParameter( name );
        if( value == null ) {
            value = defaultValue;
        }
        return value;
    }

    /**
     * The contract title is written twice, as "contract" and as "title", so stylesheets can read
     * either attribute.
     */
    private void addContractDataToXML( Element el, Contract contract ) {
        el.setAttribute( "id", String.valueOf( contract.getId() ) );
        el.setAttribute( "contract",contract.getTitle() );
        el.setAttribute( "title",contract.getTitle() );
        el.setAttribute( "comment",contract.getComment() );
        el.setAttribute( "balance_mode", String.valueOf( contract.getBalanceMode() ) );
        el.setAttribute( "fc", String.valueOf( contract.getFc() ) );
    }
}
