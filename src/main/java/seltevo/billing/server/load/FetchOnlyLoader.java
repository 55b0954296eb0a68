package seltevo.billing.server.load;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.load.bean.Source;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Calendar;

import ru.seltevo.bgbilling.server.util.Setup;

/**
 * Loader of a source whose module supplies no &lt;pack_server&gt;.BaseLoader (the loaders and
 * processors come with the usage modules): the fetched hour file is booked like any other -
 * size and time in source_data_YYYYMM, its task_load row removed, processing queued - but its
 * records are not read, and the error journal (data_log_error_YYYYMM) of the hour says why.
 */
public class FetchOnlyLoader
	extends BaseLoader
{
	private final String missingClass;

	private FetchOnlyLoader( String missingClass )
	{
		this.missingClass = missingClass;
	}

	/**
	 * The module's loader class by name, or a fetch-only loader when the module (className null)
	 * or the class is absent.
	 */
	public static BaseLoader newInstance( String className )
		throws Exception
	{
		// A null className gives a fetch-only loader straight away, and its journal text says the
		// module is not found.
		if( className != null )
		{
			try
			{
				return (BaseLoader)Class.forName( className ).getDeclaredConstructor().newInstance();
			}
			catch( ClassNotFoundException e )
			{
				logger.info( "No loader class " + className + ", the file is only booked" );
			}
		}
		return new FetchOnlyLoader( className );
	}

	@Override
	public ZipLoadIn getZipLoadIn( File file )
	{
		return new ZipLoadIn( this, file )
		{
			@Override
			public Object getRecord()
			{
				// Null at once means the file yields no records.
				return null;
			}
		};
	}

	@Override
	public DBLoadOut getDBLoadOut()
	{
		return new DBLoadOut( this )
		{
			@Override
			public void addRecord( Object record )
			{
			}
		};
	}

	@Override
	public void doLoad( Connection con, LoadIn loadIn )
		throws Exception
	{
		// clearHour is true, so this entry replaces the hour's earlier entries.
		journal( con, source, hour, "Records not loaded",
			( missingClass == null ? "Module " + source.getMid() + " is not found" : "The module has no loader class " + missingClass )
				+ ": the file of the hour is booked, its records are not loaded.", true );
	}

	/**
	 * Adds an entry to the journal of the source's hour (table of DefaultDataProcess); clearHour
	 * removes the hour's earlier entries first, as a new load of the hour does.
	 */
	public static void journal( Connection con, Source source, Calendar hour, String title, String text, boolean clearHour )
		throws Exception
	{
		// This instance is used only for its journal table helpers; its processing methods do
		// nothing.
		DefaultDataProcess process = new DefaultDataProcess()
		{
			@Override
			public void proccess( ProcessIn in, Connection con )
			{
			}

			@Override
			public DBProcessIn getDBProcessIn( Setup setup, Source source, Calendar loadCal, Connection con )
			{
				return null;
			}
		};
		// The date and hour of day of hour select the journal's day and hour.
		java.sql.Date dt = TimeUtils.convertCalendarToSqlDate( hour );
		int hh = hour.get( Calendar.HOUR_OF_DAY );
		if( clearHour )
		{
			process.clearErrorLog( con, dt, hh, source.getMid(), source.getId() );
		}
		PreparedStatement ps = process.getInsertErrorLog( con, dt, hh, source.getMid(), source.getId() );
		// The title and text bind to parameters 4 and 5 of the insert.
		ps.setString( 4, title );
		ps.setString( 5, text );
		ps.executeUpdate();
		ps.close();
	}
}
