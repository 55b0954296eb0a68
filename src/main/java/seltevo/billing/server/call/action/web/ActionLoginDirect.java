/*
 * Builds a per-destination summary of one login's sessions over a chosen period. If the requested
 * login belongs to the session contract, its sessions are grouped by destination code. Each group
 * becomes a map of display strings in listMaps, and running totals of count, time, rounded time
 * and cost collect in fields. doAction fills this state and then calls setData, which hands it
 * either to setDataForXslt as XML or to setDataToRequest as dataMap entries. Both callbacks read
 * the fields, so doAction must run first. Without a valid login, only the login list, period and
 * year list are output.
 */
package seltevo.billing.server.call.action.web;

import seltevo.billing.server.call.action.base.ActionBase;
import seltevo.billing.server.call.bean.Login;
import seltevo.billing.server.call.bean.LoginManager;
import seltevo.billing.server.call.bean.ReportUtils;
import seltevo.billing.server.call.bean.VoiceUtils;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Period;

public class ActionLoginDirect
	extends ActionBase
{
	/**
	 * One map per destination row, in result order, with string values under the keys dest, col,
	 * time, round_time and sum.
	 */
	private List<Map<String, Object>>	listMaps	= new ArrayList<Map<String, Object>>();
	private String						login		= null;
	/**
	 * The totals below are sums over every row in listMaps and start at zero.
	 */
	private int							_count		= 0;
	private int							_time		= 0;
	private int							_roundTime	= 0;
	private BigDecimal					_money		= BigDecimal.ZERO;
	private Period						period		= null;

	public void doAction()
		throws SQLException, BGException
	{
		period = getPeriodByYearsAndDays();
		ReportUtils lu = getReportUtils();
		// The raw parameter is kept as a string. It is reset to null for an unknown login or
		// another contract's login, which skips both the query and the row output.
		login = getParameter( "login", null );
		if( login != null )
		{
			Login loginBean = LoginManager.getLoginManager( module, con, mid ).getLoginById( getIntParameter( "login", -1 ) );
			if( loginBean == null || loginBean.getCid() != cid )
				login = null;
		}
		if( login != null )
		{
			// Columns are read by position below: 1 is dest_code, 2 time, 3 rounded time, 4 cost,
			// 5 count.
			String whatSelect = " dest_code, " + "SUM(session_time), " + "SUM(round_session_time), "
					+ "SUM(session_cost), " + "COUNT(id) ";
			String group = " GROUP BY dest_code";
			VoiceUtils vu = getVoiceUtils();
			int lid = Integer.parseInt( login );
			// A null statement means nothing is queried, and listMaps and the totals stay empty.
			PreparedStatement ps = lu.selectSomethingFromSessions( lid, period, whatSelect, null, group, null, null );
			if( ps != null )
			{
				ResultSet rs = ps.executeQuery();
				try
				{
					while( rs.next() )
					{
						Map<String, Object> map = new HashMap<String, Object>();
						int time = rs.getInt( 2 );
						int roundTime = rs.getInt( 3 );
						BigDecimal money = rs.getBigDecimal( 4 );
						int count = rs.getInt( 5 );
						// Two rows with counts 3 and 4 and costs 1.50 and 2.00 give _count 7 and
						// _money 3.50.
						_count += count;
						_roundTime += roundTime;
						_time += time;
						_money = _money.add( money );
						map.put( "dest", vu.getDestTitle( rs.getInt( 1 ) ) );
						map.put( "col", String.valueOf( count ) );
						// Row values are formatted for display right away, while the totals stay
						// raw and are formatted only at output.
						map.put( "time", Utils.formatSessionTime( time ) );
						map.put( "round_time", Utils.formatSessionTime( roundTime ) );
						map.put( "sum", money.toPlainString() );
						listMaps.add( map );
					}
					rs.close();
					ps.close();
				}
				catch( Exception ex )
				{
					// An error while reading is printed. Rows added before it remain, and setData
					// still runs.
					ex.printStackTrace();
				}
			}
		}
		setData();
	}

	protected void setDataForXslt()
	{
		// The "directs" element is created even without a login, in which case it stays empty.
		Element directs = createElement( rootNode, "directs" );
		Element logins = createElement( rootNode, "logins" );
		getLoginManager().loginsList( logins, cid );
		if( login != null )
		{
			for( Map<String, Object> map : listMaps )
			{
				Element row = createElement( directs, "row" );
				row.setAttribute( "dest", map.get( "dest" ).toString() );
				row.setAttribute( "col", map.get( "col" ).toString() );
				row.setAttribute( "time", map.get( "time" ).toString() );
				row.setAttribute( "round_time", map.get( "round_time" ).toString() );
				row.setAttribute( "sum", map.get( "sum" ).toString() );
			}
			// Totals are attributes on "directs". Money goes through formatCost here, while rows
			// use toPlainString.
			directs.setAttribute( "count_amount", String.valueOf( _count ) );
			directs.setAttribute( "time_amount", Utils.formatSessionTime( _time ) );
			directs.setAttribute( "round_time_amount", Utils.formatSessionTime( _roundTime ) );
			directs.setAttribute( "money_amount", Utils.formatCost( _money ) );
			logins.setAttribute( "id", login );
		}
	}

	protected void setDataToRequest()
	{
		Calendar nowDate = new GregorianCalendar();
		int year = nowDate.get( Calendar.YEAR );
		List<Integer> yearList = new ArrayList<Integer>();
		// With current year Y and a period starting in Y, the list is Y, Y-1, Y-2, Y-3. A period
		// starting before Y-3 gives an empty list.
		for( int i = period.getDateFromCalendar().get( Calendar.YEAR ); i > year - 4; i-- )
			yearList.add( i );
		dataMap.put( "per", period );
		dataMap.put( "module", module );
		dataMap.put( "mid", mid );
		dataMap.put( "loginList", getLoginManager().getContractLogins( cid ) );
		dataMap.put( "yearList", yearList );
		if( login != null )
		{
			dataMap.put( "listMaps", listMaps );
			dataMap.put( "count_amount", String.valueOf( _count ) );
			dataMap.put( "time_amount", Utils.formatSessionTime( _time ) );
			dataMap.put( "round_time_amount", Utils.formatSessionTime( _roundTime ) );
			dataMap.put( "money_amount", Utils.formatCost( _money ) );
			dataMap.put( "loginId", login );
		}
	}
}
