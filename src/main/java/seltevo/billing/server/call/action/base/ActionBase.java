package seltevo.billing.server.call.action.base;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.call.bean.LoginManager;
import seltevo.billing.server.call.bean.ReportUtils;
import seltevo.billing.server.call.bean.VoiceUtils;
import seltevo.billing.server.contract.bean.ContractUtils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.common.model.Period;

/**
 * Base of the actions of the call (dial-up, VoIP) modules: the login manager and report helpers of
 * the module, report headers, login time conditions and the NAS list.
 */
public abstract class ActionBase
	extends seltevo.billing.server.ActionBase
{
	/**
	 * @return login manager of the module, null if the module has none (only dialup, voiceip)
	 */
	protected LoginManager getLoginManager()
	{
		return LoginManager.getLoginManager( module, con, mid );
	}

	/**
	 * @return session report helper of the module, null if the module has none
	 */
	protected ReportUtils getReportUtils()
	{
		return ReportUtils.getReportUtils( module, con, mid, moduleSetup );
	}

	/**
	 * @return call directions helper of the module, null if the module has none
	 */
	protected VoiceUtils getVoiceUtils()
		throws BGException
	{
		return VoiceUtils.getVoiceUtils( module, con, mid, moduleSetup );
	}

	/**
	 * SQL condition on the session table from the request: "direct" - call type (&gt; 0),
	 * "nofree" - only calls that cost something.
	 */
	protected String getVoice_VoipFilter()
	{
		return getVoice_VoipFilter( true );
	}

	/**
	 * @param withNoFree add the "nofree" condition (session_cost!=0) when the request asks for it
	 */
	protected String getVoice_VoipFilter( boolean withNoFree )
	{
		// Each condition starts with AND, so the result must follow an existing WHERE. It is empty
		// when no condition applies.
		StringBuilder result = new StringBuilder();
		int direct = getIntParameter( "direct", -1 );
		if( direct > 0 )
		{
			// direct is appended as an int, so no request text reaches the SQL. The default -1, or
			// 0, adds no condition.
			result.append( " AND type=" ).append( direct );
		}
		// Only the presence of nofree matters, not its value.
		if( withNoFree && getParameter( "nofree" ) != null )
		{
			result.append( " AND session_cost!=0 " );
		}
		return result.toString();
	}

	/**
	 * Report header: period, logins, contract and unit as attributes of element.
	 */
	protected void addReportParams( Period period, ReportUtils lu, List<Integer> lids, Element element )
	{
		if( period != null )
		{
			element.setAttribute( "date1", TimeUtils.formatDate( period.getDateFrom() ) );
			element.setAttribute( "date2", TimeUtils.formatDate( period.getDateTo() ) );
			element.setAttribute( "period", TimeUtils.formatPeriod( period.getDateFrom(), period.getDateTo() ) );
		}

		StringBuilder logins = new StringBuilder();
		// The login manager of the given helper takes precedence over the module's own.
		LoginManager loginManager = lu != null ? lu.getLoginManager() : getLoginManager();
		if( lids != null && loginManager != null )
		{
			for( Integer lid : lids )
			{
				if( logins.length() > 0 )
				{
					logins.append( ", " );
				}
				logins.append( loginManager.getLoginTitle( lid ) );
			}
		}
		// The attribute is set even when it is empty, with no lids or no login manager.
		element.setAttribute( "logins", logins.toString() );

		if( cid > 0 )
		{
			element.setAttribute( "contract", new ContractUtils( con ).getContractTitle( cid, false ) );
		}
		// Without a unit parameter the header shows unit 1.
		element.setAttribute( "unit", String.valueOf( getIntParameter( "unit", 1 ) ) );
	}

	protected void addReportParams( Period period, ReportUtils lu, int lid, Element element )
	{
		addReportParams( period, lu, Collections.singletonList( lid ), element );
	}

	/**
	 * Saves the time conditions of a login service limit into user_login_condition_&lt;mid&gt;.
	 *
	 * @param llid id of the limit (user_login_limit_&lt;mid&gt;)
	 * @param kr conditions separated by ';' or new lines, each "hh:dw:dm:mm" - the masks of hours,
	 *            days of week, days of month and months (0 - any), as the limit list shows them
	 */
	protected void insertLimitCondition( String llid, String kr )
		throws SQLException
	{
		// A blank kr saves nothing and is not an error.
		if( kr == null || kr.trim().length() == 0 )
		{
			return;
		}

		String query = "INSERT INTO user_login_condition_" + mid + " ( llid, hh, dw, dm, mm ) VALUES ( ?, ?, ?, ?, ? )";
		PreparedStatement ps = con.prepareStatement( query );
		try
		{
			// Runs of ';' and line breaks count as one separator; "0:1:0:0;;\n0:0:1:0" gives two
			// conditions.
			for( String condition : kr.split( "[;\\r\\n]+" ) )
			{
				condition = condition.trim();
				if( condition.length() == 0 )
				{
					continue;
				}
				// A ':' or ',' with optional spaces around it separates masks, so "1, 2 : 3:4"
				// gives four.
				String[] masks = condition.split( "\\s*[:,]\\s*" );
				// Conditions before a bad one are already inserted when it throws.
				if( masks.length != 4 )
				{
					throw new SQLException( "Неверное условие по времени: " + condition + ", нужно hh:dw:dm:mm" );
				}
				// A non-numeric llid is reported as a bad time condition along with the whole kr.
				ps.setInt( 1, Integer.parseInt( llid ) );
				for( int i = 0; i < 4; i++ )
				{
					// Parameters 2 to 5 take the hh, dw, dm and mm masks, in that order.
					ps.setLong( i + 2, Long.parseLong( masks[i] ) );
				}
				ps.executeUpdate();
			}
		}
		catch( NumberFormatException e )
		{
			throw new SQLException( "Неверное условие по времени: " + kr, e );
		}
		finally
		{
			ps.close();
		}
	}

	/**
	 * Adds the list of NAS of module mid (nas_&lt;mid&gt;) as "nas_list/item" with id and title.
	 */
	protected void addNASList( Element parent, int mid )
		throws SQLException
	{
		// The nas_list element is added even when the module has no NAS.
		Element list = createElement( parent, "nas_list" );
		// mid is an int placed in the table name, because a table name cannot be a bound
		// parameter.
		String query = "SELECT id, identifier, comment FROM nas_" + mid + " ORDER BY identifier";
		PreparedStatement ps = con.prepareStatement( query );
		ResultSet rs = ps.executeQuery();
		while( rs.next() )
		{
			Element item = createElement( list, "item" );
			item.setAttribute( "id", rs.getString( 1 ) );
			item.setAttribute( "title", rs.getString( 2 ) + " (" + rs.getString( 3 ) + ")" );
		}
		rs.close();
		ps.close();
	}
}
