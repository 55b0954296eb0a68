/*
 * Loads one login limit rule by id from the module's user_login_limit_ and user_login_condition_
 * tables, then decides whether a call may go on and how much it may use. The constructor runs
 * startInit. It reads the rule and its time masks. For the two amount types it sets the limit from
 * param1 and subtracts usage already stored in the monthly login_account_ table. canComeIn decides
 * access by type, and getRests hands out what remains, deducting it when subst is true.
 * isConditionWorking and workForServiceId tell a caller whether the rule applies to a given time
 * and service.
 */
package seltevo.billing.server.processor;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.radius.RadiusSetup;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;

public class LC_LoginServiceCondition {

	public static final int FOR_MONTH = 0;
	public static final int FOR_DAY = 1;
	
	public static final int PHONE_CONDITION = 1;
	public static final int TIME_CONDITION = 2;
	
	public static final int SERVICE_AMOUNT_CONDITION = 3;
	public static final int MONEY_AMOUNT_CONDITION = 4;
	
	public static final int FROM_PHONE_CONDITION = 5;
	
	/**
	 * One of the *_CONDITION codes read from type_con. It stays 0 when no row matches id, and
	 * canComeIn then returns the access passed in.
	 */
	private int conditionType = 0;
	/**
	 * param1 is "0" for allow in the phone and time types, and the limit in the amount types.
	 * param2 is the phone or "*" for phone types, the period "0" month or "1" day for amount
	 * types, and "1" marks a pause for the time type.
	 */
	private String param1, param2;
	/**
	 * Optional validity window, truncated by clear_MIN_MIL_SEC and checked only in
	 * isConditionWorking.
	 */
	private Calendar date1, date2;
	private RadiusSetup setup;
	private int id = 0, lid = 0;
	private List<Integer> sids = new ArrayList<Integer>();
	/**
	 * Comma-separated sid list put straight into the SQL IN clause; it keeps "0" when the sid
	 * column is null.
	 */
	private String sidsString = "0";
	/**
	 * Time of the last getRests call outside the pause branch. It is null until then, so the first
	 * call never resets the limit.
	 */
	private Calendar last_call = null;
	
	/**
	 * Остаточые суммы.
	 */
	private long service_rest = 0;
	private float money_rest = 0;
	private List<LC_TimeCondition> time_conditions = new ArrayList<LC_TimeCondition>();
	
	public LC_LoginServiceCondition(int id, RadiusSetup setup, Connection con)
	{
		this.id = id;
		this.setup = setup;
		startInit(con);
	}
	
	/**
	 * The order matters. initCondition must fill conditionType and the params before setAmount
	 * reads them, and setAmount must set the full limit before initAmount subtracts usage.
	 */
	private synchronized void startInit(Connection con)
	{
		initCondition(con);
		if (conditionType == SERVICE_AMOUNT_CONDITION ||
			conditionType == MONEY_AMOUNT_CONDITION)
		{
			setAmount();
			initAmount();
		}
	}
	
	private void setAmount()
	{
		if (conditionType == SERVICE_AMOUNT_CONDITION)
		{
			// An unparsable or null param1 gives a limit of 0.
			service_rest = Utils.parseLong(param1, 0);
		}
		else 
			if (conditionType == MONEY_AMOUNT_CONDITION)
		{
			// param1 is in hundredths, so "1500" gives 15.0.
			money_rest = Utils.parseFloat(param1, 0)/100;
		}
	}
	
	private void initAmount()
	{
		Map<String, Object> sums = null;
		// param2 "1" (day) passes 0 and param2 "0" (month) passes 1, which sumAmountForLast reads
		// as a day sum and a month sum. Any other param2 leaves sums null and the limit untouched.
		if ((conditionType == SERVICE_AMOUNT_CONDITION || conditionType == MONEY_AMOUNT_CONDITION) &&
			param2.equals("1"))
		{
			sums = sumAmountForLast(new GregorianCalendar(), 0);
		}
		else
			if ((conditionType == SERVICE_AMOUNT_CONDITION || conditionType == MONEY_AMOUNT_CONDITION) &&
			param2.equals("0"))
		{
			sums = sumAmountForLast(new GregorianCalendar(), 1);
		}
		if (sums != null)
		{
			service_rest-=((Long)sums.get("service")).longValue();
			money_rest-=((Float)sums.get("money")).floatValue();
			// With a limit of 600 and 700 already used, the rest becomes 0 rather than -100.
			if (service_rest < 0)
				service_rest = 0;
			if (money_rest < 0)
				money_rest = 0;
		}
	}
	
	
	/**
	 * Sums the sum and amount columns for lid and the listed sids in the table for date's month.
	 * It sums only date's day when day_or_month is FOR_MONTH (0) and the whole month otherwise. It
	 * returns zeros when the table is absent or sids is empty.
	 */
	private Map<String, Object> sumAmountForLast(Calendar date, int day_or_month)
	{
		Map<String, Object> result = new HashMap<String, Object>();
		float sum_money = 0;		
		long sum_service = 0;
		// One table per module and month: module 3 gives login_account_3_ followed by yyyyMM of
		// date.
		String table_name = new StringBuilder().append("login_account_").
			append(setup.getModuleId()).append("_").append(TimeUtils.format(date.getTime(),"yyyyMM")).toString();
		int year = date.get(Calendar.YEAR);
		int month = date.get(Calendar.MONTH);
		
		// Pooled connection, returned in the finally block even when the query fails.
		Connection con = setup.getDBConnectionFromPool();
		try
		{
			if (ServerUtils.tableExists(con, table_name))
			{
				if (!sids.isEmpty())
				{
					String query_m = new StringBuilder().
						append("SELECT * FROM ").append(table_name).append(" WHERE lid=").append(lid).
					append(" AND sid IN ( ").append(sidsString).append(" )").toString();
					String query_d = new StringBuilder().append(query_m).append(" AND dm=").append(date.get(Calendar.DAY_OF_MONTH)).toString();
					
					Statement st = con.createStatement();
					ResultSet rs = st.executeQuery((day_or_month == LC_LoginServiceCondition.FOR_MONTH)?
						query_d:query_m);
					
					if (time_conditions.size() == 0)
					{
						while (rs.next())
						{
							sum_money+=rs.getFloat("sum");
							sum_service+=rs.getLong("amount");
						}
					}
					else
					{
						// A row that matches several time conditions is added once for each.
						// Conditions whose month mask excludes date's month are skipped.
						for (LC_TimeCondition tc:time_conditions)
						{
							if (tc.check_month(month))
							{
								// rs.first rewinds the result so each time condition scans every
								// row.
								if (rs.first())
								{
						    		do
						    		{
						    			if (tc.check(year, month, rs.getInt("dm"), rs.getInt("hh")))
						    			{
						    				sum_money+=rs.getFloat("sum");
											sum_service+=rs.getLong("amount");
						    			}
						    		}
						    		while (rs.next());
								}
							}
				    			
						}
					}
					rs.close();
					st.close();
				}
			}
		}
		catch (Exception ex)
		{
			// On failure the sums gathered so far are still returned.
			ex.printStackTrace();
			System.out.println(new StringBuilder().append("sids='").append(sidsString).append("'").toString());
		}
		finally 
		{
			ServerUtils.closeConnection(con);
		}
		result.put("service", new Long(sum_service));
		result.put("money", new Float(sum_money));
		return result;
	}
	
	/**
	 * Returns false with no "time" entry, and true when there are no time masks, before date1 and
	 * date2 are consulted. Otherwise time must lie inside the window and match a mask including
	 * its month.
	 */
	public boolean isConditionWorking(Hashtable<String, ?> params)
	{
		Calendar time = (Calendar)params.get("time");
		if (time == null)
			return false;
		time = TimeUtils.clear_MIN_MIL_SEC(time);
		if (time_conditions.size() == 0)
			return true;
		if (date1 != null && TimeUtils.dateBefore(time, date1) ||
			date2 != null && TimeUtils.dateBefore(date2, time))
			return false;
		for (LC_TimeCondition tc:time_conditions)
		{
			if (tc.check(time) && tc.check_month(time.get(Calendar.MONTH)))
				return true;
		}
		return false;
	}
	
	/**
	 * access is the verdict so far and is returned unchanged when this rule does not match.
	 */
	public boolean canComeIn(Hashtable<String, Object> params, boolean access)
	{
		boolean result = access;
		if (conditionType == PHONE_CONDITION)
		{
			String phone = (String)params.get("phone");
			if (phone != null)
			{
				// "*" matches any phone; param1 "0" then allows and any other value denies.
				if (param2.equals(phone) || param2.equals("*"))
				{
					result = param1.equals("0");
				}
			}
		}
		else if (conditionType == FROM_PHONE_CONDITION)
		{
			String phone = (String)params.get("from_phone");
			if (phone != null)
			{
				if (param2.equals(phone) || param2.equals("*"))
				{
					result = param1.equals("0");
				}
			}
		}
		else if (conditionType == TIME_CONDITION)
		{
			result = param1.equals("0");
		}
		else if (conditionType == SERVICE_AMOUNT_CONDITION ||
				conditionType == MONEY_AMOUNT_CONDITION)
		{
			// Asks for one unit of each, writing these keys into the caller's params; with subst
			// false nothing is deducted. In a service rule the money part stays at the need of 1,
			// so service_rest alone decides: a rest of 0 gives min(1, 0) = 0 and access is denied.
			params.put("need_service", new Long(1));
			params.put("need_money", new Float(1));
			Hashtable<String, Object> rests = getRests(params, false);
			Long serv = (Long)rests.get("service");
			Float money = (Float)rests.get("money");
			result = serv != null && money != null && serv > 0 && money > 0;
		}
		return result;
	}
	
	/**
	 * params must hold need_money and need_service, since both are unboxed. The rule's own kind
	 * gets the smaller of need and rest, and the other kind gets the full need.
	 */
	public Hashtable<String, Object> getRests(Hashtable<String, Object> params, boolean subst)
	{
		Float need_money = (Float)params.get("need_money");
		Long need_service = (Long)params.get("need_service");
		float money_result = need_money;
		long service_result = need_service;
		if (conditionType == TIME_CONDITION && param2.equals("1"))
		{
			// In the pause branch param1 "1" gives zero for both, and last_call is never updated.
			if (param1.equals("1"))//разрешеная пауза
			{
				money_result = 0;
				service_result = 0;
			}
			else //запрещённая пауза
			{
				money_result = need_money;
				service_rest = need_service;	
			}
		}
		else
		{
			Calendar time = (Calendar)params.get("time");
			// A change of month since last_call restores the full limit through setAmount, without
			// subtracting stored usage.
			if (param2.equals(String.valueOf(LC_LoginServiceCondition.FOR_MONTH)))
			{
				if (last_call != null && time.get(Calendar.MONTH) != last_call.get(Calendar.MONTH))
				{
					setAmount();
				}
			}
			else if (param2.equals(String.valueOf(LC_LoginServiceCondition.FOR_DAY)))
			{
				// Only the day of month is compared, so any other day resets the limit.
				if (last_call != null && time.get(Calendar.DAY_OF_MONTH) != last_call.get(Calendar.DAY_OF_MONTH))
				{
					setAmount();
				}
			}
			if (conditionType == MONEY_AMOUNT_CONDITION)
			{
				money_result = Math.min(need_money, money_rest);
				if (subst)
					money_rest-=money_result;
			}
			else if (conditionType == SERVICE_AMOUNT_CONDITION)
			{
				service_result = Math.min(need_service, service_rest);
				if (subst)
					service_rest-=service_result;
			}
			// Cloned so later changes to the caller's Calendar do not alter last_call.
			last_call = (Calendar)time.clone();
		}
		Hashtable<String, Object> result = new Hashtable<String, Object>();
		result.put("service", new Long(service_result));
		result.put("money", new Float(money_result));
		return result;
	}
	
	/**
	 * Uses the caller's connection and closes only its own statement and result sets. Exceptions
	 * are printed, leaving fields at their defaults.
	 */
	private void initCondition(Connection con)
	{
		try
		{
			String table_name = new StringBuilder().append("user_login_limit_").
				append(setup.getModuleId()).toString();
			String query = new StringBuilder().append("SELECT * FROM ").
				append(table_name).append(" WHERE id = ").append(id).toString();
			
			Statement st = con.createStatement();
			ResultSet rs = st.executeQuery(query);
			
			if (rs.next())
			{
				if (rs.getDate("date1") != null)
				{
					date1 = new GregorianCalendar();
					date1.setTime(rs.getDate("date1"));
					date1 = TimeUtils.clear_MIN_MIL_SEC(date1);
				}
				if (rs.getDate("date2") != null)
				{
					date2 = new GregorianCalendar();
					date2.setTime(rs.getDate("date2"));
					date2 = TimeUtils.clear_MIN_MIL_SEC(date2);
				}
				param1 = rs.getString("param1");
				param2 = rs.getString("param2");
				String s = rs.getString("sid");
				if (s != null) 
				{
					StringBuffer buf = new StringBuffer();
					// Non-integer tokens are skipped and the rest are joined with ", ", so " 5,x,
					// 7" gives sids [5, 7] and "5, 7".
					for (StringTokenizer stTokenizer = new StringTokenizer(s, ","); stTokenizer.hasMoreTokens(); ) 
					{
						try
						{
							String sidString = stTokenizer.nextToken().trim();
							sids.add(new Integer(sidString));
							if (buf.length() > 0) 
								buf.append(", ");
							buf.append(sidString);
						} 
						catch (Exception e) {}					
					} 
					sidsString = buf.toString();
				}
				lid = rs.getInt("lid");
				conditionType = rs.getInt("type_con");
			}
			
			rs.close();
			table_name = new StringBuilder().append("user_login_condition_").
				append(setup.getModuleId()).toString();
			query = new StringBuilder().append("SELECT * FROM ").append(table_name).
				append(" WHERE llid = ").append(id).toString();
			rs = st.executeQuery(query);
			
			// Each row with llid = id becomes a time mask; with none, the rule works at any time.
			while (rs.next())
				time_conditions.add(new LC_TimeCondition(rs.getInt("mm"), rs.getInt("dw"), 
						rs.getInt("dm"), rs.getInt("hh")));
			
	    	rs.close();
	        st.close();   
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	public boolean workForServiceId(int sid)
	{
		// Pause rules (time type, param2 "1") apply to every service, and other rules only to the
		// listed sids.
		return (conditionType == TIME_CONDITION && param2.equals("1")) || sids.contains(new Integer(sid));
	}
	
	@Deprecated
	public boolean workForServiceID(int sid)
	{
		return workForServiceId(sid);
	}
	
	public int getConditionType()
	{
		return conditionType;
	}
	
	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("id: ").append(id).append("; ");
		sb.append("sids: ").append(sidsString).append("; ");
		sb.append("type: ");
		
		// FROM_PHONE_CONDITION and unknown codes print nothing after "type: ".
		switch (conditionType) 
		{
			case PHONE_CONDITION: 
			{
				sb.append("PHONE_ACCESS");
				break;
			}
			case TIME_CONDITION: 
			{
				sb.append("TIME_ACCESS");
				break;
			}
			case SERVICE_AMOUNT_CONDITION: 
			{
				sb.append("TIME_AMOUNT");				
				break;
			}
			case MONEY_AMOUNT_CONDITION: 
			{
				sb.append("MONEY_AMOUNT");
				break;
			}
			default: 
			{
				break;
			}
		}
		
		sb.append("; ");
		sb.append("param1: ").append(param1).append(" param2: ").append(param2);
		sb.append("\n\ttime_cinditions: ").append(time_conditions.size());
		return sb.toString();		
	}
}
