/*
 * Reads and writes contract rows and the rows linked to them (modules, services, tariff plans,
 * tariff groups, scripts, objects, sub-contract links) over one JDBC connection held by the
 * instance. Creating a contract from a pattern asks event listeners for permission, inserts the
 * contract row, reads it back by its generated id, sets its first status, copies the pattern's
 * lists into link tables, and then sends a second event with the new id. Linking or freeing a
 * sub-contract rebuilds the super contract's list of dependent subs and can recalculate balances.
 * Closing checks every affected contract through events before writing any end date. Two prepared
 * statements are prepared on first use, kept in fields and reused until recycle() closes them.
 * Several lookups print SQL errors and return null or empty results, while others wrap them in
 * BGException.
 */
package seltevo.billing.server.contract.bean;

import seltevo.billing.common.KernelConst;
import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.contract.object.bean.ContractObject;
import seltevo.billing.server.contract.object.bean.ObjectManager;
import seltevo.billing.server.tariff.TariffTreeBuilder;
import seltevo.billing.server.tariff.TariffTreeSet;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.admin.webmenu.server.bean.WebMenuDao;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.events.system.ContractCloseEvent;
import ru.seltevo.bgbilling.kernel.event.events.system.ContractCreateEvent;
import ru.seltevo.bgbilling.server.util.ClosedDateChecker;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.worker.Recyclable;

/**
 * Implements Recyclable so that recycle() can release the statements this instance caches between
 * calls.
 */
public class ContractManager
	implements Recyclable
{
	public static final Object MUTEX = new Object();
	
	private static final Logger logger = Logger.getLogger(ContractManager.class);

	/**
	 * Shared with every helper manager built here (status, pattern, object, tariff group, script,
	 * web menu, balance). Nothing in this class closes it.
	 */
	private Connection con;
	
	public static final String TABLE_CONTRACT = "contract";
	
	private ContractStatusManager contractStatusManager;

	/**
	 * Prepares nothing here. Statements are prepared per call, or on first use for the two cached
	 * ones.
	 */
	public ContractManager( Connection con )
	{
		this.con = con;
	}

	/**
	 * Created on first need and kept for the life of this instance, so every status change made
	 * here goes through one manager bound to the same connection.
	 */
	private ContractStatusManager getContractStatusManager()
	{
		if(contractStatusManager == null )
			contractStatusManager = new ContractStatusManager( con );

		return contractStatusManager;
	}

	/**
	 * Shortest overload. It uses no title parameters, runs the module events, links no super
	 * contract, uses sub mode 0, no custom title, user 0 and null event params.
	 */
	public Contract createFromPattern( int pattern_id, String title, Calendar date1, String pswd )
		throws Exception
	{
		return createFromPattern(pattern_id, title, date1, pswd, Collections.<String, Object>emptyMap(), true, 0, 0);
	}

	/**
	 * Same defaults as above for the custom title, user and event params.
	 */
	public Contract createFromPattern( int pattern_id, String title, Calendar date1, String pswd,
	                                   Map<String, Object> titleParams, boolean inModules, int superId, int subMode )
		throws Exception
	{
		return createFromPattern(pattern_id, title, date1, pswd, titleParams, inModules, superId, subMode, null);
	}

	public Contract createFromPattern( int pattern_id, String title, Calendar date1, String pswd,
	                                   Map<String, Object> titleParams, boolean inModules, int superId, int subMode, String customTitle )
		throws Exception
	{
		return createFromPattern(pattern_id, title, date1, pswd, titleParams, inModules, superId, subMode, customTitle, 0);
	}

	public Contract createFromPattern( int pattern_id, String title, Calendar date1, String pswd,
	                                   Map<String, Object> titleParams, boolean inModules, int superId, int subMode, String customTitle,
	                                   int userId )
		throws Exception
	{
		return createFromPattern(pattern_id, title, date1, pswd, titleParams, inModules, superId, subMode, customTitle, userId, null);
	}

	/**
	 * Full creation path. It resolves the pattern and title, optionally vetoes through a check
	 * event, inserts the contract, writes its status and the pattern's link rows, optionally fires
	 * the create event, and optionally links a super contract. Rows are written one statement at a
	 * time on the caller's connection. A later failure does not remove rows already inserted.
	 */
	public Contract createFromPattern( int pattern_id, String title, Calendar date1, String pswd,
	                                   Map<String, Object> titleParams, boolean inModules, int superId, int subMode, String customTitle,
	                                   int userId, Map<String, Object> params)
		throws Exception
	{
		Contract result = null;
		
		String query = null;
		PreparedStatement ps = null;
		try
		{
			// If no pattern has this id, a bare ContractPattern is used, and the id test below
			// decides which insert branch runs.
			ContractPattern pattern = new ContractPatternManager(con).getPattern(pattern_id);
			//если шаблон не найден, создаём договор по простому шаблону
			if(pattern == null)
				pattern = new ContractPattern();
			
			// A title is built from the pattern only when the caller passes none. customTitle
			// replaces the pattern's name template before the title is generated, and titleParams
			// feed that generation.
			if(title == null)
			{
				if(customTitle != null)
					pattern.setNamePattern(customTitle);
				if(pattern.getNamePattern() != null)
					title = ContractPatternManager.getContractTitle(con, pattern, date1, titleParams);
			}

            //проверка на дублирование названий договоров
            if(!checkContractTitleOnDublication(title))
            {
                throw new BGMessageException("Договор с таким именем уже существует!");
            }
			
			// A null or blank title that survives the checks above is stored as "New contract".
			if(Utils.isBlankString(title))
				title = "New contract";
			
			if(pattern.getId() > 0)
			{

				//находим все обработчики и проверяем можно ли создать договор
				if(pattern.getData() != null)
				{
					// The check event (last flag true, contract id 0) runs before any insert, so a
					// listener that sets an error stops creation with no rows written.
					if(inModules)
					{
						ContractCreateEvent checkEvent = new ContractCreateEvent(userId, 0, pattern, params, true);
						checkEvent.setDateFrom(TimeUtils.convertCalendarToDate(date1));

						checkEvent = EventProcessor.getInstance().request(checkEvent);

						if(Utils.notBlankString(checkEvent.getError()))
						{
							throw new BGException(checkEvent.getError());
						}
					}
				}

	            // Full insert. It copies the pattern's groups bitmask, balance limit and mode,
	            // parameter group, status and title pattern id into the new row.
	            query = "INSERT into contract" +
	                    " ( gr, title, pswd, date1, date2, closesumma, mode, pgid, fc, title_pattern_id, status ) " +
	                    "VALUES ( ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? )";

	            ps = con.prepareStatement( query );
	            ps.setLong( 1, pattern.getGroups() );			//gr
	            ps.setString( 2, title );
	            ps.setString( 3, pswd );						//pswd
	            
	            ps.setDate( 4, TimeUtils.convertCalendarToSqlDate(date1) );	//date1
	            // daysToLive 0 leaves the contract open-ended. Otherwise the end date counts date1
	            // as day one: date1 on the 1st with 30 days gives the 30th. date1 is cloned so the
	            // caller's Calendar is not shifted.
	            if(pattern.getDaysToLive() == 0)
	            	ps.setDate( 5, null );						//date2
	            else
	            {
	            	Calendar end = (Calendar)date1.clone();
	            	end.add(Calendar.DAY_OF_YEAR, pattern.getDaysToLive() - 1);
		            ps.setDate( 5, TimeUtils.convertCalendarToSqlDate(end));	//date2
	            }
	            
	            ps.setFloat( 6, pattern.getClosesumma() );
	            ps.setInt( 7, pattern.getMode() );
	            ps.setInt( 8, pattern.getParamsGroupId() );
	            ps.setInt( 9, pattern.getFc() );
	            ps.setInt( 10, pattern.getPatternId() );
	            ps.setInt( 11, pattern.getStatus() );
	            
	            ps.executeUpdate();
	            ps.close();
			} else
			{
	            // Simple insert for patterns without a positive id. Columns other than title,
	            // date1 and pswd take their table defaults.
	            ps = con.prepareStatement( "INSERT INTO contract SET title=?, date1=?, pswd=?" );
	            ps.setString( 1, title );
	            ps.setDate( 2, TimeUtils.convertCalendarToSqlDate( date1 ) );
	            ps.setString( 3, pswd );
	            
	            ps.executeUpdate();
	            ps.close();
			}
            // Reads the key generated by the insert just executed on this connection. It must
            // directly follow that insert.
            int id = ServerUtils.lastInsertId(con);
            
            // The row is read back so that later link rows use the dates as stored.
            result = getContractById( id );

			//добавляем статус договора
			ContractStatus status = new ContractStatus();
			status.setContractId( id );
			status.setStatus(pattern.getStatus());
			status.setDateFrom( date1.getTime() );
			status.setDateTo( null );
			status.setComment( "Статус установлен сервером" );
			getContractStatusManager().changeStatus(status.clone(), Integer.valueOf(userId), false);

            if(result != null)
            {
				List<String> moduleList = pattern.getModuleList();

				//список доступных в договоре модулей
				if(moduleList != null && !moduleList.isEmpty())
				{
					// One statement is reused for every module id, and only the mid parameter
					// changes between executions.
					query = "INSERT INTO contract_module SET cid=?, mid=?";
					ps = con.prepareStatement(query);
					ps.setInt(1, result.getId());
					for(String moduleId:moduleList)
					{
						ps.setString(2, moduleId);
						ps.executeUpdate();
					}
					ps.close();
				}
            	//генерим объекты для договора
            	if(pattern.getData() != null)
            	{
            		// Expects pattern XML with an "objects" element holding "object" children.
            		// Each child with type 5 and amount 3 creates three separate objects of type 5
            		// starting at date1. An amount of 0 or less creates none.
            		Element objectsElement = XMLUtils.selectElement(pattern.getData(), "objects");
            		if(objectsElement != null)
            		{
            			ObjectManager com = new ObjectManager(con);
            			NodeList objects = objectsElement.getElementsByTagName("object");
            			for(int i = 0; i < objects.getLength(); i++)
            			{
            				Element singleObject = (Element)objects.item(i);
            				int oid = Utils.parseInt(singleObject.getAttribute("type"));
            				int amount = Utils.parseInt(singleObject.getAttribute("amount"));
            				for(int j = 0; j < amount; j++)
            				{
            					ContractObject newObj = new ContractObject();
            					newObj.setContractId(id);
            					newObj.setTypeId(oid);
            					newObj.setDate1(date1);
            					com.updateObject(newObj);
            				}
            			}
            		}
            	}
            	//добавляем услуги договору, если такие имеются в шаблоне
            	List<String> serviceList = pattern.getServiceList();
            	if(serviceList != null && !serviceList.isEmpty())
            	{
            		// Every service gets the contract's own start and end dates as read back, so a
            		// contract with a lifetime ends its services on the same day.
            		query = "INSERT INTO contract_service SET cid=?, sid=?, date1=?, date2=?";
            		ps = con.prepareStatement(query);
            		ps.setInt(1, result.getId());
            		ps.setDate(3, TimeUtils.convertDateToSqlDate(result.getDateFrom()));
            		ps.setDate(4, TimeUtils.convertDateToSqlDate(result.getDateTo()));
                    for (String serviceId : serviceList)
                    {
                    	ps.setString(2, serviceId);
                    	ps.executeUpdate();
                    }
                    ps.close();
            	}
            	//подключаем тарифные планы
            	query = "INSERT INTO contract_tariff SET cid=?, tpid=?, date1=?, date2=?, pos=?";
            	ps = con.prepareStatement(query);
            	ps.setInt(1, result.getId());
                ps.setDate(3, TimeUtils.convertDateToSqlDate(result.getDateFrom()));
                ps.setDate(4, TimeUtils.convertDateToSqlDate(result.getDateTo()));
                
                for (String tariffPlan : pattern.getTariffPlanList())
                {
                	int tariffId = 0;
                	int tariffPosition = 0;
                	//проверяем и вытаскиваем позицию тарифного плана, если таковая имеется
                	int pos = tariffPlan.indexOf(':');
                	if(pos > 0)
                	{
                		tariffPosition = Utils.parseInt(tariffPlan.substring(pos + 1));
                		tariffPlan = tariffPlan.substring(0, pos);
                	}
                	tariffId = Utils.parseInt(tariffPlan);
                	ps.setInt(2, tariffId);
                	ps.setInt(5, tariffPosition);
                	ps.executeUpdate();
                }
                ps.close();

				ContractTariffGroupManager contractGroupManager =
							new ContractTariffGroupManager(con);
				// Tariff groups, and the scripts below, start at the current moment rather than at
				// date1.
				for(Integer tariffGroupId : pattern.getTariffGroupList())
				{
					ContractTariffGroup contractGroup = new ContractTariffGroup();
					contractGroup.setContractId(result.getId());
					contractGroup.setTariffGroupId(tariffGroupId);
					contractGroup.setDate1(new GregorianCalendar());
					contractGroupManager.updateContractTariffGroup(contractGroup);
				}

				for(Integer scriptId : pattern.getScriptList())
				{
					ContractScriptManager contractScriptManager =
							new ContractScriptManager(con);
					ContractScript contractScript = new ContractScript();
					contractScript.setContractId(result.getId());
					contractScript.setScriptId(scriptId);
					contractScript.setDate1(new GregorianCalendar());
					contractScriptManager.updateContractScript("new", contractScript);
				}
				// The web menu is assigned only for a positive pattern menu id. The DAO is
				// recycled here because it is created per call.
				WebMenuDao webMenuDao = new WebMenuDao(con);

				int webMenuId = pattern.getWebMenuId();
				if (webMenuId > 0) {
					webMenuDao.setWebMenuIdForContract(webMenuId, id);
				}
				webMenuDao.recycle();

            	//если необходимо проводим обработку модулями
            	if(pattern != null && pattern.getData() != null)
            	{
					if(inModules)
					{
						ContractCreateEvent ev = new ContractCreateEvent(userId, id, pattern, params, false);
						ev.setDateFrom(result.getDateFrom());
						ev.setDateTo(result.getDateTo());

						ev = EventProcessor.getInstance().request(ev);
					}
            	}
            }
			
            // Runs after all pattern rows exist. A refusal message from addSub becomes a
            // BGMessageException, and the already inserted contract stays in place.
            if(superId > 0)
            {
            	String subError = addSub(superId, id, subMode);
            	if(subError != null)
            		throw new BGMessageException(subError);
            	result.setSuperId(superId);
            	result.setSubMode(subMode);
            }
		}
		catch( SQLException ex )
		{
			ex.printStackTrace();
			throw new Exception( ex.getMessage() );
		}
		return result;
	}

	/**
	 * Loads all contracts whose ids Utils.toIntegerList parses from idList, using one IN query
	 * with a bound parameter per id. Null or empty input gives an empty list. Rows come back in
	 * database order, and ids with no row are simply missing. Errors are printed, and whatever was
	 * collected so far is returned.
	 */
	public List<Contract> getContracts(String idList)
	{
		List<Contract> result = new ArrayList<Contract>();
		try
		{
			if(idList != null && !idList.isEmpty())
			{
				List<Integer> ids = new ArrayList<Integer>();
				for(int id : Utils.toIntegerList(idList))
					ids.add(id);
				if(!ids.isEmpty())
				{
					String query = new StringBuilder("SELECT * FROM contract WHERE id IN ( ").append(placeholders(ids.size())).append(" )").toString();
					
					PreparedStatement ps = con.prepareStatement( query );
					for(int i = 0; i < ids.size(); i++)
						ps.setInt( i + 1, ids.get(i) );
					ResultSet rs = ps.executeQuery();
					
					while( rs.next() )
						result.add(getContractFromRS(rs));
					
					rs.close();
					ps.close();
				}
			}
		}catch(Exception e){e.printStackTrace();}
		return result;
	}

	/**
	 * Builds the parameter list for an IN clause: a count of 3 gives "?, ?, ?", and 0 gives an
	 * empty string.
	 */
	private static String placeholders( int count )
	{
		StringBuilder sb = new StringBuilder();
		for(int i = 0; i < count; i++)
			sb.append(i == 0 ? "?" : ", ?");
		return sb.toString();
	}

	/**
	 * Splits a comma-separated title list. Whitespace outside quotes is dropped, and single or
	 * double quotes keep commas and spaces. Inside quotes a backslash takes the next character
	 * literally, and a doubled quote gives one quote. For example, a b, 'x, y', "it""s" yields ab,
	 * x, y and it"s. Empty unquoted items such as the gap in "a,,b" are skipped, while '' yields
	 * an empty title. An unclosed quote runs to the end.
	 */
	private static List<String> parseTitleList( String titles )
	{
		List<String> result = new ArrayList<String>();
		StringBuilder token = new StringBuilder();
		boolean quoted = false;
		char quote = 0;
		int len = titles.length();
		for(int i = 0; i < len; i++)
		{
			char c = titles.charAt(i);
			// Text after a closing quote joins the same token, so 'x'y gives xy.
			if(quote != 0)
			{
				if(c == '\\' && i + 1 < len)
					token.append(titles.charAt(++i));
				else if(c == quote)
				{
					if(i + 1 < len && titles.charAt(i + 1) == quote)
					{
						token.append(c);
						i++;
					}
					else
						quote = 0;
				}
				else
					token.append(c);
			}
			else if(c == '\'' || c == '"')
			{
				quote = c;
				quoted = true;
			}
			else if(c == ',')
			{
				// quoted keeps an explicitly quoted empty title, which would otherwise be dropped
				// for having length 0.
				if(quoted || token.length() > 0)
					result.add(token.toString());
				token.setLength(0);
				quoted = false;
			}
			else if(!Character.isWhitespace(c))
				token.append(c);
		}
		if(quoted || token.length() > 0)
			result.add(token.toString());
		return result;
	}
	
	/**
	 * Prepared on the first getContractById call and reused by each later call on this instance.
	 * Only recycle() closes it.
	 */
	private PreparedStatement getByIdPS = null;
	
	/**
	 * Returns null when no row has this id or when the query fails. Callers such as freeContract
	 * and addSub use the result without a null check.
	 */
	public Contract getContractById( int cid )
	{
		Contract contract = null;
		try
		{
			PreparedStatement ps = getByIdPS;
			if(ps == null)
				ps = getByIdPS = con.prepareStatement( "SELECT * FROM contract WHERE id=?" );

			ps.setInt( 1, cid );

			ResultSet rs = ps.executeQuery();
			
			if(rs.next())
				contract = getContractFromRS(rs);
			
			rs.close();
		}
		catch( SQLException e )
		{
			e.printStackTrace();
		}
		return contract;
	}

	/**
	 * Exact title match through the database's comparison, limited to one row, so the loop runs at
	 * most once. Returns null when nothing matches or on error.
	 */
	public Contract getContractByTitle(String title)
	{
		Contract result = null;
		try 
		{
            String query = "SELECT * FROM contract WHERE title=? LIMIT 1";
            PreparedStatement ps = con.prepareStatement( query );
            ps.setString( 1, title );
            
            ResultSet rs = ps.executeQuery();
            
            while( rs.next() )
            	result = getContractFromRS(rs);

            rs.close();
            ps.close();
		}catch(Exception ex){ex.printStackTrace();}
		return result;
	}
	
	/**
	 * Titles are parsed with parseTitleList and bound one parameter each. Results follow database
	 * order, not input order. A title matching no contract adds nothing, and a blank input gives
	 * an empty list.
	 */
	public List<Contract> getContractsByTitles(String titles)
	{
		List<Contract> result = new ArrayList<Contract>();
		if( Utils.notBlankString( titles ))
		{
			try 
			{
				List<String> titleList = parseTitleList(titles);
				if(!titleList.isEmpty())
				{
					String query = new StringBuilder("SELECT * FROM contract WHERE title IN (").append(placeholders(titleList.size())).append(")").toString();
			        PreparedStatement ps = con.prepareStatement( query );
			        for(int i = 0; i < titleList.size(); i++)
			        	ps.setString( i + 1, titleList.get(i) );
			        
			        ResultSet rs = ps.executeQuery();
			        
			        while( rs.next() )
			        	result.add(getContractFromRS( rs ));
			        rs.close();
			        ps.close();
				}
			} catch(Exception ex) { ex.printStackTrace(); }
		}
		return result;
	}
	
	/**
	 * Maps one row to a Contract. It reads columns by name, so queries feeding it must select
	 * every column listed here, which is why callers use SELECT *.
	 */
	private Contract getContractFromRS( ResultSet rs )
		throws SQLException
	{
		Contract contract = new Contract();
		contract.setId( rs.getInt( "id" ) );
		contract.setTitle( rs.getString( "title" ) );
		contract.setPswd( rs.getString( "pswd" ) );
		contract.setComment( rs.getString( "comment" ) );
		contract.setBalanceMode( rs.getInt( "mode" ) );
		contract.setBalanceLimit( rs.getBigDecimal( "closesumma" ) );
		contract.setGroups( rs.getLong( "gr" ) );
		contract.setFc( rs.getInt( "fc" ) );
		contract.setParamGroup( rs.getInt( "pgid" ) );
		contract.setDateFrom( rs.getDate( "date1" ) );
		contract.setDateTo( rs.getDate( "date2" ) );
		contract.setDel( rs.getInt( "del" ) );
		contract.setSuperId( rs.getInt( "scid" ) );
		contract.setDependSubList( rs.getString( "sub_list" ) );
		contract.setSubMode( rs.getInt( "sub_mode" ) );
		contract.setStatus( rs.getInt( "status" ) );
		contract.setTitlePatternId( rs.getInt( "title_pattern_id" ) );
		contract.setStatusDate(TimeUtils.convertDateToCalendar(rs.getDate("status_date")));

		return contract;
	}

	/**
	 * Realtime lookup without entry filtering: emid and eid are 0, so only rows with both set to 0
	 * qualify.
	 */
	public TariffTreeSet getRealtimeTariffTreeSet( int cid, Date time, String module, int mid, boolean useChache )
	{
		return getRealtimeTariffTreeSet(cid, time, module, mid, 0, 0, useChache);
	}

	@Deprecated
	public TariffTreeSet getRealtimeTariffTreeSet( int cid, Calendar time, String module, int mid, boolean useChache )
	{
		return getRealtimeTariffTreeSet(cid, time.getTime(), module, mid, 0, 0, useChache);
	}

	/**
	 * Cached like getByIdPS. The same text serves every cid, time and entry pair, and it is closed
	 * in recycle().
	 */
	private PreparedStatement getRealtimeTariffTreeSetPS = null;
	
	@Deprecated
	public TariffTreeSet getRealtimeTariffTreeSet( int cid, Calendar time, String module, int mid, int emid, int eid, boolean useChache )
	{
		return getRealtimeTariffTreeSet(cid, time.getTime(), module, mid, emid, eid, useChache);
	}

	/**
	 * Collects the tariff trees still valid at or after the given time. Plan rows are joined to
	 * tariff_plan for their tree_id and tagged 1, and direct tree links are tagged 0. Start dates
	 * are not filtered, so entries starting later are included. Rows qualify when their emid and
	 * eid are both 0 or both equal the arguments. A failure is printed and returns the set built
	 * so far, or null if the builder failed.
	 */
	public TariffTreeSet getRealtimeTariffTreeSet( int cid, Date time, String module, int mid, int emid, int eid, boolean useChache )
	{
		TariffTreeSet result = null;
		try
		{
			TariffTreeBuilder ttb = new TariffTreeBuilder(con);
			result = new TariffTreeSet(module, mid, ttb, cid, useChache);
			
			PreparedStatement ps = getRealtimeTariffTreeSetPS;
			if(ps == null)
			{
    			// The ORDER BY puts rows for a specific entry before general ones (emid, eid
    			// descending), then tree links (0) before plan rows (1), then lower positions
    			// first. With emid 3 and eid 7, rows for (3,7) reach addTariffTree before rows for
    			// (0,0).
    			String query = "SELECT tree_id, date1, date2, emid, eid, 1, pos" +
					    " FROM contract_tariff" +
					    " INNER JOIN tariff_plan ON contract_tariff.tpid=tariff_plan.id" +
					    " WHERE cid=? AND ((emid=0 AND eid=0) OR (emid=? AND eid=?)) AND ( isNull(date2) OR date2='0000-00-00' OR date2>=? )" +
					    " UNION" +
					    " SELECT tree_id, date1, date2, emid, eid, 0, pos" +
					    " FROM contract_tree_link" +
					    " WHERE cid=? AND ((emid=0 AND eid=0) OR (emid=? AND eid=?)) AND (date2 IS NULL OR date2>=?)" +
					    " ORDER BY 4 DESC, 5 DESC, 6 ASC, 7 ASC";
    			ps = getRealtimeTariffTreeSetPS = con.prepareStatement(query);
			}

			// The same date binds both halves of the UNION, at parameters 4 and 8.
			java.sql.Date dt = TimeUtils.convertDateToSqlDate(time);
			ps.setInt( 1, cid );
            ps.setInt( 2, emid );
            ps.setInt( 3, eid );
            ps.setDate( 4, dt );
            ps.setInt( 5, cid );
            ps.setInt( 6, emid );
            ps.setInt( 7, eid );
            ps.setDate( 8, dt );
            
            ResultSet rs = ps.executeQuery();
            
            while( rs.next() )
            {
                int treeId = rs.getInt(1);
                Date dateFrom = rs.getDate(2);
                Date dateTo = rs.getDate(3);
				int _emid = rs.getInt(4);
				int _eid = rs.getInt(5);
                result.addTariffTree(treeId, _emid, _eid, dateFrom, dateTo);
            }
            
            rs.close();
            
		} catch(Exception ex) { ex.printStackTrace(); }
		return result;
	}
	
	/**
	 * Unlike the realtime variant, this requires each entry to cover the given day at both ends
	 * and applies no emid or eid filter. Every tariff entry of the contract active that day is
	 * added. A NULL or zero date counts as unbounded in the plan half. The statement is prepared
	 * and closed within each call.
	 */
	public TariffTreeSet getTariffTreeSetForDay( int cid, Calendar time, String module, int mid, boolean useChache )
	{
		TariffTreeSet result = null;
		try
		{
			TariffTreeBuilder ttb = new TariffTreeBuilder(con);
			result = new TariffTreeSet(module, mid, ttb, cid, useChache);
			java.sql.Date day = TimeUtils.convertCalendarToSqlDate(time);
			String query = "SELECT tree_id, date1, date2, emid, eid, 1, pos" +
							" FROM contract_tariff" +
							" INNER JOIN tariff_plan ON contract_tariff.tpid=tariff_plan.id" +
							" WHERE cid=? AND ( isNull(date1) OR date1='0000-00-00' OR date1<=? ) AND ( isNull(date2) OR date2='0000-00-00' OR date2>=? )" +
							" UNION" +
							" SELECT tree_id, date1, date2, emid, eid, 0, pos" +
							" FROM contract_tree_link" +
							" WHERE cid=? AND (date1 IS NULL OR date1<=?) AND (date2 IS NULL OR date2>=?)" +
							" ORDER BY 4 DESC, 5 DESC, 6 ASC, 7 ASC";
            PreparedStatement ps = con.prepareStatement(query);
            
            ps.setInt( 1, cid );
            ps.setDate( 2, day );
            ps.setDate( 3, day );
            ps.setInt( 4, cid );
            ps.setDate( 5, day );
            ps.setDate( 6, day );
            
            ResultSet rs = ps.executeQuery();
            
			while( rs.next() )
			{
				int treeId = rs.getInt(1);
				Date dateFrom = rs.getDate(2);
				Date dateTo = rs.getDate(3);
				int emid = rs.getInt(4);
				int eid = rs.getInt(5);
				result.addTariffTree(treeId, emid, eid, dateFrom, dateTo);
			}
			
			rs.close();
			ps.close();
		}catch(Exception ex){ex.printStackTrace();}
		return result;
	}
	
	/**
	 * Detaches a sub-contract from its super contract. For a dependent-balance sub with balance
	 * months inside the closed period, it returns a message and changes nothing. Otherwise it
	 * returns null, including when a later step fails and only prints its error.
	 */
	public String freeContract( int cid )
		throws SQLException
	{
		Contract contract = getContractById( cid );
		int superCid = contract.getSuperId();
		Date recalculateDate = getRecalculateDate(contract.getId());
		if(recalculateDate == null && contract.getSubMode() == KernelConst.SUB_MODE_DEPEND_BALANCE)
		{
			//баланс субдоговора попадает в закрытый период
			return "Субдоговор имеет записи баланса в закрытом периоде!!";
		}

		try
		{
			// Clearing scid first matters, because the rebuild below lists only rows whose scid
			// still points at the super contract.
			String query = "UPDATE contract SET scid=0, sub_list='' WHERE id=?";
			PreparedStatement ps = con.prepareStatement(query);
			ps.setInt(1, cid);
			ps.executeUpdate();
			ps.close();
			
			//обновляем список субдоговоров главного договора
			updateSuperContractDependSubList(superCid);
			
			//если это зависимый субдоговор, тогда пересчитываем средства на главном и на текущем договорах
			if(contract.getSubMode() == KernelConst.SUB_MODE_DEPEND_BALANCE)
			{
				BalanceUtils bu = new BalanceUtils(con);
				bu.recalculateBalance(superCid, recalculateDate);
				bu.recalculateBalance(cid, recalculateDate);
				bu.close();
			}
			ps.close();
		}catch(Exception e){e.printStackTrace();}
		
		return null;
	}
	
	/**
	 * обновление списка зависимых субдоговоров и признака супердоговора
	 * @param superId
	 * @throws SQLException
	 */
	public void updateSuperContractDependSubList(int superId)
		throws SQLException
	{
		// Reads every contract that points at superId. If any exist, the super row gets scid -1
		// and a list of the dependent-mode ids only. If none exist, it gets scid 0 and an empty
		// list. Subs 10 (dependent), 11 (other mode) and 12 (dependent) give scid -1 and sub_list
		// "10,12".
		StringBuffer subList = new StringBuffer();
		String query = "SELECT id, sub_mode FROM contract WHERE scid=?";
		PreparedStatement ps = con.prepareStatement(query);
		ps.setInt(1, superId);
		boolean hasSub = false;
		ResultSet rs = ps.executeQuery();
		while(rs.next())
		{
			hasSub = true;
			int mode = rs.getInt(2);
			if(mode != KernelConst.SUB_MODE_DEPEND_BALANCE)continue;
			if(subList.length() != 0)subList.append(",");
			subList.append(rs.getString(1));
		}
		ps.close();

		query = "UPDATE contract SET scid=?, sub_list=? WHERE id=?";
		ps = con.prepareStatement(query);
		if(!hasSub)
		{
			ps.setInt(1, 0);
			ps.setString(2, "");
		}
		else
		{
			ps.setInt(1, -1);
			ps.setString(2, subList.toString());
		}
		ps.setInt(3, superId);
		ps.executeUpdate();
		ps.close();
	}
	
	/**
	 * Makes subId a sub-contract of superId in the given mode. It returns a refusal message when
	 * the sub is not independent, when the intended super contract is itself a sub, or when a
	 * dependent sub has balance in the closed period. It returns null after the link is written.
	 */
	public String addSub( int superId, int subId, int subMode )
		throws SQLException, BGException
	{
		Contract contract = getContractById(subId);
		if(contract.getSuperId() != Contract.IS_INDEPENDENT)
			return "Субдоговором можно сделать только независимый договор!";
		
		Contract superContract = getContractById(superId);
		if(superContract.isSub())
			return "Супердоговором не может выступать субдоговор!";
		
		Date recalculateDate = getRecalculateDate(contract.getId());
		if(recalculateDate == null && subMode == KernelConst.SUB_MODE_DEPEND_BALANCE)
			return "Субдоговор имеет записи баланса в закрытом периоде!!";
		
		// The sub row must point at superId before the list is rebuilt, because the rebuild
		// queries by scid.
		String query = "UPDATE contract SET scid=?, sub_list='', sub_mode=? WHERE id=?";
		PreparedStatement psSetSuper = con.prepareStatement(query);
		psSetSuper.setInt(1, superId);
		psSetSuper.setInt(2, subMode);
		psSetSuper.setInt(3, subId);
		psSetSuper.executeUpdate();
		psSetSuper.close();
		
		updateSuperContractDependSubList(superId);
		
		if(subMode == KernelConst.SUB_MODE_DEPEND_BALANCE)
		{
			//зависимый тип субдоговора, поэтому обнуляем его баланс
			query = "UPDATE contract_balance SET summa1=0 WHERE cid=?";
			PreparedStatement ps = con.prepareStatement(query);
			ps.setInt(1, subId);
			ps.executeUpdate();
			ps.close();

			//и пересчитываем оба договора
			BalanceUtils bu = new BalanceUtils(con);
			bu.recalculateBalance(superId, recalculateDate);
			bu.recalculateBalance(subId, recalculateDate);
			bu.close();
		}
		return null;
	}
	
	/**
	 * Выбор всех субдоговоров для указанного договора
	 * 
	 * @param cid
	 */
	public List<Contract> getSubContracts( int cid )
	{
		List<Contract> result = new ArrayList<Contract>();
		try
		{
			String query = "SELECT * FROM contract WHERE scid=? ORDER BY title";
			PreparedStatement ps = con.prepareStatement(query);
			ps.setInt(1, cid);

			ResultSet rs = ps.executeQuery();
			while( rs.next())
				result.add(getContractFromRS(rs));
			rs.close();
			ps.close();
		}catch(Exception e){e.printStackTrace();}
		return result;
	}
	
	/**
	 * Проверка - является ли указанный договор субдоговором текущего?
	 * 
	 * @param cid
	 * @param subcid
	 */
	public boolean isSubContract( int cid, int subcid ) throws BGException
	{
		boolean result = false;
		try
		{
			String query = "SELECT * FROM contract WHERE id=? AND scid=?";
			PreparedStatement ps = con.prepareStatement(query);
			ps.setInt(1, subcid);
			ps.setInt(2, cid);

			ResultSet rs = ps.executeQuery();
			if(rs.next())
				result = true;
			rs.close();
			ps.close();
		}catch(Exception e){
			throw new BGException(e);
		}
		return result;
	}
	
	/**
	 * Возвращает все суб-договора указанного главного договора по параметру mode - зависимые или нет
	 * 
	 * @param cid
	 * @param subMode
	 */
	public List<Contract> getSubContracts( int cid, int subMode )
	{
		List<Contract> result = new ArrayList<Contract>();
		try
		{
			String query = "SELECT * FROM contract WHERE scid=? AND sub_mode=? ORDER BY title";
			PreparedStatement ps = con.prepareStatement(query);
			ps.setInt(1, cid);
			ps.setInt(2, subMode);

			ResultSet rs = ps.executeQuery();
			while( rs.next())
				result.add(getContractFromRS(rs));
			rs.close();
			ps.close();
		}catch(Exception e){e.printStackTrace();}
		return result;
	}

	@Deprecated
	public void updateLastTariffChange( int cid )
	{
		try
		{
			PreparedStatement ps = con.prepareStatement( "UPDATE contract SET last_tariff_change=NOW() WHERE id=?" );
			ps.setInt( 1, cid );
	        ps.executeUpdate();
	        
	        ps.close();
		}catch(Exception e){e.printStackTrace();}
	}
	
	/**
	 * Overwrites all seventeen stored fields from the bean, so a bean not first loaded from the
	 * database writes its defaults over existing values. The index counter binds 18 parameters,
	 * with the id last for the WHERE clause. A null contract is ignored, and errors are printed.
	 */
	public void updateContract(Contract contract)
	{
		if( contract != null)
		{
			try
			{
				int index = 1;
				PreparedStatement ps = null;
				StringBuilder query = new StringBuilder();
				query.append( "UPDATE " );
				query.append( TABLE_CONTRACT );
				query.append( " SET gr=?, title=?, title_pattern_id=?, pswd=?, date1=?, date2=?," );
				query.append( " mode=?, closesumma=?, pgid=?, fc=?, comment=?, del=?," );
				query.append( " scid=?, sub_list=?, sub_mode=?, status=?, status_date=? WHERE id=?" );
				
				ps = con.prepareStatement( query.toString() );

				ps.setLong( index++, contract.getGroups() );
				ps.setString( index++, contract.getTitle() );
				ps.setInt( index++, contract.getTitlePatternId() );
				ps.setString( index++, contract.getPswd() );
				ps.setDate( index++, TimeUtils.convertDateToSqlDate( contract.getDateFrom() ) );
				ps.setDate( index++, TimeUtils.convertDateToSqlDate( contract.getDateTo() ) );
				ps.setInt( index++, contract.getBalanceMode() );
				ps.setBigDecimal( index++, contract.getBalanceLimit() );
				ps.setInt( index++, contract.getParamGroup() );
				ps.setInt( index++, contract.getFc() );
				ps.setString( index++, contract.getComment() );
				ps.setInt( index++, contract.getDel() );
				ps.setInt( index++, contract.getSuperId() );
				ps.setString( index++, contract.getDependSubList() );
				ps.setInt( index++, contract.getSubMode() );
				ps.setInt( index++, contract.getStatus() );
				ps.setDate( index++, TimeUtils.convertCalendarToSqlDate( contract.getStatusDate() ) );
				ps.setInt( index++, contract.getId() );
				
				ps.executeUpdate();
				ps.close();
				
			}catch( Exception e ) { e.printStackTrace(); }
		}
	}
	
	/**
	 * проверка договора на дублирование
	 * 
	 * @param contractId
	 * @param contractTitle
	 * @return true-если другого договора с таким названием нет else false
	 */
	public boolean checkContractTitleOnDublication(int contractId, String contractTitle)
	{
		boolean result = false;
		try
        {
            PreparedStatement ps = null;
            StringBuilder query = new StringBuilder();
            query.append("SELECT count(*) FROM ");
            query.append(TABLE_CONTRACT);
            query.append(" WHERE id<>? and UPPER(title)=?");

            ps = con.prepareStatement( query.toString() );
            ps.setInt( 1, contractId );
            ps.setString( 2, contractTitle.toUpperCase() );
            ResultSet rs= ps.executeQuery();
            while( rs.next())
            	result = rs.getInt(1) == 0;
            rs.close();

            ps.close();
        }catch(Exception ex){ ex.printStackTrace(); }
        return result;
	}

    /**
     * проверка договора на дублирование
     *
     * @param contractTitle
     * @return true-если такого договора нет else false
     */
    public boolean checkContractTitleOnDublication(String contractTitle)
    {
        boolean result = true;
        if (contractTitle!=null)
	    {
	        try
	        {
	            PreparedStatement ps = null;
	            String query = new StringBuilder().append("SELECT count(*) FROM ")
                                                  .append(TABLE_CONTRACT)
                                                  .append(" WHERE UPPER(title)=?")
                                                  .toString();

	            ps = con.prepareStatement( query );
	            ps.setString( 1, contractTitle.toUpperCase() );
	            ResultSet rs= ps.executeQuery();
	            while( rs.next())
	            	result = rs.getInt(1) == 0;
	            rs.close();
	            ps.close();
	        }catch(Exception ex){ ex.printStackTrace(); }
	    }

	    return result;
    }
	
	/**
	 * дата, с которой пересчитывается баланс договора; null, если она попадает в закрытый период
	 * 
	 * @param cid
	 * @throws SQLException
	 */
	private Date getRecalculateDate(int cid)
		throws SQLException
	{
		String query = "SELECT yy, mm FROM contract_balance WHERE cid=? ORDER BY yy, mm";
		PreparedStatement firstDatePs = con.prepareStatement(query);
		firstDatePs.setInt(1, cid);
		ResultSet rs = firstDatePs.executeQuery();
		Calendar recalculateDate = new GregorianCalendar();
		if(rs.next())
			recalculateDate = new GregorianCalendar(rs.getInt(1), rs.getInt(2) - 1, 1);
		firstDatePs.close();
		Calendar closePeriodDate = ClosedDateChecker.getInstance().getClosePeriodDate(1);
		if(closePeriodDate != null)
		{
			//There is closed period. Check the recalculate date
			if(TimeUtils.dateBefore(recalculateDate, closePeriodDate))
				return null;
		}
		return recalculateDate.getTime();
	}

	/**
	 * Sets one bit of the groups mask in SQL: groupId 3 ORs in 8, and setting an already set bit
	 * changes nothing.
	 */
	public void addContractGroup(int cid, int groupId) throws SQLException
	{
		PreparedStatement ps = con.prepareStatement("UPDATE contract SET gr=gr|(1<<?) WHERE id=?");
		ps.setInt( 1, groupId );
		ps.setInt( 2, cid );
		ps.executeUpdate();
		ps.close();
	}

	/**
	 * Clears the same bit: groupId 3 ANDs with the inverse of 8, leaving other groups intact.
	 */
	public void deleteContractGroup(int cid, long groupId) throws SQLException
	{
		PreparedStatement ps = con.prepareStatement("UPDATE contract SET gr=gr&~(1<<?) WHERE id=?");
		ps.setLong( 1, groupId );
		ps.setInt( 2, cid );
		ps.executeUpdate();
		ps.close();
	}
	
	/**
	 * Closes with the current moment as the end date and 0 for both mid and user id.
	 */
	public void closeContract(int cid)
		throws SQLException, BGException
	{
		closeContract(cid, 0, 0, new Date());
	}

	public void closeContract(int cid, int mid, int userId)
			throws SQLException, BGException
	{
		closeContract(cid, mid, userId, new Date());
	}

	/**
	 * A null date skips every check and only reopens this contract through changeDate2. Otherwise
	 * it runs the closed-period check for this mid and user, which may throw. For a super contract
	 * it then checks each dependent sub not already closed by that date, and finally checks the
	 * contract itself. Writes happen only after every check passes, so a refusal leaves all rows
	 * unchanged.
	 */
	public void closeContract(int cid, int mid, int userId, Date date)
			throws SQLException, BGException
	{
		Contract contract = getContractById(cid);
		if(contract == null)
		{
			throw new BGMessageException("Договор не найден в базе");
		}
		if(date != null)
		{
			Calendar closedDate = null;
			if((closedDate = ClosedDateChecker.getClosePeriodDateIfChecking("ActionUpdateContractDate2", mid, userId)) != null) {
				ClosedDateChecker.checkDatesForDelete(closedDate, date);
			}

			List<Contract> dependSubList = new ArrayList<Contract>();
			if(contract.getSuperId() == Contract.IS_SUPER)
			{
				// Only subs in the dependent list are checked and closed. Subs in other modes keep
				// their own dates.
				for(int subContractId:Utils.toIntegerList(contract.getDependSubList()))
				{
					Contract subContract = getContractById(subContractId);
					dependSubList.add(subContract);
					//уже закрытые к этой дате субдоговоры не проверяем
					if(subContract.getDateTo() == null || !TimeUtils.dateBeforeOrEq(subContract.getDateTo(), date))
					{
						String error = checkClosePossible(subContractId, date, userId);
						if(Utils.notBlankString(error))
							throw new BGMessageException("Субдоговор " + new ContractUtils(con).getContractTitle(subContractId, false) + " " + error);
					}
				}
			}
			String error = checkClosePossible(cid, date, userId);
			if(Utils.notBlankString(error))
				throw new BGException(error);
			//После проверки всего можно закрывать
			if(contract.getSuperId() == Contract.IS_SUPER)
			{
				// The same filter as in the check loop, so subs that already end on or before the
				// date keep their earlier end.
				for(Contract subContract:dependSubList)
					if(subContract.getDateTo() == null || !TimeUtils.dateBeforeOrEq(subContract.getDateTo(), date))
						changeDate2(subContract.getId(), date, userId);
			}
		}
		changeDate2(cid, date, userId);
	}

	
	/**
	 * Sends a check-only close event (last flag true) and returns the error a listener set. A
	 * blank result means closing is allowed.
	 */
	private String checkClosePossible(int cid, Date date, int userID) throws BGException
	{
			//проверочное событие закрытия договора
			ContractCloseEvent checkEvent = new ContractCloseEvent(userID, cid, date, true);
			EventProcessor.getInstance().request(checkEvent);

			return checkEvent.getError();
	}
	
	/**
	 * With a null date, only the contract's own end date is written; linked rows stay as they are
	 * and no event is sent. With a date, the contract ends on it, along with only those linked
	 * service, tariff, tree link, script and object rows that are still open-ended. Rows already
	 * ending earlier keep their date, and a notification event (last flag false) follows the
	 * writes.
	 */
	private void changeDate2(int contractId, Date date, int userId) throws SQLException, BGException
	{
		if(date == null)
		{
			java.sql.Date sqlDate = TimeUtils.convertDateToSqlDate(date);
			//открытие договора: снимаем только дату закрытия договора
			String query = "UPDATE contract SET date2=? WHERE id=?";
			PreparedStatement ps = con.prepareStatement( query );
			ps.setDate(1, sqlDate);
			ps.setInt(2, contractId);
			ps.executeUpdate();
			ps.close();
		}else{
			java.sql.Date sqlDate = TimeUtils.convertDateToSqlDate(date);
			String query = "UPDATE contract SET date2=? WHERE id=?";
			PreparedStatement ps = con.prepareStatement( query );
			ps.setDate(1, sqlDate);
			ps.setInt(2, contractId);
			ps.executeUpdate();
			ps.close();

			query = "UPDATE contract_service SET date2=? WHERE isNull( date2 ) AND cid=?";
			ps = con.prepareStatement( query );
			ps.setDate(1, sqlDate);
			ps.setInt(2, contractId);
			ps.executeUpdate();
			ps.close();
			
			query = "UPDATE contract_tariff SET date2=? WHERE isNull( date2 ) AND cid=?";
			ps = con.prepareStatement( query );
			ps.setDate(1, sqlDate);
			ps.setInt(2, contractId);
			ps.executeUpdate();
			ps.close();
			
			query = "UPDATE contract_tree_link SET date2=? WHERE isNull( date2 ) AND cid=?";
			ps = con.prepareStatement( query );
			ps.setDate(1, sqlDate);
			ps.setInt(2, contractId);
			ps.executeUpdate();
			ps.close();
			
			query = "UPDATE contract_script SET date2=? WHERE isNull( date2 ) AND cid=?";
			ps = con.prepareStatement( query );
			ps.setDate(1, sqlDate);
			ps.setInt(2, contractId);
			ps.executeUpdate();
			ps.close();
			query = "UPDATE object SET date2=? WHERE isNull( date2 ) AND cid=?";
			ps = con.prepareStatement( query );
			ps.setDate(1, sqlDate);
			ps.setInt(2, contractId);
			ps.executeUpdate();
			ps.close();

			//Отослать оповещение об успешном закрытии договора
			EventProcessor.getInstance().request(new ContractCloseEvent(userId, contractId, date, false));

		}
	}

	/**
	 * Closes both cached statements and clears the fields, so a later call on this instance
	 * prepares them again. An SQLException is logged rather than thrown.
	 */
	@Override
	public void recycle()
	{
		try
		{
			if(getByIdPS != null)
			{
				getByIdPS.close();
				getByIdPS = null;
			}
			if(getRealtimeTariffTreeSetPS != null)
			{
				getRealtimeTariffTreeSetPS.close();
				getRealtimeTariffTreeSetPS = null;
			}
		}
		catch(SQLException ex)
		{
			logger.error(ex.getMessage(), ex);
		}
	}

	/**
	 * Maps each parameter group id to its number of contracts. Groups with no contracts are absent
	 * rather than mapped to 0.
	 */
	public Map<Integer, Integer> getContractParameterGroupCountMap() throws BGException {
		Map<Integer, Integer> map = new HashMap<Integer, Integer>();
		try {
			Statement st = con.createStatement();
			ResultSet rs = st.executeQuery("SELECT pgid, COUNT(*) FROM contract GROUP BY pgid");
			while (rs.next()) {
				map.put(rs.getInt(1), rs.getInt(2));
			}
			rs.close();
			st.close();
		} catch(SQLException ex) {
			throw new BGException(ex);
		}
		return map;
	}

	/**
	 * True when at least one link of this service covers the date: it starts on or before it and
	 * is open-ended or ends on or after it. For example, a link ending on the given day still
	 * counts. SQL errors become BGException.
	 */
	public boolean checkContractService(int contractId, int serviceId, Date date)
		throws BGException
	{
		boolean result = false;
		
		try {
			java.sql.Date sqlDate = TimeUtils.convertDateToSqlDate(date);
			String query = "SELECT count(*) FROM contract_service WHERE cid=? AND sid=? AND date1<=? AND ( isNull( date2 ) || date2 >=? )";
				
			PreparedStatement ps = con.prepareStatement(query);
			ps.setInt(1, contractId);
			ps.setInt(2, serviceId);
			ps.setDate(3, sqlDate);
			ps.setDate(4, sqlDate);

			ResultSet rs = ps.executeQuery();
			while(rs.next()) {
				result = rs.getInt(1) > 0;
			}
			rs.close();
			ps.close();
		} catch (SQLException ex) {
			throw new BGException(ex);
		}
		
		return result;
	}
}
