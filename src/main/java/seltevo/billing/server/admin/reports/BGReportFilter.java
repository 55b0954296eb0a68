package seltevo.billing.server.admin.reports;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import ru.seltevo.common.Utils;

/**
 * Parameters of a report run (name - text value), as the report template's queries read them:
 * numbers, dates (dd.MM.yyyy or yyyy-MM-dd) and strings.
 */
public class BGReportFilter
{
	/**
	 * The formats are tried in this order.
	 */
	private static final String[] DATE_FORMATS = { "dd.MM.yyyy", "yyyy-MM-dd" };

	private final Map<String, String> params = new HashMap<String, String>();

	public BGReportFilter()
	{}

	public BGReportFilter( Map<String, String> params )
	{
		if( params != null )
		{
			this.params.putAll( params );
		}
	}

	public BGReportFilter set( String name, String value )
	{
		// Returns this so calls can be chained. A null value is stored as given.
		params.put( name, value );
		return this;
	}

	public String getStringParam( String name )
	{
		return params.get( name );
	}

	public int getIntParam( String name, int defaultValue )
	{
		return Utils.parseInt( params.get( name ), defaultValue );
	}

	/**
	 * The date of the parameter, null if it is absent or not a date.
	 */
	public Calendar getCalendarParam( String name )
	{
		String value = params.get( name );
		if( Utils.isBlankString( value ) )
		{
			return null;
		}
		for( String format : DATE_FORMATS )
		{
			// A new formatter for every attempt, since SimpleDateFormat is not thread-safe.
			SimpleDateFormat dateFormat = new SimpleDateFormat( format );
			// Non-lenient parsing rejects a 31st of February instead of rolling it over into
			// March.
			dateFormat.setLenient( false );
			try
			{
				Calendar result = new GregorianCalendar();
				// DateFormat.parse may stop after a full date, so trailing text after it is
				// ignored.
				result.setTime( dateFormat.parse( value.trim() ) );
				return result;
			}
			catch( ParseException e )
			{
				// next format
			}
		}
		return null;
	}

	@Override
	public String toString()
	{
		return params.toString();
	}
}
