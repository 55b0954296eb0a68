/*
 * Runs a fixed series of consistency checks over contract data in the billing database and mails
 * one combined text report. The constructor reads settings, builds a pooled DataSource through
 * getDataSource, then calls the checks in a set order. Each check borrows its own connection and
 * lists offending contract titles numbered from 1. It ends with "OK" when nothing was found, or
 * with an error line through error when its query fails. The sections are joined in call order
 * into a single message sent by MailMsg, and main only constructs the object and prints any
 * exception.
 */
package ru.seltevo.bgbilling.server.util;

import seltevo.billing.server.contract.bean.ContractModuleManager;
import seltevo.billing.server.util.MailMsg;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import javax.sql.DataSource;

import org.apache.commons.dbcp.ConnectionFactory;
import org.apache.commons.dbcp.DriverManagerConnectionFactory;
import org.apache.commons.dbcp.PoolableConnectionFactory;
import org.apache.commons.dbcp.PoolingDataSource;
import org.apache.commons.pool.impl.GenericObjectPool;

import ru.seltevo.bgbilling.common.BGException;

/**
 * All work happens in the constructor, so creating an instance runs every check and sends the mail
 * once.
 */
public class Checker
{
	/**
	 * Pool sizes used when the settings give no db.minIdle, db.maxIdle or db.maxActive value.
	 */
	private static final int MIN_IDLE_DEFAULT = 1;
	private static final int MAX_IDLE_DEFAULT = 20;
	private static final int MAX_ACTIVE_DEFAULT = 300;
	
	/**
	 * Property keys handed to the JDBC driver as login credentials.
	 */
	private static final String PROPERTY_USER = "user";
	private static final String PROPERTY_PASSWORD = "password";
	
	/**
	 * Assigned once in the constructor and shared by every check; each check takes a fresh
	 * connection from it and releases it in its finally block.
	 */
	private DataSource dataSource = null;
	
	/**
	 * The order of the calls below is the order of the sections in the mailed report.
	 */
	public Checker() throws BGException
	{
		DefaultServerSetup setup = new DefaultServerSetup("data.data");
		
		dataSource = getDataSource(setup);
		
		StringBuilder result = new StringBuilder();
		
		result.append(checkContractCheckFlag());
		result.append(checkContractPatternCommentId());
		// Module lists are comma-separated ids parsed inside checkContractModule. A non-numeric
		// entry throws NumberFormatException, which no check catches, so it leaves the constructor
		// and no mail is sent.
		result.append(checkContractModule("^DU", "6,10,17"));
		result.append(checkContractModule("^DF", "3,4,5,6,17"));
		result.append(checkContractModule("^HU", "6,10,17"));
		result.append(checkContractModule("^HF", "3,4,5,6,17"));
		// Masks are regular expressions matched by REGEXP against the contract title; "^DF"
		// selects titles beginning with DF.
		result.append(checkContractParamGroupIdByContractMask("^DF", 5));
		result.append(checkContractParamGroupIdByContractMask("^HF", 2));
		result.append(checkContractParamGroupIdByContractMask("^DU", 4));
		result.append(checkContractParamGroupIdByContractMask("^HU", 3));
		result.append(checkHelpdfeskModeByContractMask("^BS", "package"));
		// "^B[0-9]+" needs a digit right after B, so it does not overlap "^BS" above.
		result.append(checkHelpdfeskModeByContractMask("^B[0-9]+", "off"));
		result.append(checkHelpdfeskModeByContractMask("^[DH]", "on"));
		// With a threshold of 0 this lists open H-contracts whose latest balance is negative or
		// that have no balance row at all.
		result.append(checkBalanceByContractMask("^H[FU]", 0));
		
		MailMsg mailMsg = new MailMsg(setup);		
		// The report is sent even when every section says OK.
		mailMsg.sendMessage("checker@mail.example", "BILLING CHECKER", result.toString());
	}
	
	/**
	 * Lists contracts flagged del=1 whose end date is empty or still in the future, that is,
	 * hidden although not closed as of now.
	 */
	private String checkContractCheckFlag()
	{
		StringBuilder result = new StringBuilder("\nПроверка флага СКРЫТЫЙ для договоров закрытых на текущую дату...\t");
		int count = 0;
		
		Connection con = null;
		
		try
		{
			con = dataSource.getConnection();
			
			Statement st = con.createStatement();
			
			String query = "SELECT title, del, date1, date2 FROM contract WHERE del=1 AND ( isNull(date2) OR date2>now() )";
			
			ResultSet rs = st.executeQuery(query);
			
			while (rs.next())
			{
				result.append("\n\t");
				// Pre-increment numbers the entries 1, 2, 3 and leaves count above 0, which
				// suppresses "OK".
				result.append(++count);
				result.append(") ");
				result.append(rs.getString("title"));
			}
			
			rs.close();
			st.close();
		}
		catch (SQLException ex)
		{
			ex.printStackTrace();
			count = error(result, ex);
		}
		finally
		{
			ServerUtils.closeConnection(con);
		}
		
		// On an SQLException the error is appended and "OK" is not reported.
		if (count == 0)
			result.append("OK\n");
		
		return result.toString();
	}
	
	/**
	 * Lists contracts whose title_pattern_id is 0.
	 */
	private String checkContractPatternCommentId()
	{
		StringBuilder result = new StringBuilder("\nПроверка \"код шаблона коментария в договоре == 0\"...\t");
		int count = 0;
		
		Connection con = null;
		
		try
		{
			con = dataSource.getConnection();
			
			Statement st = con.createStatement();
			
			ResultSet rs = st.executeQuery("SELECT title FROM contract WHERE title_pattern_id=0");
			
			while (rs.next())
			{
				result.append("\n\t");
				result.append(++count);
				result.append(") ");
				result.append(rs.getString("title"));
			}
			
			rs.close();
			st.close();
		}
		catch (SQLException ex)
		{
			ex.printStackTrace();
			count = error(result, ex);
		}
		finally
		{
			ServerUtils.closeConnection(con);
		}
		
		if (count == 0)
			result.append("OK\n");
		
		return result.toString();
	}
	
	/**
	 * Compares each matching contract's module set from ContractModuleManager with the required
	 * set. For required {6,10,17}, a contract with {6,10} is tagged as missing, {6,10,17,3} as
	 * extra, and {6,17,3} gets both tags.
	 */
	private String checkContractModule(String contractMask, String moduleIds) throws BGException
	{
		StringBuilder result = new StringBuilder("\nПроверка соответствия списка модулей (");
		result.append(moduleIds);
		result.append(") по шаблону договора (");
		result.append(contractMask);
		result.append(")...\t");
		int count = 0;
		
		Connection con = null;
		
		try
		{
			// A set collapses repeated ids, and trim lets the list contain spaces such as "6, 10".
			Set<Integer> moduleSet = new HashSet<Integer>();
			
			for (String moduleId : moduleIds.split(","))
				moduleSet.add(Integer.parseInt(moduleId.trim()));
			
			con = dataSource.getConnection();
			
			ContractModuleManager manager = new ContractModuleManager(con);
			
			String query = "SELECT id, title FROM contract WHERE title REGEXP ?";
			
			PreparedStatement ps = con.prepareStatement(query);
			ps.setString(1, contractMask);
			
			ResultSet rs = ps.executeQuery();
			
			while (rs.next())
			{
				Set<Integer> contractModuleSet = manager.getContractModuleSet(rs.getInt("id"));
				
				// missingModule marks a required module the contract lacks; extraModule marks a module the
				// contract has beyond the list. Either one lists the contract, and both tags can
				// appear.
				boolean missingModule = false;
				
				for (int moduleId : moduleSet)
					if (!contractModuleSet.contains(moduleId)){
						missingModule = true;
						break;
					}
				
				boolean extraModule = false;
				
				for (int moduleId : contractModuleSet)
					if (!moduleSet.contains(moduleId)){
						extraModule = true;
						break;
					}
				
				if (missingModule || extraModule)
				{
					result.append("\n\t");
					result.append(++count);
					result.append(") ");
					result.append(rs.getString("title"));
					
					if (missingModule)
						result.append(" [не все модули]");
					if (extraModule)
						result.append(" [лишние модули]");
				}
			}
			
			rs.close();
			ps.close();
		}
		catch (SQLException ex)
		{
			ex.printStackTrace();
			count = error(result, ex);
		}
		finally
		{
			ServerUtils.closeConnection(con);
		}
		
		if (count == 0)
			result.append("OK\n");
		
		return result.toString();
	}
	
	/**
	 * Lists contracts matching the mask whose pgid, selected as column 1, differs from the
	 * expected group.
	 */
	private String checkContractParamGroupIdByContractMask(String contractMask, int paramGroupId)
	{
		StringBuilder result = new StringBuilder("\nПроверка соответствия группы параметров (");
		result.append(paramGroupId);
		result.append(") по шаблону договора (");
		result.append(contractMask);
		result.append(")...\t");
		int count = 0;
		
		Connection con = null;
		
		try
		{
			con = dataSource.getConnection();
			
			String query = "SELECT pgid, title FROM contract WHERE title REGEXP ?";
			
			PreparedStatement ps = con.prepareStatement(query);
			ps.setString(1, contractMask);
			
			ResultSet rs = ps.executeQuery();
			while (rs.next())
				if (rs.getInt(1) != paramGroupId)
				{
					result.append("\n\t");
					result.append(++count);
					result.append(") ");
					result.append(rs.getString("title"));
				}
			
			rs.close();
			ps.close();
		}
		catch (SQLException ex)
		{
			ex.printStackTrace();
			count = error(result, ex);
		}
		finally
		{
			ServerUtils.closeConnection(con);
		}
		
		if (count == 0)
			result.append("OK\n");
		
		return result.toString();
	}
	
	/**
	 * Lists contracts matching the mask whose helpdesk "mode.id" value differs from the expected
	 * mode or is absent.
	 */
	private String checkHelpdfeskModeByContractMask(String contractMask, String helpdeskMode)
	{
		StringBuilder result = new StringBuilder("\nПроверка соответствия режима helpdesk (");
		result.append(helpdeskMode);
		result.append(") по шаблону договора (");
		result.append(contractMask);
		result.append(")...\t");
		int count = 0;
		
		Connection con = null;
		
		try
		{
			con = dataSource.getConnection();
			
			// The name filter sits in the ON clause, so the LEFT JOIN keeps contracts without a
			// mode.id row; their value comes back null and they are reported.
			String query = 
				"SELECT title, value FROM contract AS c LEFT JOIN helpdesk_param_13 AS p ON c.id=p.cid AND p.name='mode.id' WHERE c.title REGEXP ?";
			
			PreparedStatement ps = con.prepareStatement(query);
			ps.setString(1, contractMask);
			
			ResultSet rs = ps.executeQuery();
			while (rs.next())
			{
				String value = rs.getString("value");

				if (value == null || !helpdeskMode.equals(value))
				{
					result.append("\n\t");
					result.append(++count);
					result.append(") ");
					result.append(rs.getString("title"));
				}
			}
			
			rs.close();
			ps.close();
		}
		catch (SQLException ex)
		{
			ex.printStackTrace();
			count = error(result, ex);
		}
		finally
		{
			ServerUtils.closeConnection(con);
		}
		
		if (count == 0)
			result.append("OK\n");
		
		return result.toString();
	}

	/**
	 * For each open contract matching the mask, reads the balance of its latest month. Contracts
	 * below summa or without any balance row are listed, and the balances shown are added into a
	 * total.
	 */
	private String checkBalanceByContractMask(String contractMask, int summa)
	{
		StringBuilder result = new StringBuilder("\nПроверка договоров у которых баланс меньше - ");
		result.append(summa);
		result.append(" по шаблону договора (");
		result.append(contractMask);
		result.append(")...\t");
		int count = 0;
		
		Connection con = null;
		
		BigDecimal summaBalance = BigDecimal.ZERO; 
		
		try
		{
			String query = null;
			
			con = dataSource.getConnection();
			
			// yy*12+mm turns year and month into one sortable number, e.g. yy=5, mm=12 gives 72
			// and yy=6, mm=1 gives 73, so DESC LIMIT 1 picks the newest month.
			query = "SELECT summa1 + summa2 - summa3 - summa4 FROM contract_balance WHERE cid=? ORDER BY yy*12+mm DESC LIMIT 1";
			// Prepared once and reused for every contract, with only the cid parameter reset each
			// time.
			PreparedStatement psBalance = con.prepareStatement(query);
			
			query = "SELECT id, title FROM contract WHERE title REGEXP ? AND ( date2 is null OR date2>now() )";
			PreparedStatement ps = con.prepareStatement(query);
			ps.setString(1, contractMask);
			
			ResultSet rs = ps.executeQuery();
			
			while (rs.next())
			{
				BigDecimal balance = null;
				
				int contractId = rs.getInt("id");
				
				psBalance.setInt(1, contractId);
				
				ResultSet rsBalance = psBalance.executeQuery();
				
				// LIMIT 1 yields at most one row, and balance stays null when the contract has
				// none.
				while (rsBalance.next())
					balance = rsBalance.getBigDecimal(1);
				
				rsBalance.close();
				
				// compareTo ignores scale, so -0.50 is below 0 and listed, while 0.00 equals 0 and
				// is not.
				if (balance == null || balance.compareTo(BigDecimal.valueOf(summa)) < 0)
				{
					result.append("\n\t");
					result.append(++count);
					result.append(") ");
					result.append(rs.getString("title"));
					
					// A contract with no balance row is listed without a bracketed amount and adds
					// nothing to the total.
					if (balance != null)
					{
						result.append(" [");
						result.append(balance.toPlainString());
						result.append("]");
						
						summaBalance = summaBalance.add(balance);
					}
				}
			}
			
			rs.close();
			ps.close();
			psBalance.close();
		}
		catch (SQLException ex)
		{
			ex.printStackTrace();
			count = error(result, ex);
		}
		finally
		{
			ServerUtils.closeConnection(con);
		}
		
		// When count is -1 after an error, neither "OK" nor the total is written.
		if (count == 0)
			result.append("OK\n");
		else if (count > 0)
		{
			result.append("\nИтого: ");
			result.append(summaBalance.toPlainString());
		}
		
		return result.toString();
	}

	/**
	 * Appends the error of a failed check query; the -1 it returns as the count keeps "OK" from
	 * being reported.
	 */
	private static int error(StringBuilder result, SQLException ex)
	{
		result.append("\n\tОШИБКА: ");
		result.append(ex.getMessage());
		return -1;
	}
	
	/**
	 * Builds a DBCP pool from the db.* settings. It returns null if any step throws, because the
	 * exception is only printed.
	 */
	public static final DataSource getDataSource(DefaultServerSetup setup)
	{
		PoolingDataSource source = null;
		
		String dbDriver = setup.get("db.driver", null);
		String dbURL = setup.get("db.url", null);
        String dbUser = setup.get("db.user", null);
        String dbPswd = setup.get("db.pswd", null);
        int minIdle = setup.getInt("db.minIdle", MIN_IDLE_DEFAULT);
        int maxIdle = setup.getInt("db.maxIdle", MAX_IDLE_DEFAULT);
        int maxActive = setup.getInt("db.maxActive", MAX_ACTIVE_DEFAULT);
        
        Properties properties = new Properties();
        // A missing user or password is simply left out of the driver properties.
        setDataSourceProperty(properties, PROPERTY_USER, dbUser);
        setDataSourceProperty(properties, PROPERTY_PASSWORD, dbPswd);
        
        boolean testOnBorrow = true;
        boolean testOnReturn = false;
        
		try
		{
			// Loading the driver class lets it register itself with DriverManager, which
			// DriverManagerConnectionFactory uses to open connections.
			Class.forName(dbDriver).newInstance();
			
			ConnectionFactory connectionFactory = new DriverManagerConnectionFactory(dbURL, properties);
			
			GenericObjectPool connectionPool = new GenericObjectPool(null);
			connectionPool.setMinIdle(minIdle);
			connectionPool.setMaxIdle(maxIdle);
			connectionPool.setMaxActive(maxActive);
			// Each borrowed connection is first validated with the "SELECT 1" query given to the
			// factory below, and one that fails is discarded. Returned connections are not tested.
			connectionPool.setTestOnBorrow(testOnBorrow);
			connectionPool.setTestOnReturn(testOnReturn);
			
			// the factory registers itself with the pool in its constructor
			new PoolableConnectionFactory(connectionFactory, connectionPool, null, "SELECT 1", false, true);
			
			// Connections from this source are pooled, so closing one returns it to connectionPool
			// rather than ending the session.
			source = new PoolingDataSource(connectionPool);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		
		return source;
	}

	/**
	 * Properties extends Hashtable, which rejects null keys and values with NullPointerException,
	 * so null entries are skipped.
	 */
	private static final void setDataSourceProperty(Properties properties, String key, String value)
	{
		if (key != null && value != null)
			properties.setProperty(key, value);
	}

	/**
	 * Runs the full check and mailing. Any failure, including a setup or mail error, is printed
	 * and not rethrown.
	 */
	public static void main(String[] args)
	{
		try
		{
			new Checker();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
