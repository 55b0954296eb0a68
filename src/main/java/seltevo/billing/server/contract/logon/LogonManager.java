/*
 * Records and queries contract login attempts over a JDBC connection supplied by the caller:
 * successful logins go to contract_logon_ok, failures go to contract_logon_error, and
 * contract_logon_last holds one row per contract with the last attempt time, address and failure
 * counter. The public search and clear methods only pick a table by a boolean and delegate to the
 * protected versions. Searches append rows to the caller's SearchResult list and then run a second
 * COUNT query with the same filter to set the page's record count. Every method catches its
 * exceptions and prints the stack trace, so on failure the caller gets null or unchanged data
 * rather than an error.
 */
package seltevo.billing.server.contract.logon;

import seltevo.billing.common.TimeUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.Period;
import ru.seltevo.common.model.SearchResult;

/**
 * Класс управления логированием попыток входа в ЛК
 */
public class LogonManager
{
    /** Соединение */
    protected Connection con;

    /**
     * Конструктор
     * @param con соединение
     */
    public LogonManager(Connection con)
    {
        // The connection belongs to the caller; no method here closes it.
        this.con = con;
    }

    /**
     * Получение
     * @param contractId cid
     * @return bean
     */
    public ContractLogonLast getContractLogonLast(int contractId)
    {
    	// Null when there is no row or when the query fails; if several rows match, the last one
    	// read wins.
    	ContractLogonLast contractLogonLast = null;
        try{
            int index = 1;
            String query = null;
            ResultSet resultSet = null;
            PreparedStatement ps = null;
            query = "SELECT * FROM contract_logon_last WHERE cid=?";

            ps = con.prepareStatement(query.toString());
            ps.setInt(index++, contractId);

            resultSet = ps.executeQuery();
            while( resultSet.next() ){
            	contractLogonLast = new ContractLogonLast();
            	contractLogonLast.setContractId(resultSet.getInt("cid"));
            	contractLogonLast.setRemoteIP(resultSet.getString("ip"));
            	contractLogonLast.setCounter(resultSet.getInt("n"));
            	contractLogonLast.setDateTime(resultSet.getTimestamp("dt"));
            }
            resultSet.close();
            ps.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return contractLogonLast;
    }

    /**
     * Поиск по периоду и кодам абонентов
     * @param contractIds коды через запятую
     * @param searchResult SearchResult<ContractLogonBase>
     */
    public void searchLogonOk(String contractIds, SearchResult<ContractLogonBase> searchResult)
    {
    	// contractIds is a comma-separated list; the result rows also carry the contract title
    	// from the contract table.
    	searchLogon(true, contractIds, searchResult);
    }

    /**
     * Поиск по периоду и коду абонента
     * @param contractId code
     * @param searchResult SearchResult<ContractLogonBase>
     */
    public void searchLogonOk(int contractId, SearchResult<ContractLogonBase> searchResult)
    {
    	searchLogon(true, contractId, searchResult);
    }

    /**
     * Поиск по периоду и кодам абонентов
     * @param contractIds коды через запятую
     * @param searchResult SearchResult<ContractLogonBase>
     */
    public void searchLogonError(String contractIds, SearchResult<ContractLogonBase> searchResult)
    {
    	searchLogon(false, contractIds, searchResult);
    }

    /**
     * Поиск по периоду и коду абонента
     * @param contractId code
     * @param searchResult SearchResult<ContractLogonBase>
     */
    public void searchLogonError(int contractId, SearchResult<ContractLogonBase> searchResult)
    {
    	searchLogon(false, contractId, searchResult);
    }

	/**
	 * Очистка журнала успешных входов
	 * @param contractId
	 * @param logonLogRecord - максимальное количество записей для хранения в логе
	 * @param logonLogPeriod - количество дней для хранения в логе
	 */
    public void clearLogonOkLog(int contractId, int logonLogRecord, int logonLogPeriod)
    {
		// Passing true selects contract_logon_ok; the error-log variant below passes false.
		clearLogonLog(true, contractId, logonLogRecord, logonLogPeriod);
    }

	/**
	 * Очистка журнала ошибок логирования входа
	 * @param contractId
	 * @param logonLogRecord - максимальное количество записей для хранения в логе
	 * @param logonLogPeriod - количество дней для хранения в логе
	 */
    public void clearLogonErrorLog(int contractId, int logonLogRecord, int logonLogPeriod)
    {
		clearLogonLog(false, contractId, logonLogRecord, logonLogPeriod);
    }

	/**
	 * Сохранение данных об успешном входе
	 * @param contractId
	 * @param remoteAddr
	 * @param sessionId
	 * @param user - метод обнаружения пользователя при помощи Servlet.getRemoteUser()
	 */
    public void saveLogonOk(int contractId, String remoteAddr, String sessionId, String user)
    {
        // dt is set by the database's now(), not by this JVM's clock; the user value comes back
        // from searchLogon as passwordType.
        String query = null;
		PreparedStatement ps = null;
		try{
    		int index = 1;
			query =
				"INSERT contract_logon_ok"
				+" SET cid=?, dt=now(), ip=?, session_id=?, user=?";
			ps = con.prepareStatement(query);
			ps.setInt(index++, contractId);
			ps.setString(index++, remoteAddr);
			ps.setString(index++, sessionId);
			ps.setString(index++, user);
			ps.executeUpdate();
			ps.close();
    	} catch(Exception ex) {
    		ex.printStackTrace();
		}
    }

	/**
	 * Сохранение данных о попытке неудачного входа
	 * @param contractId
	 * @param remoteAddr
	 * @param request
	 */
    public void saveLogonError(int contractId, String remoteAddr, HttpServletRequest request)
    {
        String query = null;
		PreparedStatement ps = null;
		try{
    		int index = 1;
    		// Only whether pswd was present is logged: "pswd = ***" when it was, "pswd = null"
    		// when it was absent, because appending a null String writes "null".
    		String pswd = request.getParameter("pswd");
    	    StringBuilder builder = new StringBuilder();
    	    builder.append("pswd = ");
    	    // введённый пароль в журнал не пишется
    	    builder.append(pswd != null ? "***" : null);
			query =
				"INSERT contract_logon_error"
				+" SET cid=?, login=?, dt=now(), ip=?, error_code=?, request_data=?";
			ps = con.prepareStatement(query);
			ps.setInt(index++, contractId);
			// The login is taken from the request parameter user and may be null.
			ps.setString(index++, request.getParameter("user"));
			ps.setString(index++, remoteAddr);
			// This method always stores error code 1.
			ps.setInt(index++, 1);
			ps.setString(index++, builder.toString());
			ps.executeUpdate();
			ps.close();
    	} catch(Exception ex) {
    		ex.printStackTrace();
		}
    }

	/**
	 * Очистка журнала логирования
	 * @param okTable
	 * @param contractId
	 * @param logonLogRecord - максимальное количество записей для хранения в логе
	 * @param logonLogPeriod - количество дней для хранения в логе
	 */
    protected void clearLogonLog(boolean okTable, int contractId, int logonLogRecord, int logonLogPeriod)
    {
    	// Only these two literal table names can reach the SQL text.
    	String tableName = "contract_logon_error";
    	if( okTable ){
    		tableName = "contract_logon_ok";
    	}

    	try{
            int index = 1;
            int count = 0;
            ResultSet rs = null;
            PreparedStatement ps = null;

    		StringBuilder query = new StringBuilder();
    		query.append("SELECT COUNT(*) FROM ");
    		query.append(tableName);
    		query.append(" WHERE cid=?");

    		ps = con.prepareStatement(query.toString());
    		ps.setInt(index++, contractId);

            rs = ps.executeQuery();
            while( rs.next() ){
            	count = rs.getInt(1);
            }
            rs.close();
            ps.close();

            // Deletion happens only when the contract has more than logonLogRecord rows, and then
            // only rows older than logonLogPeriod days go, so the count can stay above the limit.
            // With 150 rows, a limit of 100 and 30 days, rows before now minus 2592000000 ms are
            // deleted.
            if( count > logonLogRecord ){
                index = 1;
        		query = new StringBuilder();
        		query.append("DELETE FROM ");
        		query.append(tableName);
        		query.append(" WHERE cid=? AND dt<?");

        		ps = con.prepareStatement(query.toString());
        		ps.setInt(index++, contractId);
        		// The L suffix keeps the days-to-milliseconds product in long arithmetic.
        		ps.setTimestamp(index++, new Timestamp(System.currentTimeMillis() - logonLogPeriod * 86400000L));
        		ps.executeUpdate();

                ps.close();
            }
    	} catch(Exception ex) {
    		ex.printStackTrace();
		}
    }

    /**
     * Поиск по периоду
     * @param okTable таблица логирования
     * @param contractId code
     * @param searchResult SearchResult<ContractLogonBase>
     */
    protected void searchLogon(boolean okTable, int contractId, SearchResult<ContractLogonBase> searchResult)
    {
    	String tableName = "contract_logon_error";
    	if( okTable ){
    		tableName = "contract_logon_ok";
    	}

    	// A null searchResult makes the method do nothing.
    	if( searchResult != null )
    	{
    		Page page = searchResult.getPage();
    		Period period = searchResult.getPeriod();
    		List<ContractLogonBase> list = searchResult.getList();

    		try{
    			int index = 1;
    			ResultSet resultSet = null;
    			PreparedStatement ps = null;

        		StringBuilder query = new StringBuilder();
        		// The date conditions are kept apart in queryWhere so the COUNT query below reuses
        		// the same filter.
        		StringBuilder queryWhere = new StringBuilder();

        		query.append("SELECT * FROM ");
        		query.append(tableName);
        		query.append(" WHERE cid=?");

        		if( period != null )
        		{
        			if( period.getDateFrom() != null ){
            			// Both bounds are exclusive: dt must be strictly after dateFrom and
            			// strictly before the upper bound.
            			queryWhere.append(" AND dt>?");
            		}
        			if( period.getDateTo() != null ){
            			queryWhere.append(" AND dt<?");
            		}
        		}

    			query.append(queryWhere);

    			// A page size of zero or less means no LIMIT, so all matching rows are returned.
    			if( page.getPageSize() > 0 ){
    				query.append(" LIMIT ?, ?");
    			}

    			ps = con.prepareStatement(query.toString());
    			// Placeholders are bound in the order they were appended: cid, then dateFrom, then
    			// the upper bound, then offset and size.
    			ps.setInt(index++, contractId);

    			if( period != null ){
        			if( period.getDateFrom() != null ){
        				ps.setTimestamp(index++, TimeUtils.convertDateToTimestamp(period.getDateFrom()));
        			}
        			if( period.getDateTo() != null ){
        				// The upper bound is TimeUtils.getNextDay applied to dateTo, not dateTo
        				// itself.
        				ps.setTimestamp(index++, TimeUtils.convertDateToTimestamp(TimeUtils.getNextDay(period.getDateTo())));
        			}
    			}

        		if( page.getPageSize() > 0 ){
        			// pageIndex is 1-based: page 3 of size 20 gives offset 40, which returns rows
        			// 41 to 60.
        			ps.setInt(index++, (page.getPageIndex() - 1) * page.getPageSize());
        			ps.setInt(index++, page.getPageSize());
        		}

    			resultSet = ps.executeQuery();
    			while( resultSet.next() ){
    				// The flag fixes both the table and the bean type; ok rows store the user
    				// column as passwordType.
    				if( okTable ){
    					ContractLogonOk contractLogonOk = new ContractLogonOk();
    					contractLogonOk.setContractId(resultSet.getInt("cid"));
    					contractLogonOk.setRemoteIP(resultSet.getString("ip"));
    					contractLogonOk.setSessionId(resultSet.getString("session_id"));
    					contractLogonOk.setDateTime(resultSet.getTimestamp("dt"));
    					contractLogonOk.setPasswordType(resultSet.getString("user"));
    					// добавляем в список
    					list.add(contractLogonOk);
    				} else {
    					ContractLogonError contractLogonError = new ContractLogonError();
    					contractLogonError.setContractId(resultSet.getInt("cid"));
    					contractLogonError.setRemoteIP(resultSet.getString("ip"));
    					contractLogonError.setLogin(resultSet.getString("login"));
    					contractLogonError.setDateTime(resultSet.getTimestamp("dt"));
    					contractLogonError.setErrorCode(resultSet.getInt("error_code"));
    					contractLogonError.setRequestData(resultSet.getString("request_data"));
    					// добавляем в список
    					list.add(contractLogonError);
    				}
    			}
    			resultSet.close();
    			ps.close();

    			// поиск количества записей
                index = 1;
        		query = new StringBuilder();
        		query.append("SELECT COUNT(*) FROM ");
        		query.append(tableName);
        		query.append(" WHERE cid=?");
        		query.append(queryWhere);

        		ps = con.prepareStatement(query.toString());
        		ps.setInt(index++, contractId);
        		if( period != null ){
        			if( period.getDateFrom() != null ){
        				ps.setTimestamp(index++, TimeUtils.convertDateToTimestamp(period.getDateFrom()));
        			}
        			if( period.getDateTo() != null ){
        				ps.setTimestamp(index++, TimeUtils.convertDateToTimestamp(TimeUtils.getNextDay(period.getDateTo())));
        			}
        		}

                resultSet = ps.executeQuery();
        		while( resultSet.next() ){
                	// COUNT returns one row, so this sets the total once.
                	page.setRecordCount(resultSet.getInt(1));
        		}
        		resultSet.close();
        		ps.close();
			}catch(Exception ex){
				ex.printStackTrace();
			}
    	}
    }

    /**
     * Поиск по периоду и кодам абонентов
     * @param okTable таблица логирования
     * @param contractIds коды через запятую
     * @param searchResult SearchResult<ContractLogonBase>
     */
    protected void searchLogon(boolean okTable, String contractIds, SearchResult<ContractLogonBase> searchResult)
    {
    	String tableName = "contract_logon_error";
    	if( okTable ){
    		tableName = "contract_logon_ok";
    	}

    	if( searchResult != null )
    	{
    		Page page = searchResult.getPage();
    		Period period = searchResult.getPeriod();
    		List<ContractLogonBase> list = searchResult.getList();

    		try{
    			int index = 1;
    			ResultSet resultSet = null;
    			PreparedStatement ps = null;

        		StringBuilder query = new StringBuilder();
        		StringBuilder queryWhere = new StringBuilder();

        		query.append("SELECT t1.*, t2.title FROM ");
        		query.append(tableName);
        		query.append(" AS t1 LEFT JOIN contract AS t2 ON t1.cid=t2.id WHERE 1=1");

        		// contractIds goes into the SQL text only when it is digits separated by commas
        		// with optional spaces, such as "12, 34,5"; null or any other string drops the
        		// contract filter, so rows of all contracts are searched. WHERE 1=1 lets every
        		// condition start with AND.
        		if( contractIds != null && contractIds.matches("^\\d+(,\\s*\\d+)*$") )
        		{
           			queryWhere.append(" AND t1.cid IN ( ");
        			queryWhere.append(contractIds);
           			queryWhere.append(" )");
        		}

        		// Unlike the single-contract variant, period is used without a null check, so the
        		// caller must supply one.
        		if( period.getDateFrom() != null ){
        			queryWhere.append(" AND t1.dt>?");
        		}
    			if( period.getDateTo() != null ){
    				queryWhere.append(" AND t1.dt<?");
        		}
    			query.append(queryWhere);

    			if( page.getPageSize() > 0 ){
    				query.append(" LIMIT ?, ?");
    			}

    			// This query has no cid placeholder, so the first parameter is dateFrom when it is
    			// set.
    			ps = con.prepareStatement(query.toString());
        		if( period.getDateFrom() != null ){
        			ps.setTimestamp(index++, TimeUtils.convertDateToTimestamp(period.getDateFrom()));
        		}
    			if( period.getDateTo() != null ){
    				ps.setTimestamp(index++, TimeUtils.convertDateToTimestamp(TimeUtils.getNextDay(period.getDateTo())));
    			}

        		if( page.getPageSize() > 0 ){
        			ps.setInt(index++, (page.getPageIndex() - 1) * page.getPageSize());
        			ps.setInt(index++, page.getPageSize());
        		}

    			resultSet = ps.executeQuery();
    			while( resultSet.next() ){
    				if( okTable ){
    					ContractLogonOk contractLogonOk = new ContractLogonOk();
    					contractLogonOk.setContractId(resultSet.getInt("t1.cid"));
    					// A row with no matching contract leaves the title null.
    					contractLogonOk.setContractTitle(resultSet.getString("t2.title"));
    					contractLogonOk.setRemoteIP(resultSet.getString("t1.ip"));
    					contractLogonOk.setSessionId(resultSet.getString("t1.session_id"));
    					contractLogonOk.setDateTime(resultSet.getTimestamp("t1.dt"));
    					contractLogonOk.setPasswordType(resultSet.getString("t1.user"));
    					// добавляем в список
    					list.add(contractLogonOk);
    				} else {
    					ContractLogonError contractLogonError = new ContractLogonError();
    					contractLogonError.setContractId(resultSet.getInt("t1.cid"));
    					contractLogonError.setContractTitle(resultSet.getString("t2.title"));
    					contractLogonError.setRemoteIP(resultSet.getString("t1.ip"));
    					contractLogonError.setLogin(resultSet.getString("t1.login"));
    					contractLogonError.setDateTime(resultSet.getTimestamp("t1.dt"));
    					contractLogonError.setErrorCode(resultSet.getInt("t1.error_code"));
    					contractLogonError.setRequestData(resultSet.getString("t1.request_data"));
    					// добавляем в список
    					list.add(contractLogonError);
    				}
    			}
    			resultSet.close();
    			ps.close();

    			// поиск количества записей
                index = 1;
        		query = new StringBuilder();
        		query.append("SELECT COUNT(*) FROM ");
        		query.append(tableName);
        		// The join is left out here; the count still matches because queryWhere refers
        		// only to t1 columns.
        		query.append(" AS t1 WHERE 1=1");
        		query.append(queryWhere);

        		ps = con.prepareStatement(query.toString());
        		if( period.getDateFrom() != null ){
        			ps.setTimestamp(index++, TimeUtils.convertDateToTimestamp(period.getDateFrom()));
        		}
    			if( period.getDateTo() != null ){
    				ps.setTimestamp(index++, TimeUtils.convertDateToTimestamp(TimeUtils.getNextDay(period.getDateTo())));
    			}

                resultSet = ps.executeQuery();
        		while( resultSet.next() ){
                	page.setRecordCount(resultSet.getInt(1));
        		}
        		resultSet.close();
        		ps.close();
			}catch(Exception ex){
				ex.printStackTrace();
			}
    	}
    }

	/**
	 * Обновление записи о последней попытки входа
	 * @param contractId код абонента
	 * @param n - отрицательное значение сбрасывает счетчик в 0, иначе - значение инкремента
	 * @param remoteAddr IP адрес поключения
	 */
    public void updateContractLogonLast(int contractId, int n, String remoteAddr)
    {
        try{
    		int index = 1;
			String query = null;
			PreparedStatement ps = null;

    		// A zero or positive n is added to the stored counter: a stored 2 with n = 1 becomes
    		// 3, and n = 0 only refreshes dt and ip. A negative n resets the counter to 0.
    		if( n > -1 ){
    			query = "UPDATE contract_logon_last SET dt=now(), n=n+?, ip=? WHERE cid=?";
    			ps = con.prepareStatement(query);
    			ps.setInt(index++, n);
    			ps.setString(index++, remoteAddr);
    			ps.setInt(index++, contractId);

    			// No updated rows means the contract has no row yet, so one is inserted with the
    			// counter set to n; this uses the MySQL INSERT ... SET form.
    			if( ps.executeUpdate() == 0 ){
    				index = 1;
        			query = "INSERT INTO contract_logon_last SET cid=?, dt=now(), n=?, ip=?";
        			ps = con.prepareStatement(query);
        			ps.setInt(index++, contractId);
        			ps.setInt(index++, n);
        			ps.setString(index++, remoteAddr);
        			ps.executeUpdate();
    			}
    			ps.close();
    		} else {
    			index = 1;
    			query = "UPDATE contract_logon_last SET dt=now(), n=0, ip=? WHERE cid=?";
    			ps = con.prepareStatement(query);
    			ps.setString(index++, remoteAddr);
    			ps.setInt(index++, contractId);
    			// The reset path likewise inserts a row with counter 0 when none was updated.
    			if( ps.executeUpdate() == 0 ){
    				index = 1;
        			query = "INSERT INTO contract_logon_last SET cid=?, dt=now(), n=0, ip=?";
        			ps = con.prepareStatement(query);
        			ps.setInt(index++, contractId);
        			ps.setString(index++, remoteAddr);
        			ps.executeUpdate();
    			}
    			ps.close();
    		}

    	} catch(Exception ex) {
    		ex.printStackTrace();
		}
    }

	/**
	 * Удаление информации о последней попытки входа
	 * @param contractId код абонента
	 */
    public void deleteContractLogonLast(int contractId)
    {
    	 try{
   			PreparedStatement ps = null;
			// Removes the contract's row entirely; the next updateContractLogonLast inserts a
			// fresh one.
			ps = con.prepareStatement("DELETE FROM contract_logon_last WHERE cid=?");
			ps.setInt(1, contractId);
			ps.executeUpdate();
 			ps.close();
    	} catch(Exception ex) {
    		ex.printStackTrace();
		}
    }

}
