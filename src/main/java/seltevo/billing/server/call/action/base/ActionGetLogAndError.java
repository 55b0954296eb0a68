/*
 * Builds an XML response, for a module id and a mode, that lists failed authorizations, session
 * history or active sessions for that module. It first loads error texts from module settings.
 * When a contract id is given, it adds that contract's fields and latest balance. It then computes
 * a time window whose start month picks the monthly log table. One of three paged queries runs
 * against that table. Error rows are written here, while session rows go through the subclass's
 * addData. The shared errorMessages array and the page object carry state between these steps.
 */
package seltevo.billing.server.call.action.base;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.ActionConType;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.model.Page;

@ActionConType( 2 )
public abstract class ActionGetLogAndError extends ActionBase
{
    /**
     * Default texts indexed by error code: 41 entries for codes 0 to 40, where empty strings mark
     * codes with no text. The array is static and doAction writes settings overrides into it, so
     * an override stays for every instance in the process. Codes 41 and above are looked up in the
     * map built on each call.
     */
    private static final String[] errorMessages = 
    {
    	"",
        "Неверный пин-код карты", 
        "Неверный пароль логина", 
        "Тарифные планы не найдены",
    	"Ошибка баланса", 
    	"Превышен лимит сессий", 
    	"NAS не найден", 
    	"Не найден код услуги",
    	
        "Карта просрочена",
        "Карта заблокирована", 
        "Карта активирована на баланс",
        "Цена не найдена",
        "Ошибка сохранения соединения",
        "Тип звонка не определен",
        "Логин и карта не найдены",
        
        "Нет денег на звонок", 
        "Звонок не тарифицируется",
        "Невозможно активировать карту на этом NASе",
        "REALM запрещен", 
        "Услуга запрещена",
        "", 
        "Превышен лимит сессий",
        "Запрещен вход на данный телефон",
        "Запрещен вход в это время",
        
        "Превышен лимит услуги",
        "Превышен лимит наработки",
        "Доступ заблокирован",
        "Запрещен вход с данного телефона",
        "",
        "",
        "",
        "Ошибка установки расчетного периода",
        "Префикс запрещен",
        "Договор не активен",
    	"NAS запрещен",
        "Истек срок жизни карточного договора", 
        "Запрет авторизации",
        "",
        "",
        "",
        "Направление не найдено"
    };
    
    /**
     * Display units requested by the client, default "b"; reassigned on every doAction call before
     * any output is built.
     */
    protected String units="b";
    
    @Override
    public void doAction() throws SQLException, BGException
    {
        Page page = getPage();
        // Placeholder kept when cid is not positive or no contract row is found; in error mode,
        // when cid is positive, it is shown as the title of every row with a non-zero cid.
        String contractTitle="???";
        // входные параметры - фильтр
        int lid = getIntParameter("lid", -1);
        int cid = getIntParameter("cid", -1);
        int mid = getIntParameter("mid", -1);
        // from and to are hour offsets from now, unless they are positive and a date is given;
        // both default to 1.
        int from = getIntParameter("from", 1);
        int to = getIntParameter("to", 1);
        String mode = getParameter("mode");
        units = getParameter("units", "b");
        Date paramDate = getDateParameter("date", "dd.MM.yyyy HH:mm",null);

        boolean onlyLogin = getIntParameter("only_login",0) == 1;
        // Nothing is written unless mode is present and mid is non-negative. An unrecognized mode
        // still yields the contract element and an empty table with page attributes.
        if (mode != null && mid >= 0){
        	for (int i=0;i < errorMessages.length;i++) {
            	try {
            		// Setting key error.message.code.N, with the current text as the default; any
            		// exception keeps the current text.
            		errorMessages[i]= moduleSetup.get("error.message.code."+i, errorMessages[i]);
            	}catch (Exception e) {
            		// при ошибке остается стандартное сообщение
            	}
            }
        	
        	// читаем пользовательские ошибки
            Map<Integer, String> errorMessageMap = new HashMap<Integer, String>();
            // Texts keyed by numeric sub-index; consulted only for codes at or beyond
            // errorMessages.length.
            for(Map.Entry<Integer,ParameterMap> e:moduleSetup.subIndexed("error.message.code.").entrySet()) {
            	errorMessageMap.put(e.getKey(), e.getValue().get("", ""));
            }

            Element contract = createElement(rootNode,"contract");

            if (cid > 0){
                // вытаскиваем название контракта
            	String sql = "SELECT title, comment, closesumma, mode FROM contract WHERE id=?";
                PreparedStatement ps = conSlave.prepareStatement(sql);
                ps.setInt(1,cid);
                ResultSet rs = ps.executeQuery();
                // If several rows matched, the last row's values win; with no row, no attributes
                // are set.
                while(rs.next()){
                    contractTitle = rs.getString(1);
                    contract.setAttribute("title", contractTitle);
                    contract.setAttribute("comment", rs.getString(2));
                    contract.setAttribute("limit", rs.getString(3));
                    // контракт открыт/закрыт
                    contract.setAttribute("mode", rs.getString(4));
                }
                rs.close();
                ps.close();
                // Only the newest monthly balance row is used, ordered by yy and then mm; if no
                // row exists, the balance attribute is omitted.
                sql = "SELECT summa1 + summa2 - summa3 - summa4 FROM contract_balance WHERE cid=? ORDER BY yy DESC, mm DESC LIMIT 1";
                ps = conSlave.prepareStatement(sql);
                ps.setInt(1,cid);
                rs = ps.executeQuery();
                while(rs.next()){
                	contract.setAttribute("balance", String.valueOf(rs.getFloat(1)));
                }
                rs.close();
                ps.close();
            }
            
            Element table = createElement(rootNode,"table");
            Element data =  createElement(table,"data");
            String sql;

            Calendar date = new GregorianCalendar();
            Timestamp timestampFrom=null;

            Calendar dateFrom = (Calendar)date.clone();
            // Example: from=-24 with no date starts the window 24 hours before now, while from=1
            // with date D starts it exactly at D.
            if (from>0 && paramDate!=null){
            	dateFrom.setTime(paramDate);
            }else{
               	dateFrom.add(Calendar.HOUR_OF_DAY, from);
            }
            timestampFrom = new Timestamp(dateFrom.getTime().getTime());
            Timestamp timestampTo=null;
 
            Calendar dateTo = (Calendar)date.clone();
            // With a date D and a positive to, the window ends one day after D, so from=1, to=1
            // covers the 24 hours from D; otherwise the end is now plus to hours.
            if (to>0 && paramDate!=null){
            	dateTo.setTime(paramDate);
            	dateTo.add(Calendar.DAY_OF_MONTH, 1);
            }else{
            	dateTo.add(Calendar.HOUR_OF_DAY, to);
            }

            timestampTo = new Timestamp(dateTo.getTime().getTime());
            SimpleDateFormat format = new SimpleDateFormat("yyyyMM");
            // The yyyyMM table suffix comes from the start of the window only, so a window that
            // crosses a month boundary reads just the start month's table.
            String dateStr = format.format(dateFrom.getTime());
            int index;
            PreparedStatement ps;
            ResultSet rs;
            
            // фильтр по NAS-ам
            index = 1;
            String nasFilter = "";
            String nas = getParameter("nas", "");
            // Example: nas="3, x,7" gives " AND nas_id IN ( 3,7 ) ", and the unparsable "x" is
            // dropped.
            if (nas.length()>0) {
            	// в запрос попадают только числовые идентификаторы
            	StringBuilder nasIds = new StringBuilder();
            	for (String nasId : nas.split(",")) {
            		try {
            			int id = Integer.parseInt(nasId.trim());
            			if (nasIds.length() > 0) nasIds.append(",");
            			nasIds.append(id);
            		} catch (NumberFormatException e) {
            			// нечисловые значения пропускаются
            		}
            	}
            	// If no id parses, IN ( NULL ) matches no rows, so a non-empty but invalid nas
            	// parameter empties the result instead of disabling the filter.
            	nasFilter=" AND nas_id IN ( "+(nasIds.length() > 0 ? nasIds.toString() : "NULL")+" ) " ;
            }

            String table_name;
            String nasTableName="nas_"+mid;
            if("error".equals(mode)){
                // ошибочные авторизации

            	table_name = "log_error_"+mid+"_"+dateStr;
                // A missing monthly table leaves the data element empty without raising an error.
                if(ServerUtils.tableExists(con, table_name)){
                	StringBuilder query = new StringBuilder(300);
                	query.append("SELECT SQL_CALC_FOUND_ROWS t1.*, t2.title, t2.comment, nas.identifier FROM ");
                    query.append(table_name);
                	query.append(" AS t1 LEFT JOIN contract AS t2 ON t1.cid=t2.id ");
                	query.append(" LEFT JOIN ");
                	query.append(nasTableName);
                	query.append(" AS nas ON t1.nas_id=nas.id ");
                    query.append(" WHERE dt>? AND dt<? ");
                    query.append(nasFilter);
                    // With a login filter, rows with lid 0 (no login resolved) are kept as well;
                    // only_login then removes them again.
                    if (lid > 0) {
                        query.append(" AND (lid=? OR lid=0) ");
                    }
                    if (onlyLogin){
                    	query.append(" AND lid!=0");
                    }
                    query.append(" ORDER BY dt desc LIMIT ?, ?");                    
                    ps = conSlave.prepareStatement(query.toString(),Statement.RETURN_GENERATED_KEYS);
                  
                    // Placeholders are bound in SQL order: two timestamps, then lid if present,
                    // then offset and page size.
                    index=1;
                    ps.setTimestamp(index++, timestampFrom);
                    ps.setTimestamp(index++, timestampTo);
                    if (lid>0) ps.setInt(index++, lid);
                    ps.setInt(index++, page.getPageFirstRecordNumber());
                    ps.setInt(index++, page.getPageSize());
                    rs = ps.executeQuery();            
                    // Called right after the query on the same connection, because MySQL's
                    // found-rows count for SQL_CALC_FOUND_ROWS refers only to the preceding
                    // SELECT.
                    page.processFoundRows(conSlave);
                    

                    while(rs.next()){
                    	Element element=createElement(data, "row");
                    	element.setAttribute("f0", rs.getString("log_rec_id"));
                    	element.setAttribute("f1", rs.getString("cid"));
                    	Timestamp timestamp = rs.getTimestamp("dt");
                    	element.setAttribute("f2", TimeUtils.formatFullDate(timestamp) );
                    	
                    	// Rows without a contract show "-"; with a cid filter the title loaded
                    	// earlier is reused, otherwise the joined contract title is used.
                    	String title = rs.getInt("cid")==0 ? "-" : (cid > 0 ? contractTitle : rs.getString("t2.title"));
                    	element.setAttribute("f3", title);
                    	element.setAttribute("f4", rs.getString("t2.comment"));
                        element.setAttribute("f5", rs.getString("login"));
                        element.setAttribute("f6", rs.getString("nas.identifier"));
                        Integer errorCode=rs.getInt("error_code");
                        StringBuffer buf=new StringBuffer();
                        buf.append('[');
                        // Codes below 10 get a leading zero, so code 7 gives "[07] " and code 35
                        // gives "[35] ", each followed by the message text.
                        if(errorCode<10){
                            buf.append('0');
                        }
                        buf.append(errorCode);
                        buf.append("] ");
                        // Codes 0 to 40 take their text from the array, and higher codes take it
                        // from the settings map.
                        if(errorCode<errorMessages.length)
                            buf.append(errorMessages[errorCode]);
        				else
        					buf.append(errorMessageMap.get(errorCode));

                        element.setAttribute("f7", buf.toString());
                    }
                    ps.close();
                }
            }else if("logs".equals(mode)){
                // история сессий
            	table_name="log_session_"+mid+"_"+dateStr;

            	if(ServerUtils.tableExists(con, table_name)){
            		StringBuilder timeCostFilter=new StringBuilder();
            		// Each flag is set only by a value greater than 0; the default -1 leaves the
            		// filter off.
            		boolean noZeroCost = getIntParameter("no_zero_cost", -1)>0;
            		boolean noZeroTime = getIntParameter("no_zero_time", -1)>0;
            		if (noZeroCost) timeCostFilter.append(" AND session_cost!=0 ");
            		if (noZeroTime) timeCostFilter.append(" AND session_time!=0 ");
            		index = 1;
            		// Here lid=? comes before the session_start placeholders, so lid must be bound
            		// first, unlike in error mode.
            		if (lid > 0){
            			sql="SELECT SQL_CALC_FOUND_ROWS * FROM "+table_name
            			+" AS t1, contract AS t2, user_login_"+mid
            			+" AS t3 WHERE lid=? AND session_start>? AND session_start<? "
            			+"AND t1.lid=t3.id AND t3.cid=t2.id "+nasFilter
            			+timeCostFilter
            			+"ORDER BY session_start LIMIT ?, ?";
            		} else {
            			sql="SELECT SQL_CALC_FOUND_ROWS * FROM "+table_name
            			+" AS t1, contract AS t2, user_login_"+mid
            			+" AS t3 WHERE  session_start>? AND session_start<? "
            			+"AND t1.lid=t3.id AND t3.cid=t2.id "+nasFilter
            			+timeCostFilter
            			+"ORDER BY session_start LIMIT ?, ?";
            		}
                    ps = conSlave.prepareStatement(sql);
            		if (lid > 0) ps.setInt(index++, lid);
                    ps.setTimestamp(index++, timestampFrom);
                    ps.setTimestamp(index++, timestampTo);

                    ps.setInt(index++,page.getPageFirstRecordNumber());
                    ps.setInt(index++, page.getPageSize());

                    rs = ps.executeQuery();

                    page.processFoundRows(conSlave);
                    // The result set joins the log, contract and login tables, and the subclass
                    // turns each row into elements under data.
                    addData(rs, data);

                    ps.close();
                }
                
            }else if("active".equals(mode)){
            	// активные сессии
            	table_name="log_session_"+mid+"_"+dateStr;
            	if(ServerUtils.tableExists(con, table_name)){
            		index = 1;
                	// Active sessions are rows with status 0 in the start month's table. No time
                	// window is applied, so only lid, paging and the NAS filter are bound or
                	// appended.
                	if(lid>0){
                		sql="SELECT SQL_CALC_FOUND_ROWS * FROM "+table_name
                   		+" as t1, contract as t2, user_login_"+mid
                   		+" as t3 WHERE  lid=? and t1.lid=t3.id and t3.cid=t2.id "+nasFilter+"and t1.status=0"
                   		+" order by session_start limit ?, ?";
                	} else {
                		sql="SELECT SQL_CALC_FOUND_ROWS * FROM "+table_name
                   		+" as t1, contract as t2, user_login_"+mid
                   		+" as t3 WHERE  t1.lid=t3.id and t3.cid=t2.id and t1.status=0 "+nasFilter
                   		+"ORDER BY session_start LIMIT ?, ?";
                	}
                	ps = conSlave.prepareStatement(sql);
                	if(lid>0)ps.setInt(index++, lid);
                	ps.setInt(index++,page.getPageFirstRecordNumber());
               		ps.setInt(index++, page.getPageSize());
               		
                	rs = ps.executeQuery();
                	page.processFoundRows(conSlave);
            		addData(rs, data);
               		rs.close();
               		ps.close();
            	}
            }
        	// Page attributes are written for every mode, even when the monthly table was absent
        	// and no query ran.
        	setPageAttribute(table, page);
            
            
            // The NAS list for the module is appended only when nasList=1.
            if (getIntParameter("nasList", -1)==1){
            	addNASList(rootNode, mid);
            }
            
        	// Runs last, after all child elements have been added to rootNode.
        	ServerUtils.prepareElementToSerialize(rootNode);
        }
        
    }
    /**
     * Implemented by subclasses to render rows from the logs and active queries into data. It
     * reads from the already paged result set and must not close the statement, which doAction
     * closes.
     */
    protected abstract void addData(ResultSet rs, Element data)throws SQLException;
 
    
}
