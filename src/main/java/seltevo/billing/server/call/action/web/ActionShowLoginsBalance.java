/*
 * Produces the overall per-login amounts report for a client over a period. doAction reads the
 * period and unit, passes the unit to ReportUtils and to a "unit" XML element, and takes the
 * client id from the session and the module from a request parameter. The output callbacks pass
 * those fields to addLoginsAmounts, once with an XML element and once with dataMap.
 */
package seltevo.billing.server.call.action.web;

import seltevo.billing.server.call.action.base.ActionBase;
import seltevo.billing.server.call.bean.ReportUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import javax.servlet.http.HttpSession;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.common.model.Period;

/**
 * общий отчет по логинам
 */
public class ActionShowLoginsBalance
	extends ActionBase
{
	private Period		period	= null;
	private ReportUtils	lu		= null;
	/**
	 * Taken from the session attribute "clientid", not from the inherited cid.
	 */
	private Integer		clid	= -1;
	/**
	 * This field hides the inherited module, so the report uses the "module" request parameter.
	 */
	private String		module	= null;
	private int			unit	= -1;

	public void doAction()
		throws SQLException, BGException
	{
		period = getPeriodByYearsAndDays();
		lu = getReportUtils();
		unit = getIntParameter( "unit", 1 );
		Element unitEl = createElement( rootNode, "unit" );
		unitEl.setAttribute( "unit", String.valueOf( unit ) );
		lu.setUnit( unit );

		HttpSession ses = request.getSession( true );
		clid = (Integer)ses.getAttribute( "clientid" );
		module = getParameter( "module" );
		setData();
	}

	protected void setDataForXslt()
	{
		Element amounts = createElement( rootNode, "amounts" );
		try
		{
			// A failure is printed and leaves the amounts element as far as it was filled.
			lu.addLoginsAmounts( period, clid.intValue(), amounts, module, null );
		}
		catch( Exception ex )
		{
			ex.printStackTrace();
		}
	}

	protected void setDataToRequest()
	{
		Calendar nowDate = new GregorianCalendar();
		int year = nowDate.get( Calendar.YEAR );
		List<Integer> yearList = new ArrayList<Integer>();
		// Years run from the period's start year down to three years before the current one.
		for( int i = period.getDateFromCalendar().get( Calendar.YEAR ); i > year - 4; i-- )
			yearList.add( i );
		try
		{
			lu.addLoginsAmounts( period, clid.intValue(), dataMap, module, null );
		}
		catch( Exception ex )
		{
			ex.printStackTrace();
		}
		dataMap.put( "unit", unit );
		dataMap.put( "yearList", yearList );
		dataMap.put( "per", period );
		dataMap.put( "module", module );
		dataMap.put( "mid", mid );
	}
}
