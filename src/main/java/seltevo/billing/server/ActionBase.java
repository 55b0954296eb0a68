/*
 * Base class for servlet request handlers that produce XML under a root element or put data into
 * the request. The servlet-facing init reads user and contract data from the request and session,
 * then calls the final init, which builds a ServerContext, installs it as the thread context and
 * picks database connections by the class's ActionConType annotation. Subclasses implement
 * doAction and use the typed parameter readers, the XML helpers and the list builders. The caller
 * must then invoke commit and freeConnection; freeConnection restores the previous thread context
 * and destroys the action's context. setData sends output through one of two hooks, chosen by the
 * mode set in setOutputMode.
 */
package seltevo.billing.server;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.admin.bean.AddressStruct;
import seltevo.billing.server.admin.bean.AddressUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.bgbilling.kernel.module.common.bean.Service;
import ru.seltevo.bgbilling.kernel.module.common.bean.User;
import ru.seltevo.bgbilling.kernel.module.server.ModuleCache;
import ru.seltevo.bgbilling.kernel.script.common.bean.Script;
import ru.seltevo.bgbilling.kernel.script.server.bean.ScriptInstance;
import ru.seltevo.bgbilling.server.util.ModuleSetup;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.bgbilling.server.util.UserMap;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.Preferences;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.io.Base64;
import ru.seltevo.common.model.ListItem;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.Period;
import ru.seltevo.common.sql.ConnectionSet;
import ru.seltevo.common.worker.ThreadContext;

/**
 * Базовый класс для обработчиков запросов к серверу
 */
public abstract class ActionBase implements Action
{
    /**
     * Shared by all subclasses; errors from commit are logged here before being rethrown.
     */
    protected static final Logger log = Logger.getLogger( ActionBase.class );

    /**
     * Tag names reused by the list builders, so client-side templates can rely on list/item/row
     * markup.
     */
    protected static final String ELEMENT_NAME_ROW = "row";
    protected static final String ELEMENT_NAME_ITEM = "item";
    protected static final String ELEMENT_NAME_LIST = "list";

    /** контекст нити, действовавший до установки контекста текущего действия */
    private ThreadContext parentContext;
    /** контекст нити исполнения текущего действия */
    protected ServerContext context;

    /** id модуля */
    protected int mid = -1;

    /** id контракта */
    protected int cid = -1;

    /** наименование модуля */
    protected String module = "";

    /** параметры инициализации системы */
    protected Setup setup = null;

    /** параметры конкретных модулей */
    protected ModuleSetup moduleSetup = null;

    /** HTTP запрос */
    protected HttpServletRequest request = null;

    /** HTTP ответ */
    protected HttpServletResponse response = null;

    /** контекст сервера сервлетов */
    protected ServletContext servletContext = null;

    /** объект сессии */
    protected HttpSession session = null;

    /** корневой XML элемент */
    protected Element rootNode = null;

    /** id пользователя */
    protected Integer userID = null;

    /**
     * Built lazily by getUserConfig from the user's stored config text and cached for the rest of
     * the action.
     */
    private Preferences userConfig = null;

    /** подключение к базе данных */
    protected Connection con;

    /** подключение к slave-базе данных */
    protected Connection conSlave;

    /** имя пользователя */
    protected String userName = null;

    /** режим вывода */
    protected int outputMode = 0; //0 - xml; 1, 2 - данные через request

    /** данные в режиме вывода XML_BEAN */
    protected Map<String, Object> dataMap = new HashMap<>();

    protected java.util.Date closedDate;

    @Override
    public void init(Setup setup, Element el, HttpServletRequest request, HttpServletResponse response, ServletContext servletContext) throws SQLException
    {
        this.request = request;
        this.response = response;
        this.servletContext = servletContext;
        this.session = request.getSession(false);

        userID = (Integer) request.getAttribute("user_id");
        if (userID == null) userID = -1;

        userName = (String) request.getAttribute("userName");

        init(setup, el, getIntParameter("cid", -1), getParameter("module"), getIntParameter("mid", -1));

        if (session != null)
        {
            Integer clientid = (Integer) session.getAttribute("clientid");
            if (clientid != null) {
                cid = clientid;
            }
        }

        request.setAttribute("dataMap", dataMap);
    }

    /**
     * Stores the values, creates and initialises the ServerContext for this module and user, and
     * saves the current ThreadContext in parentContext before installing the new one, so
     * freeConnection can restore it. Connections come from the context's ConnectionSet. With type
     * 1 both fields refer to one master connection, with type 2 both refer to the slave, so code
     * using con or conSlave works for any type. Module setup is loaded only for a positive mid.
     */
    public final void init(Setup setup, Element el, int cid, String module, int mid) throws SQLException
    {
        this.setup = setup;
        this.mid = mid;
        this.rootNode = el;
        this.module = module;
        this.cid = cid;

        context = new ServerContext(setup, mid, userID == null ? -1 : userID);
        context.init();

        parentContext = ThreadContext.get();
        ThreadContext.set(context);

        ConnectionSet connectionSet = context.getConnectionSet();

        // без аннотации или с типом 1 - одно основное подключение, 2 - только slave, иначе оба
        ActionConType type = getClass().getAnnotation( ActionConType.class );
        if(type == null || type.value() == 1)
        {
            // A single master connection serves as both con and conSlave, so reads through
            // conSlave see this action's uncommitted writes.
            conSlave = con = connectionSet.getConnection();
        }
        else if( type.value() == 2)
        {
            con = conSlave = connectionSet.getSlaveConnection();
        }
        else
        {
            con = connectionSet.getConnection();
            conSlave = connectionSet.getSlaveConnection();
        }
        
        if (mid > 0) moduleSetup = setup.getModuleSetup(mid);
    }

    @Override
    public void freeConnection()
    {
        ThreadContext.set(parentContext);
        context.destroy();
    }

    @Override
    public abstract void doAction() throws Exception;

    @Override
    public void commit()
    {
        // Checked failures of context.commit are logged and rethrown as a RuntimeException with
        // the original cause, so callers of commit need not declare them.
        try
        {
            context.commit();
        }
        catch(Exception e)
        {
            log.error(e.getMessage(), e);
            throw new RuntimeException(e);
        }
    }
    
    protected final java.util.Date getDateParameter(String name)
    {
        return getDateParameter(name, null);
    }

    protected final java.util.Date getDateParameter(String name, java.util.Date def)
    {
        return getDateParameter(name, "dd.MM.yyyy", def);
    }

    /**
     * Returns def when the parameter is absent, empty, the placeholder "00.00.0000", or cannot be
     * parsed with the pattern; any parse exception is swallowed. A new SimpleDateFormat is built
     * for each call, so no formatter is shared between threads.
     */
    protected final java.util.Date getDateParameter(String name, String pattern, java.util.Date def)
    {
        java.util.Date outDate = def;
        String inDate = request.getParameter(name);

        if(inDate != null && !"".equals(inDate) && !"00.00.0000".equals(inDate))
        {
            try
            {
                SimpleDateFormat format = new SimpleDateFormat(pattern);
                outDate = new java.util.Date(format.parse(inDate).getTime());
            }
            catch(Exception e)
            {
            }
        }

        return outDate;
    }

    /**
     * A missing parameter makes parseInt throw (null input), so absent, empty or non-numeric
     * values all return defaultValue; for example "12a" gives the default.
     */
    protected int getIntParameter(String name, int defaultValue)
    {
        int value = defaultValue;

        try
        {
            value = Integer.parseInt(request.getParameter(name));
        }
        catch(Exception e)
        {}

        return value;
    }
    
    /**
     * Boxed variant, so null can serve as the default to mean "not given"; Long.valueOf rejects
     * null and non-numeric text, both of which fall back to defaultValue.
     */
    protected final Long getLongParameter(String name, Long defaultValue)
    {
        Long value = defaultValue;

        try
        {
            value = Long.valueOf(request.getParameter(name));
        }
        catch(Exception e)
        {}

        return value;
    }

    protected final float getFloatParameter(String name, float defaultValue)
    {
        float value = defaultValue;
        try
        {
            value = Float.parseFloat(request.getParameter(name));
        }
        catch(Exception e)
        {}

        return value;
    }
    
    /**
     * A decimal comma is accepted: "12,50" becomes "12.50" before parsing. Null or malformed input
     * makes the BigDecimal constructor throw, and defaultValue is returned.
     */
    protected final BigDecimal getBigDecimalParameter(String name, BigDecimal defaultValue)
    {
        BigDecimal value = defaultValue;
        
        try 
        {
            String requestValue = request.getParameter(name);
            
            if(requestValue != null && requestValue.contains(","))
            {
                requestValue = requestValue.replace(",", ".");
            }

            value = new BigDecimal(requestValue);
        }
        catch (Exception e)
        { }
        
        return value;
    }

    /**
     * Only values that contradict the default are checked, case-insensitively. With defaultValue
     * true, "no", "false" or "0" give false and anything else, such as "maybe", stays true; with
     * false, only "1", "true" or "yes" give true. A missing parameter throws on toUpperCase and
     * keeps the default.
     */
    protected final boolean getBooleanParameter(String name, boolean defaultValue)
    {
        boolean value = defaultValue;
        try
        {
            String v = request.getParameter(name).toUpperCase();

            if(defaultValue && ("0".equals(v) || "FALSE".equals(v) || "NO".equals(v)))
            {
                value = false;
            }
            else
            if(!defaultValue && ("1".equals(v) || "TRUE".equals(v) || "YES".equals(v)))
            {
                value = true;
            }
        }
        catch(Exception e)
        {}

        return value;
    }

    /**
     * Three-state reader: recognised false words give FALSE, recognised true words give TRUE, and
     * a missing or unrecognised value gives null.
     */
    protected final Boolean getBooleanParameter(String name)
    {
        Boolean value = null;
        try
        {
            String v = request.getParameter(name).toUpperCase();

            if("0".equals(v) || "FALSE".equals(v) || "NO".equals(v))
            {
                value = Boolean.FALSE;
            }
            else if("1".equals(v) || "TRUE".equals(v) || "YES".equals(v))
            {
                value = Boolean.TRUE;
            }
        }
        catch(Exception e)
        {}

        return value;
    }

    @Deprecated
    protected void setWebErrorMessage( String msg )
    {
        // A null message is replaced by a generic text so the error node is never empty. The
        // message is written as text under the root, marked with status "error", and copied
        // Base64-encoded (UTF-8) into a response header, so non-ASCII text fits in a header value.
        if( null == msg )
        {
            msg = "Неизвестная ошибка ...";
        }
        rootNode.setAttribute("status", "error");
        XMLUtils.createTextNode(rootNode, msg);
        try
        {
            HttpServletResponse response = getResponse();
            if( null != response )
            {
                response.setHeader("bgbilling-error", Base64.encode(msg, "UTF-8"));
            }
        }
        catch(Exception e)
        {
        }
    }

    /**
     * With a null parent the new element is created in the root's document but attached nowhere,
     * so the caller must append it; otherwise it is appended to the given parent.
     */
    protected final Element createElement( Element element, String name )
    {
    	Element newElement = null;
    	if (element == null) {
    		newElement = rootNode.getOwnerDocument().createElement(name);
    	}else {
    		newElement = element.getOwnerDocument().createElement(name);
    		element.appendChild( newElement );
    	}

        return newElement;
    }
    
    protected final String getParameter(String name)
    {
        return getParameter(name, null);
    }

    /**
     * Only a missing parameter falls back to defaultValue; an empty string is returned unchanged.
     */
    protected String getParameter(String name, String defaultValue)
    {
        String value = request.getParameter(name);
        if (value == null)
        {
            value = defaultValue;
        }

        return value;
    }

    /**
     * Same output path as the error variant, but with status "message" and the "bgbilling-message"
     * header. The response comes from the request attribute through getResponse, not from the
     * response field, and failures while setting the header are ignored.
     */
    protected void setMsg(String msg)
    {
        XMLUtils.createTextNode(rootNode, msg);
        rootNode.setAttribute("status", "message");

        try
        {
            HttpServletResponse response = getResponse();
            if (response != null)
            {
                response.setHeader("bgbilling-message", Base64.encode(msg, "UTF-8"));
            }
        }
        catch(Exception e)
        {}
    }

    protected Element addListItem(Node node, int id, String title)
    {
        return addListItem(node, ELEMENT_NAME_ITEM, String.valueOf(id), title);
    }

    protected Element addListItem(Node node, String id, String title)
    {
        return addListItem(node, ELEMENT_NAME_ITEM, id, title);
    }

    /**
     * The node must be an Element or null; a null node yields a detached item, as in
     * createElement.
     */
    protected Element addListItem(Node node, String nameNode, String id, String title)
    {
        Element element = createElement((Element) node, nameNode);
        element.setAttribute("id", id);
        element.setAttribute("title", title);

        return element;
    }

    protected Element buildList(Element parentElement, Iterable<? extends ListItem> listItemList)
    {
        Element list = createElement(parentElement, ELEMENT_NAME_LIST);

        for(ListItem listItem : listItemList)
        {
            addListItem(list, listItem.getId(), listItem.getTitle());
        }

        return list;
    }

    /**
     * Rows are read through the master connection con; column 1 becomes the item id and column 2
     * the title, so the query must select them in that order.
     */
    protected Element buildList(Element parentElement, String query) throws SQLException
    {
    	return buildList(parentElement, query, ELEMENT_NAME_LIST);
    }
    
    protected Element buildList(Element parentElement, String query, String nodeName) throws SQLException
    {
    	PreparedStatement ps = con.prepareStatement(query);
        Element list = createElement(parentElement, nodeName);
        ResultSet rs = ps.executeQuery();
        while (rs.next())
        {
            addListItem(list, rs.getString(1), rs.getString(2));
        }
        rs.close();
        ps.close();

        return list;
    }

    /**
     * When noSelectedTitle is given, it goes first with id "0", so a client can show a "nothing
     * selected" choice before the module's services from ModuleCache.
     */
    protected void buildServiceList(Node parentNode, int mid, String noSelectedTitle) throws SQLException
    {
        Element services = createElement((Element) parentNode, "services");

        if (noSelectedTitle != null)
        {
            addListItem(services, "service", "0", noSelectedTitle);
        }

        List<Service> serviceList = ModuleCache.getInstance().getModuleServicesList(mid);
        for(Service service : serviceList)
        {
            addListItem(services, "service", String.valueOf(service.getId()), service.getTitle());
        }
    }

    /**
     * подготовка для вывода списка услуг контракта
     * @param services - группа услуг
     * @param mid
     * @param cid
     * @throws SQLException
     */
    protected void createElementServices(Element services, int mid, int cid) throws SQLException
    {
        // DISTINCT collapses repeated contract_service rows for one service, so each service
        // appears once, ordered by title.
        String query = "SELECT DISTINCT t1.sid, t2.title FROM contract_service as t1, service as t2 "+
                "WHERE t1.cid=? AND t1.sid=t2.id AND t2.mid=? "+
                "ORDER BY t2.title";

        PreparedStatement ps = con.prepareStatement(query);

        ps.setInt(1, cid);
        ps.setInt(2, mid);

        ResultSet rs = ps.executeQuery();
        while (rs.next())
        {
            // The two-argument addListItem is used, so these nodes are tagged "item", not
            // "service" as in buildServiceList.
            addListItem(services, rs.getString(1), rs.getString(2));
        }
        rs.close();
        ps.close();
    }

    /**
     * Primitive overload; the default never needs unboxing, and any parse failure, including a
     * missing parameter, returns it.
     */
    protected long getLongParameter(String name, long defaultValue)
    {
        long value = defaultValue;

        try
        {
            value = Long.parseLong(request.getParameter(name));
        }
        catch(Exception e)
        {}

        return value;
    }

    @SuppressWarnings("unchecked")
    protected <E extends Enum<E>> E getEnumParameter(String name, E defaultValue)
    {
        // The enum class is taken from defaultValue, so a null default throws NullPointerException
        // before the try block is reached.
        return getEnumParameter(name, (Class<E>) defaultValue.getClass(), defaultValue);
    }

    /**
     * Enum.valueOf needs the exact constant name, so "active" does not match ACTIVE; a missing or
     * unknown name leaves defaultValue.
     */
    protected <E extends Enum<E>> E getEnumParameter(String name, Class<E> clazz, E defaultValue)
    {
        E value = defaultValue;
        try
        {
            String s = request.getParameter(name);
            value = Enum.valueOf(clazz, s);
        }
        catch(Exception e) {}

        return value;
    }

    /**
     * Always appends the new element to the root element, and runs the query text as given on a
     * plain Statement, with column 1 as id and column 2 as title.
     */
    protected Element buildListItem(String query, String nodeName) throws SQLException
    {
        Element element = createElement(rootNode, nodeName);

        Statement st = con.createStatement();
        ResultSet rs = st.executeQuery(query);

        while (rs.next())
        {
            addListItem(element, rs.getString(1), rs.getString(2));
        }
        rs.close();
        st.close();

        return element;
    }

    /**
     * Only the result set is closed here; the PreparedStatement stays open and belongs to the
     * caller, which can bind parameters before calling and reuse the statement afterwards.
     */
    protected Element buildListItem(PreparedStatement ps, String nodeName) throws SQLException
    {
        Element element = createElement(rootNode, nodeName);

        ResultSet rs = ps.executeQuery();

        while (rs.next())
        {
            addListItem(element, rs.getString(1), rs.getString(2));
        }
        rs.close();

        return element;
    }

    /**
     * подготовка для вывода списков адреса
     * @throws SQLException
     */
    protected void buildAddressesLists() throws SQLException
    {
        // Cities and streets start with a "----------" item of id "0" as the empty choice.
        Element cities = createElement(rootNode, "cities");
        addListItem(cities, "0", "----------");

        PreparedStatement ps = con.prepareStatement("SELECT id, title FROM address_city ORDER BY pos, title");
        ResultSet rs = ps.executeQuery();

        while (rs.next())
        {
            addListItem(cities, rs.getString(1), rs.getString(2));
        }
        rs.close();
        ps.close();

        Element streets = createElement(rootNode, "streets");

        addListItem(streets, "0", "----------");

        // Street items also carry cityid and postal index, so a client can filter streets by the
        // selected city.
        ps = con.prepareStatement("SELECT id, title, cityid, p_index FROM address_street ORDER BY title");
        rs = ps.executeQuery();
        while (rs.next())
        {
            Element streetElement = createElement(streets, ELEMENT_NAME_ITEM);
            streetElement.setAttribute("id", rs.getString(1));
            streetElement.setAttribute("title", rs.getString(2));
            streetElement.setAttribute("cityid", rs.getString(3));
            streetElement.setAttribute("index", rs.getString(4));
        }
        rs.close();
        ps.close();

        Element areas = createElement(rootNode, "areas");
        
        // Row id 0 is excluded by the query and a "Не указан" item with id 0 is added by hand, so
        // the list never holds two entries with id 0; quarters below follow the same pattern.
        String query =  "SELECT id, title,cityid FROM address_area "+
                        "WHERE id!=0 "+
                        "ORDER BY title ";

        ps = con.prepareStatement(query);
        rs = ps.executeQuery();
        
        addListItem(areas, "0", "Не указан");
        
        while (rs.next())
        {
            Element areaElement = createElement(areas, ELEMENT_NAME_ITEM);
            areaElement.setAttribute("id", rs.getString(1));
            areaElement.setAttribute("title", rs.getString(2));
            areaElement.setAttribute("cityid", rs.getString(3));
        }
        rs.close();
        ps.close();
        
        query = "SELECT id, title,cityid FROM address_quarter "+
                "WHERE id!=0 "+
                "ORDER BY title ";

        Element quarters = createElement(rootNode, "quarters");
                
        ps = con.prepareStatement(query);
        rs = ps.executeQuery();
        
        addListItem(quarters, "0", "Не указан");
        
        while (rs.next())
        {
            Element quarterElement = createElement(quarters, ELEMENT_NAME_ITEM);
            quarterElement.setAttribute("id", rs.getString(1));
            quarterElement.setAttribute("title", rs.getString(2));
            quarterElement.setAttribute("cityid", rs.getString(3));
        }
        rs.close();
        ps.close();        
    }
     
    /**
     * Row 0 is always the address formatted with key "0". Then each key in the setup list
     * "addrs.format.list" (";"-separated) adds a row numbered from 1. For example, list "a;b" with
     * selectedKey "b" gives rows 0, 1, 2 and selected_id 2. An empty or null key selects row 0; a
     * key that matches no item sets no selected_id. pid and isObject are not read.
     */
    protected void getFormatAddressTable(AddressStruct addressStruct, int pid, String selectedKey, boolean isObject)
    {        
        Element selectedRadio = createElement(rootNode, "selected");
        Element addressFormatTable = createElement(rootNode, "addressFormatTable");
        Element data = createElement(addressFormatTable, "data");
        
        Element defaultFormatRow = createElement(data, ELEMENT_NAME_ROW);
        defaultFormatRow.setAttribute("f0", String.valueOf(0));
        defaultFormatRow.setAttribute("f1", "");
        String defaultFormattedAddress = AddressUtils.getAddress(setup, addressStruct, "0");
        defaultFormatRow.setAttribute("f2", defaultFormattedAddress);
        
        if(selectedKey == null || selectedKey.equals(""))
        {
            selectedRadio.setAttribute("selected_id", String.valueOf(0));
        }

        String sortOrder = setup.get( "addrs.format.list");
        
        if(sortOrder != null)
        {
            int index = 1;
            for(String item : sortOrder.trim().split(";"))
            {
                Element row = createElement(data, ELEMENT_NAME_ROW);
                row.setAttribute("f0", String.valueOf(index));
                row.setAttribute("f1", "");
                row.setAttribute("f2", AddressUtils.getAddress(setup, addressStruct, item));
                
                if(item.equals(selectedKey))
                {
                    selectedRadio.setAttribute("selected_id", String.valueOf(index));
                }
                
                index++;
            }
        }
    }
    /**
     * Adds one "year" child per year, counting down from the current one, so 3 gives the current
     * year and the two years before it; zero or a negative count leaves the element empty.
     */
    protected Element getYearsElement(final int show_years)
    {
        final GregorianCalendar cur_date = new GregorianCalendar();
        final Element date = createElement(rootNode,"date");
        
        final int cur_year = cur_date.get(Calendar.YEAR);        
        for (int i = 0; i < show_years; i++) {
        	final Element year = createElement(date,"year");
        	year.setAttribute("value", (cur_year - i)+"");
        }
        
        return date;
    }
    /**
     * The response is read from the "response" request attribute, not from the response field; the
     * result is null when that attribute is absent.
     */
    protected HttpServletResponse getResponse()
    {
    	return (HttpServletResponse)request.getAttribute("response");
    }
    
    /**
     * Получить OutputStream с помощью которого можно вернуть дополнительные данные.
     * Объект HttpServletResponse берётся из атрибута запроса "response".
     *
     * @return OutputStream
     */
    protected OutputStream getResponseOut() 
    {
    	OutputStream result = null;
    	
        try
        {
            // A missing attribute returns null; an IOException from getOutputStream is printed,
            // and null is returned as well.
            HttpServletResponse response = (HttpServletResponse)request.getAttribute("response");

            if (response != null)
            {
            	result = response.getOutputStream();
            }
        }
        catch (IOException ex) { ex.printStackTrace(); }
        
        return result;
    } 
    
    protected String getParameterValues( String name )
    {
        // All values of a repeated parameter are joined into one string by Utils.toString; null
        // means the parameter is absent.
        String[] params = request.getParameterValues( name );
        return( (null != params) ? Utils.toString( Arrays.asList( params ) ) : null );
    }

    /**
     * Nothing is added for empty input. Each "\n"-separated line becomes a "row" with a text
     * attribute; a trailing "\r" stays in the text, and String.split drops trailing empty lines.
     */
    protected void stringToLines(Element parentNode, String str)
    {
        if(Utils.isEmptyString(str))
        {
            return;
        }

        String[] lines = str.split("\n");
        
        for(int i=0; i<lines.length; i++)
        {
            Element row = createElement(parentNode, "row");
            row.setAttribute("text", lines[i]);
        }
    }

    /**
     * подготовка для вывода строки по кодам года и месяца с показом по дням
     */
    protected Period getPeriodByYearsAndDays()
    {
        // Requires moduleSetup, which the final init loads only when mid > 0. The number of years
        // shown comes from "showyears", default 6.
        int showYears = moduleSetup.getInt("showyears", 6);

        Element date = getYearsElement(showYears);

        Calendar cur_date = new GregorianCalendar();

        int year = getIntParameter("year", cur_date.get(Calendar.YEAR));
        // Month parameters are 1-based (1 to 12); the Period receives month-1 because Calendar
        // months are 0-based.
        int month = getIntParameter("month", cur_date.get(Calendar.MONTH) + 1);
        int day_from = getIntParameter("day_from", 1);
        // The default last day comes from the requested month of the requested year.
        int day_to = getIntParameter("day_to", new GregorianCalendar(year, month-1, 1).getActualMaximum(Calendar.DAY_OF_MONTH) );

        date.setAttribute("year", year + "");
        date.setAttribute("month", month + "");
        date.setAttribute("day_from", day_from + "");
        date.setAttribute("day_to", day_to + "");

        // For month=4 with no day parameters, day_from is 1 and day_to is 30; the Period is built
        // with month index 3.
        return new Period(year, month-1, day_from, day_to);
    }
    
    protected Page getPage() 
    {
        // Page index is 1-based by default; the page size defaults to 25.
        Page page = new Page();
        page.setPageIndex(getIntParameter("pageIndex", 1));
        page.setPageSize(getIntParameter("pageSize", 25));
        return page;
    }
    
    protected Period getPeriod()
    {
        return getPeriod(null);
    }
    
    /**
     * A null or blank pattern means dd.MM.yyyy. Each end is read separately from "date1" and
     * "date2", and an absent or unparsable value leaves that end null, i.e. open.
     */
    protected Period getPeriod(String pattern)
    {
        Period result = new Period();        
        if (Utils.isBlankString(pattern)) {
            pattern = "dd.MM.yyyy";
        }
        result.setDateFrom(getDateParameter("date1", pattern, null));
        result.setDateTo(getDateParameter("date2", pattern, null));
        return result;
    }
    
    protected void setPageAttribute(Element element, Page page) 
    {
        // Null arguments are ignored, so callers can pass an absent element or page without
        // checking.
        if (element != null && page != null) {
            element.setAttribute("recordCount", String.valueOf(page.getRecordCount()));
            element.setAttribute("pageCount", String.valueOf(page.getPageCount()));
            element.setAttribute("pageSize", String.valueOf(page.getPageSize()));
            element.setAttribute("pageIndex", String.valueOf(page.getPageIndex()));
        }
    }
    
    protected Preferences getUserConfig()
    {
        // Parsed once from the user's config string, one entry per CRLF-separated line, then
        // cached in userConfig.
        if (userConfig == null) 
        {
            User user = UserMap.getUser(userID);
            String user_config = user.getConfig();
            userConfig = new Preferences(user_config, "\r\n");
        }
        return userConfig; 
    }
    
    /**
     * Проверить период на корректность.
     */
    protected void checkPeriod(java.util.Date dateFrom, java.util.Date dateTo) throws BGException
    {
        // A null end means an open period and always passes; otherwise dateFrom must not be after
        // dateTo, as decided by TimeUtils.dateBeforeOrEq.
        boolean result = ( (dateFrom == null) || (dateTo == null) || (TimeUtils.dateBeforeOrEq(dateFrom, dateTo)) );
        if( ! result )
        {
            throw new BGMessageException("Некорректно указан период!");
        }
    }

    /**
     * Проверяет пароль на допустимые значения длинны и состав символов.
     *
     * @param setup контейнер параметров
     * @param password пароль
     * @param confirmPassword подтверждение пароля
     * @return - сообщение об ошибке и null - в случае корректного пароля
     */
    protected static String checkPassword(ParameterMap setup, String password, String confirmPassword)
    {
        // Checks run in order: length first, then allowed characters, then confirmation, and only
        // the first failing message is returned. Defaults are length 5 to 10 and digits only. For
        // example, "12ab56" passes the length check and fails on 'a'. A null confirmPassword skips
        // the match check.
        String result = null;

        int passwordMin = setup.getInt("password.length.min", 5);
        int passwordMax = setup.getInt("password.length.max", 10);
        String passwordChars = setup.get("password.chars", "0123456789");

        if (Utils.isEmptyString(password) || ((password.length() < passwordMin) || (password.length() > passwordMax)))
        {
            result = "Длина пароля должна быть от "+passwordMin+" до "+passwordMax+" символов!";
        }
        else
        {
            boolean checkChars = checkPasswordChars(password, passwordChars);
            if( ! checkChars )
            {
                result = "Пароль должен состоять из следующих символов: "+passwordChars;
            }
            else if( ( null != confirmPassword )  && (! password.equals(confirmPassword)) )
            {
                result = "Пароли не совпадают!";
            }
        }

        return result;
    }

    /**
     * Stops at the first character that is not in passwordChars. If either argument is null the
     * check passes, so checkPassword relies on its own length check to reject a null password
     * first.
     */
    private static boolean checkPasswordChars(String password, String passwordChars)
    {
        boolean result = true;

        if( (null != password)  && (null != passwordChars) )
        {
            int i = 0;
            while(i < password.length())
            {
                char ch = password.charAt(i);
                if( passwordChars.indexOf(ch) < 0 )
                {
                    result = false;
                    break;
                }
                i++;
            }
        }

        return result;
    }

    /**
     * Проверяет скрипт.
     * @return {@code true} - если скрипт прошел проверку, иначе {@code false}, при этом в атрибуты корневого элемента записываются данные об ошибке
     */
    protected boolean validateScript(Script scr)
    {
        // Only ScriptInstance.ValidationException is caught; its message and start/end line and
        // column go onto the root element, and other exceptions propagate to the caller.
        try
        {
            ScriptInstance.validateScript(scr);
        }
        catch(ScriptInstance.ValidationException e)
        {
            rootNode.setAttribute("validationError", e.getMessage());
            rootNode.setAttribute("validationErrorBeginLine", String.valueOf(e.getBeginLine()));
            rootNode.setAttribute("validationErrorBeginColumn", String.valueOf(e.getBeginColumn()));
            rootNode.setAttribute("validationErrorEndLine", String.valueOf(e.getEndLine()));
            rootNode.setAttribute("validationErrorEndColumn", String.valueOf(e.getEndColumn()));
            return false;
        }

        return true;
    }

    /**
     * Устанавливает дополнительные данные для управления выводом в XSLT
     * @throws BGException exception
     */
    protected void setDataForXslt() throws BGException
    {
    }

    /**
     * Устанавливает данные в Request в режиме (XML_BEAN | BEAN)
     * @throws BGException exception
     */
    protected void setDataToRequest() throws BGException
    {}

    protected void setData() throws BGException
    {
        // Mode 0 calls the XSLT hook and modes 1 and 2 call the request hook; any other value
        // calls neither hook. Both hooks do nothing here, so a subclass overrides the one its mode
        // uses.
        switch (outputMode)
        {
            case 0:
                setDataForXslt();
                break;
            case 1:
            case 2:
                setDataToRequest();
                break;
        }
    }

    @Override
    public void setOutputMode(int mode)
    {
        outputMode = mode;
    }

    /**
     * Keeps only "field:direction" entries whose field is in the allowed list, in their given
     * order. For example, "name:asc;bad;id:desc" with fields {"id"} gives ["id:desc"]. Items
     * without exactly one colon are dropped, and a null sortOrder gives an empty list.
     */
    protected List<String> getSortFields(String sortOrder, String[] fields)
    {
        List<String> result = new ArrayList<String>();
        if (sortOrder != null) {
            for(String item : sortOrder.split(";")) {
                String[] fs = item.split(":");
                if (fs.length == 2) {
                    for(String field : fields) {
                        if (field.equals(fs[0])) {
                            result.add(item);
                            break;
                        }
                    }
                }
            }
        }
        return result;
    }
}
