/*
 * Writes and reads monthly query-log tables whose names come from "bgs_query_log" and a date. log
 * creates the month's table on first use and inserts one row stamped with the database's NOW().
 * getLogTable builds a filtered, paged SELECT over the table for the month of the period start. It
 * then fills in display names from the user map, the module action map and the contract table.
 * Module id and action id share one mid_aid column as "module_action", and setModuleAndAction
 * splits them apart again when a row is read.
 */
package ru.seltevo.bgbilling.kernel.bgsecure.server.bean;

import seltevo.billing.common.TimeUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.container.security.server.ModuleAction;
import ru.seltevo.bgbilling.kernel.container.security.server.ModuleActionMap;
import ru.seltevo.bgbilling.kernel.module.common.bean.User;
import ru.seltevo.bgbilling.kernel.plugin.server.BGPluginManagerServer;
import ru.seltevo.bgbilling.kernel.plugin.server.BGPluginServer;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.bgbilling.server.util.UserMap;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.Period;
import ru.seltevo.common.sql.ConnectionSet;

/**
 * Has only static methods and keeps no state between calls.
 */
public class BGSQueryLogDao
{
    /**
     * Функция возвращает имя таблицы лога запросов
     *
     * @param date дата месяца таблицы
     * @return имя таблицы
     */
    public static String getTableName( Date date )
    {
        // Each month of date maps to its own table, so log writes and getLogTable reads must pass
        // dates in the same month to meet.
        return ServerUtils.getMonthTableName( "bgs_query_log", date );
    }

    /**
     * Функция добавляет запись в таблицу лога запросов
     *
     * @param con соединение с БД
     * @param log запись лога
     * @param date дата месяца таблицы
     * @throws BGException
     */
    public static void log( Connection con, BGSQueryLogEntry log, Date date ) throws BGException
    {
        try
        {
            String table = getTableName( date );

            // The month's table is created the first time something is logged into it, with the
            // full DDL handed to checkAndCreatePeriodicTableName.
            if( !ServerUtils.tableExists( con, table ) )
            {
                String query = "CREATE TABLE " + table + "( dtime DATETIME NOT NULL default '0000-00-00 00:00:00',";

                query += "uid INT NOT NULL,";
                query += "ip VARCHAR(20) NOT NULL,";
                query += "cid INT NOT NULL, ";
                query += "mid_aid VARCHAR(100) NOT NULL,";
                query += "action TEXT NOT NULL, ";
                query += "query TEXT NOT NULL,";
                query += "c_title VARCHAR(150) NOT NULL,";
                query += "u_name VARCHAR(50) NOT NULL,";
                query += "m_title VARCHAR(150) NOT NULL,";

                // The indexes cover the columns that getLogTable filters on: contract, time,
                // action key and user.
                query += "KEY cid(cid), ";
                query += "KEY dtime(dtime), ";
                query += "KEY mid_aid(mid_aid), ";
                query += "KEY uid(uid) )";

                Setup.getSetup().checkAndCreatePeriodicTableName( con, table, query );
            }

            String query = "INSERT INTO " + table + " (dtime, uid, ip, cid, action, query, mid_aid, c_title, u_name, m_title )";

            // dtime comes from the database clock via NOW(). The date argument only selects the
            // table.
            query += " VALUES(NOW(), ?, ?, ?, ?, ?, ?, ?, ?, ?)";

            PreparedStatement ps_insert = con.prepareStatement( query );

            ps_insert.setInt( 1, log.getUserId() );
            ps_insert.setString( 2, log.getRemoteAddr() );
            ps_insert.setInt( 3, log.getContractId() );
            ps_insert.setString( 4, log.getActionTitle() );
            ps_insert.setString( 5, log.getQueryString() );
            // Module and action ids are joined with an underscore. For example, module 3 and
            // action 12 give "3_12", and a plugin module "p7" with action 4 gives "p7_4".
            // setModuleAndAction splits on the same character.
            ps_insert.setString( 6, log.getModuleId() + "_" + log.getActionId() );
            ps_insert.setString( 7, log.getContractTitle() );
            ps_insert.setString( 8, log.getUserName() );
            ps_insert.setString( 9, log.getModuleName() );
            ps_insert.executeUpdate();
            ps_insert.close();
        }
        catch( SQLException ex )
        {
            throw new BGException( ex );
        }
    }

    /**
     * Возвращает таблицу лога запросов
     *
     * @param connectionSet набор соединений с БД
     * @param period период
     * @param userId код пользователя
     * @param contractIds коды договоров через запятую
     * @param actionList действия через запятую
     * @param parameter параметр запроса
     * @param parameterValue значение параметра запроса
     * @param isRegexp параметр и значение заданы регулярными выражениями
     * @param page страница
     * @return записи лога
     * @throws BGException
     */
    public static List<BGSQueryLogEntry> getLogTable( ConnectionSet connectionSet, Period period, int userId, String contractIds, String actionList, String parameter, String parameterValue, boolean isRegexp, Page page)
        throws BGException
    {
        List<BGSQueryLogEntry> result = new ArrayList<BGSQueryLogEntry>();

        // Only the table for the month of dateFrom is queried. dateTo only bounds dtime within
        // that table.
        String tableName = BGSQueryLogDao.getTableName( period.getDateFrom() );

        if( !ServerUtils.tableExists( connectionSet.getConnection(), tableName ) )
        {
            // If that table does not exist, an empty list is returned and page is left unchanged.
            return result;
        }

        // Log rows are read over the trash connection for this table, and contract titles over the
        // slave connection.
        Connection trashCon = connectionSet.getTrashConnection( tableName, 2 );
		Connection slaveCon = connectionSet.getSlaveConnection();

        try
        {
            PreparedStatement ps;

            StringBuffer filterString = new StringBuffer( 400 );
            List<String> filterParams = new ArrayList<String>();

            filterString.append( " WHERE " );
            filterString.append( "dtime>='" );
            filterString.append( TimeUtils.formatSQLDate( period.getDateFrom() ) );
            filterString.append( "' AND dtime<'" );
            // The upper bound is the start of the day after dateTo and is exclusive, so all of the
            // last day is included. A dateTo on the 10th gives dtime before the 11th.
            filterString.append( TimeUtils.formatSQLDate( TimeUtils.getNextDay( TimeUtils.convertDateToCalendar( period.getDateTo() ) ) ) );
            filterString.append( "' " );

            // A userId of zero or less means rows from any user.
            if( userId > 0 )
            {
                filterString.append( " AND uid=" );
                filterString.append( userId );
            }

            if( Utils.notEmptyString(contractIds) )
            {
                filterString.append( " AND cid IN ( " );
				// Contract ids are split on commas and trimmed, and each is bound as its own
				// parameter. For example, "5, 7" yields "?, ?" with "5" and "7".
				filterString.append( placeholders( contractIds.split( "," ), filterParams, true ) );
				filterString.append( " ) " );
            }

			if( Utils.notEmptyString(actionList) )
			{
				filterString.append( " AND mid_aid IN ( " );
				// Action keys are not trimmed, so each must match the stored mid_aid text exactly,
				// such as "0_15".
				filterString.append( placeholders( actionList.split( "," ), filterParams, false ) );
				filterString.append( " ) " );
			}

            if( Utils.notEmptyString( parameter ) )
            {
            	if( !isRegexp )
            	{
            		// In non-regexp mode, LIKE-style wildcards become regex. % becomes a run of
            		// non-newline characters and _ becomes any one character, so "acc%" turns into
            		// "acc[^\n]*".
            		parameter = parameter.replaceAll( "%", "[^\n]*" ).replace( "_", "." );
            		parameterValue = parameterValue.replaceAll( "%", "[^\n]*" ).replace( "_", "." );
            	}

                // Four ORed patterns match the parameter in different query-string layouts. They
                // are a "name => value" line, the value anywhere after "name => ", an element
                // <name ...>value</name>, and an attribute name="value".
                filterString.append( " AND (" );

                filterString.append( "query REGEXP ?" );
                filterParams.add( parameter + " => " + parameterValue + "\n" );

                filterString.append( " OR query REGEXP ?" );
                filterParams.add( parameter + " => " + ".*" + parameterValue + ".*\n" );

    			filterString.append( " OR query REGEXP ?" );
    			filterParams.add( "<" + parameter + ".*>" + parameterValue + "</" + parameter + ">" );

    			filterString.append( " OR query REGEXP ?" );
    			filterParams.add( parameter + "=\"" + parameterValue + "\"" );

    			filterString.append( ")" );
            }

            // SQL_CALC_FOUND_ROWS keeps the row count from before LIMIT, so foundRows can report
            // the total for paging.
            String query = "SELECT SQL_CALC_FOUND_ROWS * FROM " +tableName+filterString+" ORDER BY dtime LIMIT ?, ?";

            ps = trashCon.prepareStatement(query.toString(), Statement.RETURN_GENERATED_KEYS);

            int index = 1;
            for( String value : filterParams )
            {
                // Values are bound in the same order their "?" marks were appended to
                // filterString, followed by the LIMIT offset and the page size.
                ps.setString( index++, value );
            }

            ps.setInt( index++, page.getPageFirstRecordNumber() );
            ps.setInt( index, page.getPageSize() );

            ResultSet rs = ps.executeQuery();

            // The total is read on trashCon straight after the SELECT, before any other statement
            // runs on that connection.
            page.setRecordCount( ServerUtils.foundRows( trashCon ) );

            Map<Integer, User> userMap = UserMap.getMap();

            // A one-element array passed to getModuleAction and then used as the module name. It
            // is reset to "???" for every row, so a row without a match never keeps the previous
            // row's title.
            String[] moduleTitle = new String[1];

            ModuleActionMap actionMap = ModuleActionMap.getInstance();

    		// Prepared once and reused for every row that has a positive contract id.
    		PreparedStatement selectContractTitlePS = slaveCon.prepareStatement("SELECT title FROM contract WHERE id=?");

            while( rs.next() )
            {
                BGSQueryLogEntry log = BGSQueryLogDao.getFromRs( rs );

                User user = userMap.get(log.getUserId());

                moduleTitle[0] = "???";

                ModuleAction action = actionMap.getModuleAction( log.getModuleId(), log.getActionId(), moduleTitle );

				String contractTitle;

				// A contract id of zero or less means no contract and gives an empty title. A
				// contract id with no row in contract gives "???".
				if( log.getContractId() > 0 )
				{
					selectContractTitlePS.setInt( 1, log.getContractId() );
					ResultSet contractRS = selectContractTitlePS.executeQuery();
					if( contractRS.next() )
					{
						contractTitle = contractRS.getString( 1 );
					}
					else
					{
						contractTitle = "???";
					}

					contractRS.close();
				}
				else
				{
					contractTitle = "";
				}

				// The names getFromRs took from the stored row are replaced by current ones. An
				// unknown user or action shows as "???".
				log.setUserName( user != null ? user.getName() : "???" );
                log.setModuleName( moduleTitle[0] );
				log.setActionTitle( action != null ? action.getTitle() : "???" );
				log.setContractTitle( contractTitle );

                result.add( log );
            }

            selectContractTitlePS.close();
            ps.close();
        }
        catch( SQLException ex )
        {
            throw new BGException( ex );
        }

        return result;
    }

    /**
     * Формирует список "?, ?, ..." для значений и добавляет значения в параметры запроса
     */
    private static String placeholders( String[] values, List<String> params, boolean trim )
    {
        StringBuilder sb = new StringBuilder();

        // Each value adds exactly one "?" and one parameter, so placeholders and bound values
        // always stay in step. An empty piece between two commas still adds a parameter.
        for( String value : values )
        {
            if( sb.length() > 0 )
            {
                sb.append( ", " );
            }

            sb.append( "?" );
            params.add( trim ? value.trim() : value );
        }

        return sb.toString();
    }

    /**
     * Создает запись лога по текущей строке <i>rs</i>
     *
     * @param rs результат запроса
     * @return запись лога
     * @throws SQLException
     */
    private static BGSQueryLogEntry getFromRs( ResultSet rs )
        throws SQLException
    {
        BGSQueryLogEntry entry = new BGSQueryLogEntry();

        entry.setDate( rs.getTimestamp( "dtime" ) );
        // Blank stored names become "???" and blank contract titles become "". getLogTable
        // overwrites both afterwards.
        entry.setUserName( Utils.maskBlank( rs.getString( "u_name" ), "???" ) );
        entry.setRemoteAddr( rs.getString( "ip" ) );
        entry.setContractTitle( Utils.maskBlank( rs.getString( "c_title" ), "" ) );

        // Sets the module id, action id and module name from the combined mid_aid column before
        // the remaining fields are read.
        setModuleAndAction( entry, rs );

        entry.setActionTitle( rs.getString("action") );
        entry.setQueryString( rs.getString( "query" ) );

        entry.setUserId( rs.getInt( "uid" ) );
        entry.setContractId( rs.getInt( "cid" ) );

        return entry;
    }

    /**
     * Задает поля <i>moduleId</i>, <i>actionId</i> и <i>moduleName</i>
     *
     * @param entry запись лога
     * @param rs результат запроса
     * @throws SQLException
     */
    private static void setModuleAndAction( BGSQueryLogEntry entry, ResultSet rs )
        throws SQLException
    {
        String moduleName = "";

        String mid_aid = rs.getString( "mid_aid" );
        // mid_aid must contain an underscore, or ids[1] will not exist. For example, "p7_4" gives
        // mid "p7" and aid "4".
        String[] ids = mid_aid.split( "_" );

        String mid = ids[0];
        String aid = ids[1];

        // Module "0" is the kernel. A "p" prefix marks a plugin whose UID follows, and a positive
        // number takes its title from m_title. Any other value leaves the name empty.
        if( mid.equals( "0" ) )
        {
            moduleName = "Ядро";
        }
        else if( mid.startsWith( "p" ) )
        {
        	int pluginUID = Utils.parseInt( mid.substring( 1 ) );

        	String pluginName = "(" + pluginUID + ")";

        	// If the plugin manager has no plugin with this UID, the name falls back to the UID in
        	// parentheses, such as "(7)".
        	BGPluginServer plugin = BGPluginManagerServer.getManager_2().getPluginByUID( pluginUID );
        	if( plugin != null )
        	{
        		pluginName = plugin.getName();
        	}

            moduleName = "Плагин " + pluginName;
        }
        else if( Utils.parseInt( mid ) > 0 )
        {
            moduleName = Utils.maskBlank( rs.getString( "m_title" ), "???" );
        }

        // The module id stays a string, so plugin ids such as "p7" keep their prefix. The action
        // id is parsed to an int.
        entry.setModuleId(mid);
        entry.setActionId( Utils.parseInt( aid ) );

        entry.setModuleName( moduleName );
    }
}
