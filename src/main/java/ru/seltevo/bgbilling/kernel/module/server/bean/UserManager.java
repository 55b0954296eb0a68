/*
 * Stores billing users in the user table through AbstractIdDao. It writes them with one shared SET
 * clause for both insert and update, and reads them back with the pids entries normalised. It also
 * builds an id-to-user map that includes two built-in entries, runs paged name and status searches
 * that report a total row count, and checks whether a login is free. Most query methods print
 * errors and return partial or default results instead of throwing.
 */
package ru.seltevo.bgbilling.kernel.module.server.bean;

import seltevo.billing.common.TimeUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.module.common.bean.User;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.AbstractIdDao;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;

public class UserManager
    extends AbstractIdDao<User>
{
	
    public UserManager(Connection con)
    {
        super(con, 0, "user");
    }
    
    @Override
    protected void updateImpl(User user) throws BGException, SQLException
    {
    	try
    	{
			String query = null;
			
			PreparedStatement ps = null;
			
			// Thirteen placeholders shared by the INSERT and UPDATE. The UPDATE appends WHERE id
			// as the fourteenth, and the binding order below must follow this column order
			// exactly.
			String querySet = " SET login=?, name=?, email=?, descr=?, pswd=?, status=?, cgr=?, cgr_mode=?, pids=?, opids"
					+ "=?, contract_pid=?, contract_cid=?, config=?";
			
			if(user.getId() > 0)
			{
				query = new StringBuilder("UPDATE ").append(this.tableName).append(querySet).append(
						" WHERE id=?").toString();
				
				ps = con.prepareStatement(query);
			}
			else
			{
				// Only a new row gets dt set, to the database's current time; updates keep the
				// original date.
				query = new StringBuilder("INSERT INTO ").append(this.tableName).append(querySet).append(
						", dt=now()").toString();
				
				ps = con.prepareStatement(query, Statement.RETURN_GENERATED_KEYS);
			}
			
			int index = 1;
			
			ps.setString(index++, user.getLogin());
			ps.setString(index++, user.getName());
			ps.setString(index++, user.getEmail());
			ps.setString(index++, user.getDescription());
			ps.setString(index++, user.getPassword());
			ps.setInt(index++, user.getStatus());
			ps.setLong(index++, user.getContractGroups());
			ps.setInt(index++, user.getContractGroupsMode());
			// pids and opids are stored as strings built by Utils.toString and are split back into
			// lists by Utils.toList in getFromRS.
			ps.setString(index++, Utils.toString(user.getRuleAccessContractParameter()));
			ps.setString(index++, Utils.toString(user.getRuleAccessObjectParameter()));
			ps.setInt(index++, user.getContractPid());
			ps.setInt(index++, user.getContractCid());
			ps.setString(index++, user.getConfig());
			
			if(user.getId() > 0)
				ps.setInt(index++, user.getId());
			
			ps.executeUpdate();
			
			if(user.getId() <= 0)
				user.setId(ServerUtils.lastInsertId(ps));
			
			ps.close();
    	}
    	catch(Exception e)
    	{
    		// The stack trace is printed and the same exception is rethrown unchanged, so callers
    		// still receive it.
    		e.printStackTrace();
    		throw e;
    	}
    }
    
    @Override
    protected User getFromRS(ResultSet rs) throws SQLException, BGException
    {
    	// Each pids entry made only of digits gets a C suffix, so "12" becomes "12C", while "12C"
    	// or any entry with other characters stays as it is.
    	Pattern pattern = Pattern.compile("^\\d+$");
		
		List<String> pids = Utils.toList(rs.getString("pids"));
		
		for(int index = 0; index < pids.size(); index++)
		{
			if(pattern.matcher(pids.get(index)).matches())
			{
				pids.set(index, pids.get(index).concat("C"));
			}
		}
    	User user = new User();
		
		user.setId(rs.getInt("id"));
		user.setLogin(rs.getString("login"));
		user.setName(rs.getString("name"));
		user.setEmail(rs.getString("email"));
		user.setDescription(rs.getString("descr"));
		user.setPassword(rs.getString("pswd"));
		user.setStatus(rs.getInt("status"));
		user.setContractGroups(rs.getLong("cgr"));
		user.setContractGroupsMode(rs.getInt("cgr_mode"));
		user.setRuleAccessObjectParameter(Utils.toList(rs.getString("opids")));
		user.setRuleAccessContractParameter(pids);
		user.setDate(TimeUtils.convertTimestampToCalendar(rs.getTimestamp("dt")));
		user.setContractPid(rs.getInt("contract_pid"));
		user.setContractCid(rs.getInt("contract_cid"));
		// The title is derived as login, then name in brackets; login admin with name Admin gives
		// "admin [ Admin ]".
		user.setTitle(new StringBuilder().append(user.getLogin()).append(" [ ").append(user.getName()).append(" ]").toString());
		user.setConfig(rs.getString("config"));
		
		return user;
    }
    
    /**
     * After the table rows are read, two built-in entries are added, id 0 and id -1, replacing any
     * table rows with those ids. If the query fails, the error is printed and neither built-in
     * entry is added.
     */
    public Map<Integer, User> getUsersMap()
	{
		Map<Integer, User> result = new HashMap<Integer, User>();
		
		try
		{
			String query = new StringBuilder("SELECT * FROM ").append(this.tableName).toString();
			
			PreparedStatement ps = con.prepareStatement(query);
			
			User user = null;
			
			ResultSet rs = ps.executeQuery();
					
			while(rs.next())
			{
				user = new User();
				
				user = getFromRS(rs);
				
				result.put(new Integer(user.getId()), user);
			}
			
			rs.close();
			ps.close();
			
			user = new User();
			user.setName("Сервер");
			user.setTitle("Сервер");
			user.setId(0);
			result.put(new Integer(user.getId()), user);
			
			user = new User();
			user.setName("Пользователь");
			user.setTitle("Пользователь");
			user.setId(-1);
			result.put(new Integer(user.getId()), user);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		return result;
	}
    
    /**
     * Fills the caller's list in place and sets the page record count. A null name attribute
     * becomes an empty filter, and LIKE %% then matches every non-null name. A null status or "-1"
     * skips the status filter. Errors are printed and not thrown.
     */
    public void findSearchResult(SearchResult<User> searchResult)
	{
    	if (searchResult == null)
			return;
		
		Page page = searchResult.getPage();
		List<User> list = searchResult.getList();
		
		Object nameAttribute = searchResult.getAttribute("name");
		String filterName = nameAttribute != null ? nameAttribute.toString() : null;
		String filterStatus = searchResult.getAttribute("status");
		
		if(filterName == null)
			filterName = "";
		
		try
		{
			int index = 1;
			
			ResultSet resultSet = null;
			PreparedStatement ps = null;
			
			StringBuilder query = new StringBuilder();
			query.append(new StringBuilder("SELECT SQL_CALC_FOUND_ROWS * FROM ").append(
					this.tableName).append(" WHERE name LIKE ?").toString());
			
			if(filterStatus != null && !filterStatus.equals("-1"))
				query.append(" AND status=?");
			
			query.append(" ORDER BY name");
			// LIMIT is added only for a positive page size; with no page, or a size of zero, every
			// match is returned.
			if (page != null && page.getPageSize() > 0)
				query.append(" LIMIT ?, ?");
			
			ps = con.prepareStatement(query.toString());
			ps.setString(index++, new StringBuilder("%").append(filterName).append("%").toString());
			
			if(filterStatus != null && !filterStatus.equals("-1"))
				ps.setInt(index++, Integer.valueOf(filterStatus));
			
			if (page != null && page.getPageSize() > 0)
			{
				ps.setInt(index++, page.getPageFirstRecordNumber());
				ps.setInt(index++, page.getPageSize());
			}
			
			resultSet = ps.executeQuery();
			// FOUND_ROWS refers to the last SELECT on this connection, so it must be read right
			// after the SQL_CALC_FOUND_ROWS query, before any other query runs on con.
			if (page != null)
				page.setRecordCount(ServerUtils.foundRows(con));
			while (resultSet.next())
			{
				User user = getFromRS(resultSet);
				list.add(user);
			}
			
			resultSet.close();
			ps.close();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
    
    /**
     * Returns true only when no user has this login. Any error returns false, so on failure the
     * login is treated as taken.
     */
    public boolean checkLogin(String login)
	{
		boolean result = true;
		
		try
		{
			String query = new StringBuilder("SELECT COUNT(*) FROM ").append(
					this.tableName).append(" WHERE login=?").toString();
			
			PreparedStatement ps = con.prepareStatement(query);
			ps.setString(1, login);
			
			ResultSet rs = ps.executeQuery();
		
			if(rs.next())
				result = rs.getInt(1) > 0 ? false : true;
			
			rs.close();
			ps.close();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			result = false;
		}
		
		return result;
	}
    
    public List<User> list() throws BGException
    {
        // An empty condition selects all users, ordered by name.
        return list("", "name");
    }
    
    public User getUserByLogin(String login) throws BGException
    {
    	// Binds login to the placeholder and returns what the inherited get finds for that
    	// condition.
    	return get("login=?", login);
    }
    
}
