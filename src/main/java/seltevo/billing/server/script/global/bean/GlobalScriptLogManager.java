/*
 * Stores and reads reports of global script runs in per-month log tables. writeLog builds a text
 * report from the run's timing, standard output, error output and exception text, raises an alarm
 * when error or exception text is non-blank, creates the current month's table if needed and
 * inserts one row stamped with the finish time. getScriptLogList reads rows back from the table of
 * the start date's month, filtered by whole days and optionally paged. Both methods take a pooled
 * connection and close it in their finally block.
 */
package seltevo.billing.server.script.global.bean;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.admin.errorlog.AlarmSender;
import seltevo.billing.server.admin.errorlog.bean.AlarmErrorMessage;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Page;

public class GlobalScriptLogManager
{

	/**
	 * Copies the current row's time, title and data columns into a new log entry; the caller moves
	 * the cursor.
	 */
	private GlobalScriptLog getScriptLogFromRS(ResultSet rs) throws SQLException
	{
		GlobalScriptLog result = new GlobalScriptLog();

		result.setTime(TimeUtils.convertTimestampToDate(rs.getTimestamp("time")));
		result.setTitle(rs.getString("title"));
		result.setData(rs.getString("data"));

		return result;
	}

	/**
	 * Получаем список для заданного периода
	 * @param start начало периода
	 * @param end конец периода, может быть null
	 * @param page страница выборки
	 */
	public List<GlobalScriptLog> getScriptLogList(Date start, Date end, Page page)
	{
		List<GlobalScriptLog> result = new ArrayList<GlobalScriptLog>();

		// A null start returns an empty list without touching the database.
		if (start == null)
		{
			return result;
		}
		// Only the month table of start is read, so a range that reaches into later months returns
		// rows from the start month alone.
		String table = ServerUtils.getMonthTableName("log_gscript_process", start);
		Connection con = Setup.getSetup().getDBTrashOrMasterConnectionFromPool(table);

		try
		{
			// A missing month table yields an empty list, and the page is left untouched.
			if (ServerUtils.tableExists(con, table))
			{
				// SQL_CALC_FOUND_ROWS makes MySQL keep the row total before LIMIT for a later
				// FOUND_ROWS() on this connection; page.processFoundRows is given the same
				// connection after the read.
				StringBuffer query = new StringBuffer("SELECT SQL_CALC_FOUND_ROWS * FROM ");
				query.append(table);

				// TO_DAYS compares dates only, so both ends include whole days: a start of 15:00
				// still matches rows from 08:00 that day.
				query.append(" WHERE TO_DAYS(time)>=TO_DAYS('");
				query.append(TimeUtils.formatSQLDate(start));

				if (end != null)
				{
					query.append("') AND TO_DAYS(time)<=TO_DAYS('");
					query.append(TimeUtils.formatSQLDate(end));

					query.append("')");
				}
				else
				{
					query.append("')");
				}

				query.append(" ORDER BY time ");

				// без положительного размера страницы выборка не ограничивается
				if (page != null && page.getPageSize() > 0)
					query.append(page.sqlLimit());

				PreparedStatement ps = con.prepareStatement(query.toString(), Statement.RETURN_GENERATED_KEYS);

				ResultSet rs = ps.executeQuery();

				while (rs.next())
					result.add(getScriptLogFromRS(rs));

				rs.close();
				ps.close();

				// Runs whenever a page is given, even when no LIMIT was added because the page
				// size was not positive.
				if (page != null)
					page.processFoundRows(con);
			}
		}
		catch (SQLException e)
		{
			// SQL errors are printed, and the rows collected so far are still returned.
			e.printStackTrace();
		}
		finally
		{
			ServerUtils.closeConnection(con);
		}

		return result;
	}

	/**
	 * Пишем лог отработки скрипта
	 * @param functionName название скрипта
	 * @param out содержимое вывода std
	 * @param err содержимое вывода error
	 * @param ex логи ошибок
	 * @param startTime время начала работы скрипта
	 * @return log
	 * @throws BGException
	 */
	public String writeLog(String functionName, String out, String err, String ex, Calendar startTime) throws BGException
	{
		// This single moment is the stop time, the row timestamp and the month that picks the
		// target table.
		Calendar now = new GregorianCalendar();

		// out, err and ex must be non-null, because their lengths size the buffer.
		StringBuilder report = new StringBuilder(out.length() + err.length() + ex.length() + 200);

		report.append("GENERATE_TIME: ");
		report.append(TimeUtils.format(startTime, "dd.MM.yy HH:mm:ss"));
		report.append("\nEXECUTION_STOP_TIME: ");
		report.append(TimeUtils.format(now, "dd.MM.yy HH:mm:ss"));
		report.append("\nPROCESS_TIME: ");
		// The process time is in milliseconds: a start at 10:00:00.000 and a stop at 10:00:02.500
		// give 2500.
		report.append(now.getTimeInMillis() - startTime.getTimeInMillis());

		report.append("\n\nOUT:\n");
		report.append(out);

		if (Utils.notBlankString(err))
		{
			report.append("\n\nERROR:\n");
			report.append(err);
		}

		if (Utils.notBlankString(ex))
		{
			report.append("\n\nEXCEPTIONS:\n");
			report.append(ex);
		}

		// The alarm is raised before the database write, so it goes out even if storing the report
		// fails; whether it is sent for this key and moment is decided by
		// AlarmSender.needAlarmSend.
		if (Utils.notBlankString(ex) || Utils.notBlankString(err))
		{
			String key = "bgbs.global.script.error";
			long time = System.currentTimeMillis();
			AlarmErrorMessage message = new AlarmErrorMessage(key, "Ошибка работы глобального BGBS скрипта", report.toString());

			if (AlarmSender.needAlarmSend(key, time, 0))
				AlarmSender.sendAlarm(message, time);
		}

		// записываем в базу
		String tableName = ServerUtils.getMonthTableName("log_gscript_process", now.getTime());

		// The table comes from the finish time, so a run that starts on the last evening of a
		// month and ends after midnight is logged under the new month.
		Connection trashCon = Setup.getSetup().getDBTrashOrMasterConnectionFromPool(tableName);
		try
		{
			// The month table is created on first use with the columns that getScriptLogList
			// reads.
			if (!ServerUtils.tableExists(trashCon, tableName))
			{
				String query = new StringBuilder("CREATE TABLE ").append(tableName)
						.append("( time DATETIME NOT NULL, ")
						.append("  title VARCHAR(250) NOT NULL, ")
						.append("  data LONGTEXT NOT NULL )")
						.toString();

				Setup.getSetup().checkAndCreatePeriodicTableName(trashCon, tableName, query);
			}

			String query = new StringBuilder("INSERT INTO ").append(tableName).append(" (time, title, data) VALUES (?, ?, ?)").toString();

			PreparedStatement ps = trashCon.prepareStatement(query);

			ps.setTimestamp(1, TimeUtils.convertCalendarToTimestamp(now));
			ps.setString(2, functionName);
			ps.setString(3, report.toString());

			ps.executeUpdate();
			ps.close();

		}
		catch (Exception e)
		{
			// Any failure, including table creation, is rethrown as BGException after any alarm
			// has already been handled.
			throw new BGException(e);
		}
		finally
		{
			ServerUtils.closeConnection(trashCon);
		}

		// The caller gets the same report text that was stored.
		return report.toString();
	}
}
