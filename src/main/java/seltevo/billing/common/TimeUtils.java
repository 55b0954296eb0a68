package seltevo.billing.common;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import ru.seltevo.common.model.Period;
import ru.seltevo.common.model.PeriodWithTime;

/**
 * Работа с датами и календарями.
 * <p>
 * All conversions accept null and give null. Day comparisons (dateBefore, dateEqual, daysDelta...)
 * look at the calendar day only, the time of day is ignored. Format methods give "" for null.
 */
public final class TimeUtils
{
	/** Названия месяцев, индекс - Calendar.MONTH (0 - январь). */
	public static final String[] monthNames = { "январь", "февраль", "март", "апрель", "май", "июнь", "июль",
		"август", "сентябрь", "октябрь", "ноябрь", "декабрь" };

	/** Короткие названия дней недели, индекс 0 - понедельник. */
	public static final String[] weekDayName = { "Пн.", "Вт.", "Ср.", "Чт.", "Пт.", "Сб.", "Вс." };

	public static final String FORMAT_DATE = "dd.MM.yyyy";
	public static final String FORMAT_FULL_DATE = "dd.MM.yyyy HH:mm:ss";
	public static final String FORMAT_DATE_TIME = "dd.MM.yyyy HH:mm";
	public static final String FORMAT_SQL_DATE = "yyyy-MM-dd";

	private TimeUtils()
	{
	}

	/*
	 * ================= conversions =================
	 */

	public static Date convertCalendarToDate( Calendar calendar )
	{
		return calendar == null ? null : calendar.getTime();
	}

	public static java.sql.Date convertCalendarToSqlDate( Calendar calendar )
	{
		return calendar == null ? null : new java.sql.Date( calendar.getTimeInMillis() );
	}

	public static Timestamp convertCalendarToTimestamp( Calendar calendar )
	{
		return calendar == null ? null : new Timestamp( calendar.getTimeInMillis() );
	}

	public static Calendar convertDateToCalendar( Date date )
	{
		if( date == null )
		{
			return null;
		}
		// Uses the default time zone and locale.
		Calendar result = new GregorianCalendar();
		result.setTimeInMillis( date.getTime() );
		return result;
	}

	public static java.sql.Date convertDateToSqlDate( Date date )
	{
		return date == null ? null : new java.sql.Date( date.getTime() );
	}

	public static Timestamp convertDateToTimestamp( Date date )
	{
		return date == null ? null : new Timestamp( date.getTime() );
	}

	public static Date convertSqlDateToDate( java.sql.Date date )
	{
		return date == null ? null : new Date( date.getTime() );
	}

	public static Date convertTimestampToDate( Timestamp timestamp )
	{
		return timestamp == null ? null : new Date( timestamp.getTime() );
	}

	public static Calendar convertTimestampToCalendar( Timestamp timestamp )
	{
		return convertDateToCalendar( timestamp );
	}

	/**
	 * 0 stands for an open bound (see AbstractPeriodItemSet) and gives null.
	 */
	public static Calendar convertMillisToCalendar( long millis )
	{
		// 0 is reserved for an open bound, so the epoch instant itself cannot be passed as a time.
		if( millis == 0 )
		{
			return null;
		}
		Calendar result = new GregorianCalendar();
		result.setTimeInMillis( millis );
		return result;
	}

	/**
	 * Start of the day of date in milliseconds; null (open start) gives 0.
	 * @param utilCalendar calendar reused for the computation (changed)
	 */
	public static long convertDateToMillisFrom( Calendar utilCalendar, Date date )
	{
		if( date == null )
		{
			return 0;
		}
		utilCalendar.setTime( date );
		// The day boundaries follow the time zone of utilCalendar.
		clear_HOUR_MIN_MIL_SEC( utilCalendar );
		return utilCalendar.getTimeInMillis();
	}

	/**
	 * Last millisecond of the day of date (xx:59:59.999); null (open end) gives 0.
	 * @param utilCalendar calendar reused for the computation (changed)
	 */
	public static long convertDateToMillisTo( Calendar utilCalendar, Date date )
	{
		if( date == null )
		{
			return 0;
		}
		utilCalendar.setTime( date );
		clear_HOUR_MIN_MIL_SEC( utilCalendar );
		// Adds one calendar day instead of 86400000 ms, so a day with a DST shift still ends at
		// its own last millisecond.
		utilCalendar.add( Calendar.DAY_OF_MONTH, 1 );
		return utilCalendar.getTimeInMillis() - 1;
	}

	/**
	 * Parses a date in the form dd.MM.yyyy (as written by formatDate).
	 */
	public static Date convertStringToDate( String value )
	{
		return parseDate( value, FORMAT_DATE );
	}

	public static Calendar convertStringToCalendar( String value )
	{
		return parseCalendar( value, FORMAT_DATE );
	}

	public static long rountToSeconds( long millis )
	{
		// Example: 1234567 gives 1234000. For negative values the remainder keeps its sign, so
		// -1500 gives -1000 (toward zero).
		return millis - millis % 1000;
	}

	/*
	 * ================= clearing and moving =================
	 */

	/**
	 * Sets the time of day to 00:00:00.000 in place.
	 * @return the same calendar (null for null)
	 */
	public static Calendar clear_HOUR_MIN_MIL_SEC( Calendar calendar )
	{
		if( calendar != null )
		{
			calendar.set( Calendar.HOUR_OF_DAY, 0 );
			clear_MIN_MIL_SEC( calendar );
		}
		return calendar;
	}

	/**
	 * @return a new date at 00:00:00.000 of the same day
	 */
	public static Date clear_HOUR_MIN_MIL_SEC( Date date )
	{
		// Works on a new calendar, so the given date is not changed.
		return date == null ? null : clear_HOUR_MIN_MIL_SEC( convertDateToCalendar( date ) ).getTime();
	}

	/**
	 * Sets minutes, seconds and milliseconds to 0 in place.
	 */
	public static Calendar clear_MIN_MIL_SEC( Calendar calendar )
	{
		if( calendar != null )
		{
			calendar.set( Calendar.MINUTE, 0 );
			calendar.set( Calendar.SECOND, 0 );
			calendar.set( Calendar.MILLISECOND, 0 );
		}
		return calendar;
	}

	/**
	 * Rounds the calendar down, in place, to the start of the unit given by field
	 * (YEAR, MONTH, WEEK_OF_YEAR - to monday, DAY_OF_MONTH, HOUR(_OF_DAY), MINUTE, SECOND).
	 */
	public static void floor( Calendar calendar, int field )
	{
		switch( field )
		{
			case Calendar.YEAR:
				// Falls through so that YEAR also resets the day and the time.
				calendar.set( Calendar.MONTH, Calendar.JANUARY );
				// fall through
			case Calendar.MONTH:
				calendar.set( Calendar.DAY_OF_MONTH, 1 );
				clear_HOUR_MIN_MIL_SEC( calendar );
				break;
			case Calendar.WEEK_OF_YEAR:
			case Calendar.WEEK_OF_MONTH:
			{
				clear_HOUR_MIN_MIL_SEC( calendar );
				// Maps DAY_OF_WEEK (sunday 1 ... saturday 7) to monday 0 ... sunday 6, so the week
				// always starts on monday, whatever the calendar's own first day of week is.
				int shift = ( calendar.get( Calendar.DAY_OF_WEEK ) + 5 ) % 7;
				calendar.add( Calendar.DAY_OF_MONTH, -shift );
				break;
			}
			case Calendar.DAY_OF_MONTH:
			case Calendar.DAY_OF_YEAR:
			case Calendar.DAY_OF_WEEK:
			case Calendar.DAY_OF_WEEK_IN_MONTH:
			case Calendar.AM_PM:
				clear_HOUR_MIN_MIL_SEC( calendar );
				break;
			case Calendar.HOUR:
			case Calendar.HOUR_OF_DAY:
				clear_MIN_MIL_SEC( calendar );
				break;
			case Calendar.MINUTE:
				calendar.set( Calendar.SECOND, 0 );
				calendar.set( Calendar.MILLISECOND, 0 );
				break;
			case Calendar.SECOND:
				calendar.set( Calendar.MILLISECOND, 0 );
				break;
			default:
				break;
		}
	}

	/**
	 * @return new calendar at 00:00:00.000 of the first day of the month of calendar
	 */
	public static Calendar getStartMonth( Calendar calendar )
	{
		// Clones so that the argument is left unchanged.
		Calendar result = (Calendar)calendar.clone();
		floor( result, Calendar.MONTH );
		return result;
	}

	/**
	 * @return new calendar at 23:59:59.999 of the last day of the month of calendar
	 */
	public static Calendar getEndMonth( Calendar calendar )
	{
		Calendar result = getStartMonth( calendar );
		result.add( Calendar.MONTH, 1 );
		// One millisecond before the start of the next month, so a month of 31 days ends on the
		// 31st at 23:59:59.999.
		result.add( Calendar.MILLISECOND, -1 );
		return result;
	}

	public static Date getNextDay( Date date )
	{
		return plusPeriod( date, Calendar.DAY_OF_MONTH, 1 );
	}

	public static Calendar getNextDay( Calendar calendar )
	{
		if( calendar == null )
		{
			return null;
		}
		Calendar result = (Calendar)calendar.clone();
		result.add( Calendar.DAY_OF_MONTH, 1 );
		return result;
	}

	public static Date getPrevDay( Date date )
	{
		return plusPeriod( date, Calendar.DAY_OF_MONTH, -1 );
	}

	public static Calendar getPrevDay( Calendar calendar )
	{
		if( calendar == null )
		{
			return null;
		}
		Calendar result = (Calendar)calendar.clone();
		result.add( Calendar.DAY_OF_MONTH, -1 );
		return result;
	}

	/**
	 * @return new date moved by amount units of the Calendar field
	 */
	public static Date plusPeriod( Date date, int field, int amount )
	{
		if( date == null )
		{
			return null;
		}
		Calendar calendar = convertDateToCalendar( date );
		calendar.add( field, amount );
		return calendar.getTime();
	}

	/*
	 * ================= comparisons =================
	 */

	/** Number of the day, comparable between calendars. */
	private static long dayNumber( Calendar calendar )
	{
		// Uses the calendar's own fields, so the day follows its time zone rather than raw
		// milliseconds. MONTH is 0-based, hence the +1.
		return java.time.LocalDate.of( calendar.get( Calendar.YEAR ), calendar.get( Calendar.MONTH ) + 1,
			calendar.get( Calendar.DAY_OF_MONTH ) ).toEpochDay();
	}

	private static long dayNumber( Date date )
	{
		return dayNumber( convertDateToCalendar( date ) );
	}

	/** true if day of c1 is before day of c2; false if one of them is null. */
	public static boolean dateBefore( Calendar c1, Calendar c2 )
	{
		return c1 != null && c2 != null && dayNumber( c1 ) < dayNumber( c2 );
	}

	public static boolean dateBefore( Date d1, Date d2 )
	{
		return d1 != null && d2 != null && dayNumber( d1 ) < dayNumber( d2 );
	}

	public static boolean dateBefore( Calendar c1, Date d2 )
	{
		return c1 != null && d2 != null && dayNumber( c1 ) < dayNumber( d2 );
	}

	public static boolean dateBefore( Date d1, Calendar c2 )
	{
		return d1 != null && c2 != null && dayNumber( d1 ) < dayNumber( c2 );
	}

	/** true if day of c1 is before or equal to day of c2; false if one of them is null. */
	public static boolean dateBeforeOrEq( Calendar c1, Calendar c2 )
	{
		return c1 != null && c2 != null && dayNumber( c1 ) <= dayNumber( c2 );
	}

	public static boolean dateBeforeOrEq( Date d1, Date d2 )
	{
		return d1 != null && d2 != null && dayNumber( d1 ) <= dayNumber( d2 );
	}

	public static boolean dateBeforeOrEq( Calendar c1, Date d2 )
	{
		return c1 != null && d2 != null && dayNumber( c1 ) <= dayNumber( d2 );
	}

	public static boolean dateBeforeOrEq( Date d1, Calendar c2 )
	{
		return d1 != null && c2 != null && dayNumber( d1 ) <= dayNumber( c2 );
	}

	/** true if both are the same day, or both are null. */
	public static boolean dateEqual( Calendar c1, Calendar c2 )
	{
		if( c1 == null || c2 == null )
		{
			// True when both are null, false when only one is.
			return c1 == c2;
		}
		return dayNumber( c1 ) == dayNumber( c2 );
	}

	public static boolean dateEqual( Date d1, Date d2 )
	{
		return dateEqual( convertDateToCalendar( d1 ), convertDateToCalendar( d2 ) );
	}

	public static boolean dateEqual( Calendar c1, Date d2 )
	{
		return dateEqual( c1, convertDateToCalendar( d2 ) );
	}

	public static boolean dateEqual( Date d1, Calendar c2 )
	{
		return dateEqual( convertDateToCalendar( d1 ), c2 );
	}

	/**
	 * Date within [from, to], by days, bounds inclusive; a null bound is open. A null date gives false.
	 */
	public static boolean dateInRange( Calendar date, Calendar from, Calendar to )
	{
		if( date == null )
		{
			return false;
		}
		long day = dayNumber( date );
		// A null from or to bound is open.
		return ( from == null || dayNumber( from ) <= day ) && ( to == null || day <= dayNumber( to ) );
	}

	public static boolean dateInRange( Date date, Date from, Date to )
	{
		return dateInRange( convertDateToCalendar( date ), convertDateToCalendar( from ), convertDateToCalendar( to ) );
	}

	public static boolean dateInRange( Date date, Calendar from, Calendar to )
	{
		return dateInRange( convertDateToCalendar( date ), from, to );
	}

	public static boolean dateInRange( Calendar date, Date from, Date to )
	{
		return dateInRange( date, convertDateToCalendar( from ), convertDateToCalendar( to ) );
	}

	/**
	 * Period [dateFrom, dateTo] lies wholly within [rangeFrom, rangeTo] (by days, null bounds are open;
	 * an open end of the period fits only an open end of the range).
	 */
	public static boolean periodInRange( Date dateFrom, Date dateTo, Date rangeFrom, Date rangeTo )
	{
		// An open end of the period (null dateTo) fits only an open range end.
		boolean fromOk = rangeFrom == null || ( dateFrom != null && dayNumber( rangeFrom ) <= dayNumber( dateFrom ) );
		boolean toOk = rangeTo == null || ( dateTo != null && dayNumber( dateTo ) <= dayNumber( rangeTo ) );
		return fromOk && toOk;
	}

	/**
	 * The two periods have at least one common day (null bounds are open).
	 */
	public static boolean checkDateIntervalsIntersection( Date from1, Date to1, Date from2, Date to2 )
	{
		// The periods are disjoint only if one ends on a day before the other starts.
		if( from1 != null && to2 != null && dayNumber( to2 ) < dayNumber( from1 ) )
		{
			return false;
		}
		if( from2 != null && to1 != null && dayNumber( to1 ) < dayNumber( from2 ) )
		{
			return false;
		}
		return true;
	}

	/**
	 * Compares the calendars with precision down to field (e.g. Calendar.HOUR_OF_DAY compares the
	 * hours, ignoring minutes and below).
	 * @return negative, 0 or positive like compareTo
	 */
	public static int compare( Calendar c1, Calendar c2, int field )
	{
		// Clones so that floor does not change the callers' calendars.
		Calendar a = (Calendar)c1.clone();
		Calendar b = (Calendar)c2.clone();
		floor( a, field );
		floor( b, field );
		return Long.compare( a.getTimeInMillis(), b.getTimeInMillis() );
	}

	/**
	 * Number of days from c1 to c2 (negative if c2 is earlier), by calendar days.
	 */
	public static int daysDelta( Calendar c1, Calendar c2 )
	{
		// By calendar days, so 23:59 to 00:01 of the next day is 1.
		return (int)( dayNumber( c2 ) - dayNumber( c1 ) );
	}

	/**
	 * Number of months from c1 to c2 (negative if c2 is earlier), by calendar months.
	 */
	public static int monthsDelta( Calendar c1, Calendar c2 )
	{
		// Only the year and month fields count, so the 31st of one month to the 1st of the next is
		// 1.
		return ( c2.get( Calendar.YEAR ) - c1.get( Calendar.YEAR ) ) * 12 + c2.get( Calendar.MONTH ) - c1.get( Calendar.MONTH );
	}

	public static int monthsDelta( Date d1, Date d2 )
	{
		return monthsDelta( convertDateToCalendar( d1 ), convertDateToCalendar( d2 ) );
	}

	/**
	 * Part of the period [periodFrom, periodTo] covered by [from, to], counted in days (both ends
	 * inclusive; null from/to are open).
	 */
	public static float getPart( Calendar from, Calendar to, Calendar periodFrom, Calendar periodTo )
	{
		// Clips the range to the period. The result is covered days / period days, e.g. 10 of 30
		// days gives 0.333.
		Calendar f = from == null || dateBefore( from, periodFrom ) ? periodFrom : from;
		Calendar t = to == null || dateBefore( periodTo, to ) ? periodTo : to;
		int days = daysDelta( f, t ) + 1;
		if( days <= 0 )
		{
			return 0;
		}
		return (float)days / ( daysDelta( periodFrom, periodTo ) + 1 );
	}

	/**
	 * Same as {@link #getPart(Calendar, Calendar, Calendar, Calendar)} for times in milliseconds;
	 * 0 for from or to is an open bound.
	 */
	public static float getPart( long from, long to, long periodFrom, long periodTo )
	{
		// A bound of 0 is open and takes the period's bound. If t < f the range misses the period
		// and the result is 0.
		long f = from != 0 && from > periodFrom ? from : periodFrom;
		long t = to != 0 && to < periodTo ? to : periodTo;
		if( t < f )
		{
			return 0;
		}
		return getPart( convertMillisToCalendar( f ), convertMillisToCalendar( t ), convertMillisToCalendar( periodFrom ),
			convertMillisToCalendar( periodTo ) );
	}

	/**
	 * Checks the time against bit masks; a mask of 0 accepts any value.
	 * @param hour bit i - hour i (0-23)
	 * @param dayOfWeek bit 0 - monday ... bit 6 - sunday
	 * @param month bit i - month i (Calendar.MONTH, 0 - january)
	 * @param day bit i - day of month i+1
	 */
	public static boolean checkMasks( Calendar time, int hour, int dayOfWeek, int month, int day )
	{
		// The same monday-0 mapping as in floor for WEEK_OF_YEAR.
		return checkBit( hour, time.get( Calendar.HOUR_OF_DAY ) )
			&& checkBit( dayOfWeek, ( time.get( Calendar.DAY_OF_WEEK ) + 5 ) % 7 )
			&& checkBit( month, time.get( Calendar.MONTH ) )
			&& checkBit( day, time.get( Calendar.DAY_OF_MONTH ) - 1 );
	}

	/**
	 * Same as {@link #checkMasks(Calendar, int, int, int, int)} plus the minute mask (bit i - minute i).
	 */
	public static boolean checkMasks( Calendar time, int hour, int dayOfWeek, int month, int day, long min )
	{
		return checkMasks( time, hour, dayOfWeek, month, day )
			&& ( min == 0 || ( min & ( 1L << time.get( Calendar.MINUTE ) ) ) != 0 );
	}

	private static boolean checkBit( int mask, int bit )
	{
		// A mask of 0 accepts any value.
		return mask == 0 || ( mask & ( 1 << bit ) ) != 0;
	}

	/*
	 * ================= format and parse =================
	 */

	/**
	 * @return new SimpleDateFormat (not shared, DateFormat is not thread safe)
	 */
	public static DateFormat getDateFormat( String pattern )
	{
		return new SimpleDateFormat( pattern );
	}

	public static String format( Date date, String pattern )
	{
		return date == null ? "" : new SimpleDateFormat( pattern ).format( date );
	}

	/**
	 * The caller owns the given format; DateFormat must not be used by two threads at once.
	 */
	public static String format( Date date, DateFormat format )
	{
		return date == null ? "" : format.format( date );
	}

	public static String format( Calendar calendar, String pattern )
	{
		return calendar == null ? "" : format( calendar.getTime(), pattern );
	}

	public static String format( Calendar calendar, DateFormat format )
	{
		return calendar == null ? "" : format( calendar.getTime(), format );
	}

	/** dd.MM.yyyy */
	public static String formatDate( Date date )
	{
		return format( date, FORMAT_DATE );
	}

	public static String formatDate( Calendar calendar )
	{
		return format( calendar, FORMAT_DATE );
	}

	/** dd.MM.yyyy HH:mm:ss */
	public static String formatFullDate( Date date )
	{
		return format( date, FORMAT_FULL_DATE );
	}

	/** yyyy-MM-dd */
	public static String formatSQLDate( Date date )
	{
		return format( date, FORMAT_SQL_DATE );
	}

	public static String formatSQLDate( Calendar calendar )
	{
		return format( calendar, FORMAT_SQL_DATE );
	}

	/**
	 * "dd.MM.yyyy - dd.MM.yyyy"; an open bound is shown as "...".
	 */
	public static String formatPeriod( Date dateFrom, Date dateTo )
	{
		return formatPeriod( dateFrom, dateTo, FORMAT_DATE );
	}

	public static String formatPeriod( Calendar dateFrom, Calendar dateTo )
	{
		return formatPeriod( convertCalendarToDate( dateFrom ), convertCalendarToDate( dateTo ) );
	}

	public static String formatPeriod( Period period )
	{
		// period must not be null.
		return formatPeriod( period.getDateFrom(), period.getDateTo() );
	}

	/**
	 * "dd.MM.yyyy HH:mm - dd.MM.yyyy HH:mm"; an open bound is shown as "...".
	 */
	public static String formatPeriodWithTime( PeriodWithTime period )
	{
		return formatPeriod( period.getDateFrom(), period.getDateTo(), FORMAT_DATE_TIME );
	}

	private static String formatPeriod( Date dateFrom, Date dateTo, String pattern )
	{
		return ( dateFrom == null ? "..." : format( dateFrom, pattern ) ) + " - "
			+ ( dateTo == null ? "..." : format( dateTo, pattern ) );
	}

	/**
	 * Elapsed time, given in seconds, as "[N д. ]HH:MM:SS".
	 */
	public static String formatDeltaTime( long seconds )
	{
		long days = seconds / 86400;
		long rest = seconds % 86400;
		// Example: 90061 seconds gives "1 д. 01:01:01"; below one day the day part is omitted.
		String time = String.format( "%02d:%02d:%02d", rest / 3600, ( rest % 3600 ) / 60, rest % 60 );
		return days > 0 ? days + " д. " + time : time;
	}

	/**
	 * Count with the unit of the Calendar field in the right Russian plural form, e.g. "3 месяца",
	 * "5 дней". An unknown field gives only the number.
	 */
	public static String formatCount( int field, int count )
	{
		String[] forms;
		switch( field )
		{
			case Calendar.MINUTE:
				forms = new String[] { "минута", "минуты", "минут" };
				break;
			case Calendar.HOUR:
			case Calendar.HOUR_OF_DAY:
				forms = new String[] { "час", "часа", "часов" };
				break;
			case Calendar.DAY_OF_MONTH:
			case Calendar.DAY_OF_YEAR:
			case Calendar.DAY_OF_WEEK:
				forms = new String[] { "день", "дня", "дней" };
				break;
			case Calendar.WEEK_OF_YEAR:
			case Calendar.WEEK_OF_MONTH:
				forms = new String[] { "неделя", "недели", "недель" };
				break;
			case Calendar.MONTH:
				forms = new String[] { "месяц", "месяца", "месяцев" };
				break;
			case Calendar.YEAR:
				forms = new String[] { "год", "года", "лет" };
				break;
			default:
				return String.valueOf( count );
		}
		// Russian plural rule: 11-19 take the "many" form, a last digit of 1 takes the singular,
		// 2-4 the "few" form, anything else "many". For example, 21 gives "21 день", 12 gives "12
		// дней" and 3 gives "3 дня".
		int n = Math.abs( count ) % 100;
		int n1 = n % 10;
		String form;
		if( n > 10 && n < 20 )
		{
			form = forms[2];
		}
		else if( n1 == 1 )
		{
			form = forms[0];
		}
		else if( n1 >= 2 && n1 <= 4 )
		{
			form = forms[1];
		}
		else
		{
			form = forms[2];
		}
		return count + " " + form;
	}

	/**
	 * @return date, or null for a blank or unparsable value
	 */
	public static Date parseDate( String value, String pattern )
	{
		// A new SimpleDateFormat is lenient, so an out-of-range day rolls into the next month
		// instead of failing.
		return parseDate( value, new SimpleDateFormat( pattern ) );
	}

	public static Date parseDate( String value, DateFormat format )
	{
		// A blank value gives null instead of a ParseException. Text is trimmed before parsing.
		if( value == null || value.trim().length() == 0 )
		{
			return null;
		}
		try
		{
			return format.parse( value.trim() );
		}
		catch( ParseException e )
		{
			return null;
		}
	}

	/**
	 * @return calendar, or null for a blank or unparsable value
	 */
	public static Calendar parseCalendar( String value, String pattern )
	{
		return convertDateToCalendar( parseDate( value, pattern ) );
	}

	public static Calendar parseCalendar( String value, DateFormat format )
	{
		return convertDateToCalendar( parseDate( value, format ) );
	}
}
