/*
 * Base for request actions: ActionHandler creates one per request, fills the protected fields,
 * then calls one operation method. Operations return values through setResult and setResultParam
 * into an ordered map, which ActionInfo marshals into the XML root or copies into request
 * attributes. Helpers turn year, month, day and paging parameters into Period and Page objects and
 * record the values used.
 */
package ru.seltevo.bgbilling.kernel.container.web.action;

import seltevo.billing.common.TimeUtils;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.Period;
import ru.seltevo.common.model.Result;

public abstract class AbstractAction
{
	/**
	 * Stay -1 until ActionHandler sets them; mid comes from the "mid" request parameter.
	 */
	protected int mid = -1; // модуль
	protected int cid = -1; // контракт
	protected int userId = -1;
	protected Setup setup = null;

	protected ParameterMap moduleSetup = null;

	protected ActionContext context;
	protected ActionRequest req;

	/**
	 * Insertion-ordered, so entries are marshalled or exported in the order they were added; in
	 * XML mode ActionInfo removes each entry once it is marshalled.
	 */
	final Map<String, Object> result = new LinkedHashMap<String, Object>( 8 );
	protected Map<String, Object> dataMap = new HashMap<String, Object>();

	static final String ACTION_RESULT = "result";
	static final String ACTION_DATA_MAP = "dataMap";

	protected Connection con;

	/**
	 * Marshalled without an element name; a non-null return value from the operation later
	 * overwrites it.
	 */
	protected void setResult( Object result )
	{
		this.result.put( ACTION_RESULT, result );
	}

	protected void setResultParam( String name, Object param )
	{
		result.put( name, param );
	}

	/**
	 * With showyears unset (3) and a current year Y the list is Y, Y-1, Y-2, newest first; a value
	 * of 0 or less gives an empty list.
	 */
	protected void addYearsElement( Result<?> result, ParameterMap moduleSetup )
	{
		int showYears = moduleSetup.getInt( "showyears", 3 );

		int currentYear = new GregorianCalendar().get( Calendar.YEAR );

		List<IdTitle> yearList = new ArrayList<IdTitle>();
		for( int i = 0; i < showYears; i++ )
		{
			int yearValue = currentYear - i;
			IdTitle year = new IdTitle();
			year.setId( yearValue );
			year.setTitle( String.valueOf( yearValue ) );
			yearList.add( year );
		}
		result.setAttribute( "year_list", yearList );
	}

	@Deprecated
	protected Period getPeriodByYearsAndDays()
	{
		Calendar currentDate = new GregorianCalendar();

		int year = req.getInt( "year", currentDate.get( Calendar.YEAR ) );
		int month = req.getInt( "month", currentDate.get( Calendar.MONTH ) + 1 );

		int dayFrom = req.getInt( "day_from", 0 );
		int dayTo = req.getInt( "day_to", 0 );

		int day = req.getInt( "day", 0 );

		// Raw values are echoed before adjustment, so the view sees what was asked, not what was
		// used.
		setResultParam( "year", year );
		setResultParam( "month", month );
		setResultParam( "day_from", dayFrom );
		setResultParam( "day_to", dayTo );

		// A positive day overrides the range: day=7 gives 7..7. Bounds of 0 or less then become 1
		// and the month's last day.
		if( day > 0 )
		{
			dayFrom = day;
			dayTo = day;
		}

		if( dayFrom <= 0 )
		{
			dayFrom = 1;
		}
		if( dayTo <= 0 )
		{
			// The last day is taken from the requested month of the requested year.
			dayTo = new GregorianCalendar( year, month - 1, 1 ).getActualMaximum( Calendar.DAY_OF_MONTH );
		}

		Period p = new Period( year, month - 1, dayFrom, dayTo );

		setResultParam( "date_from", p.getDateFrom() );
		setResultParam( "date_to", p.getDateTo() );

		if( TimeUtils.dateEqual( p.getDateFrom(), p.getDateTo() ) )
		{
			setResultParam( "day", p.getDateFromCalendar().get( Calendar.DAY_OF_MONTH ) );
		}

		setResultParam( "period", p );
		setResultParam( "now", new Date() );

		return p;
	}


	/**
	 * Clamps every part to a valid value and records the values used on a "date" element made from
	 * the context's root node.
	 */
	protected Period getPeriodByYearMonthDays()
	{
		Period period = new Period();

		Calendar calendar = new GregorianCalendar();
		TimeUtils.clear_HOUR_MIN_MIL_SEC( calendar );

		int year = req.getInt( "year", calendar.get( Calendar.YEAR ) );
		calendar.set( Calendar.YEAR, year );

		int month = req.getInt( "month", calendar.get( Calendar.MONTH ) + 1 );
		// An out-of-range month falls back to the current one; year is not checked.
		if( month < 1 || month > 12 )
		{
			month = calendar.get( Calendar.MONTH ) + 1;
		}
		// сбрасываем день, чтобы смена месяца не переносила дату на следующий месяц
		calendar.set( Calendar.DAY_OF_MONTH, 1 );
		calendar.set( Calendar.MONTH, month - 1 ); // -1 в виде календаря месяц начинается с 0

		int dayMax = calendar.getActualMaximum( Calendar.DAY_OF_MONTH );

		int dayFrom = req.getInt( "day_from", 1 );
		if( dayFrom < 1 || dayFrom > dayMax )
		{
			dayFrom = 1;
		}
		calendar.set( Calendar.DAY_OF_MONTH, dayFrom );
		period.setDateFrom( calendar.getTime() );

		int dayTo = req.getInt( "day_to", dayMax );
		// Month 4 with day_from=5 and day_to=40 gives 5..30; an end before the start also widens
		// to the last day.
		if( dayTo < dayFrom || dayTo > dayMax )
		{
			dayTo = dayMax;
		}
		calendar.set( Calendar.DAY_OF_MONTH, dayTo );
		// Next day minus one millisecond makes dateTo the last instant of day dayTo when the time
		// of day is midnight.
		calendar.add( Calendar.DAY_OF_MONTH, 1 );
		calendar.add( Calendar.MILLISECOND, -1 );
		period.setDateTo( calendar.getTime() );

		Element dateElement = XMLUtils.createElement( (Element) context.getRootNode(), "date" );
		dateElement.setAttribute( "year", String.valueOf( year ) );
		dateElement.setAttribute( "month", String.valueOf( month ) );
		dateElement.setAttribute( "day_from", String.valueOf( dayFrom ) );
		dateElement.setAttribute( "day_to", String.valueOf( dayTo ) );

		return period;
	}

	protected Period getPeriodByYearMonthDay()
	{
		Period period = new Period();

		Calendar now = new GregorianCalendar();
		// A clone of now, so both bounds keep the current time of day.
		Calendar calendar = (Calendar)now.clone();

		int year = req.getInt( "year", calendar.get( Calendar.YEAR ) );
		calendar.set( Calendar.YEAR, year );

		int month = req.getInt( "month", calendar.get( Calendar.MONTH ) + 1 );
		if( month < 1 || month > 12 )
		{
			month = calendar.get( Calendar.MONTH ) + 1;
		}
		// сбрасываем день, чтобы смена месяца не переносила дату на следующий месяц
		calendar.set( Calendar.DAY_OF_MONTH, 1 );
		calendar.set( Calendar.MONTH, month - 1 ); // -1 в виде календаря месяц начинается с 0

		int day = req.getInt( "day", 0 );

		int dayMax = calendar.getActualMaximum( Calendar.DAY_OF_MONTH );


		// A valid day gives a one-day period; anything else, including no day, gives the whole
		// month and records day as 0.
		if( day >= 1 && day <= dayMax )
		{
			calendar.set( Calendar.DAY_OF_MONTH, day );
			period.setDateFrom( calendar.getTime() );
			period.setDateTo( calendar.getTime() );
		}
		else
		{
			day = 0;

			calendar.set( Calendar.DAY_OF_MONTH, 1 );
			period.setDateFrom( calendar.getTime() );

			calendar.set( Calendar.DAY_OF_MONTH, dayMax );
			period.setDateTo( calendar.getTime() );
		}

		Element dateElement = XMLUtils.createElement( (Element) context.getRootNode(), "date" );
		dateElement.setAttribute( "year", String.valueOf( year ) );
		dateElement.setAttribute( "month", String.valueOf( month ) );
		dateElement.setAttribute( "day", String.valueOf( day ) );

		return period;
	}

	/**
	 * Defaults are page 1 with 25 rows; the page also goes into the result under "page".
	 */
	protected Page getPage()
	{
		Page page = new Page();

		page.setPageIndex( req.getInt( "pageIndex", 1 ) );
		page.setPageSize( req.getInt( "pageSize", 25 ) );

		setResultParam( "page", page );

		return page;
	}
}
