/*
 * Counts web requests per contract per day and decides whether another request still fits the
 * daily limit. Counts live in web_request_count, one row per cid holding a date and a count;
 * limits live in web_request_limit. A limit resolves to the stored value, or to
 * web.max.day.request.count (default 0) when the row is missing or negative, and 0 means no limit.
 * Each method takes its own pooled connection and returns it in finally. SQL errors are printed,
 * and the method returns whatever its result held at that point.
 */
package seltevo.billing.server;

import seltevo.billing.common.TimeUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Calendar;
import java.util.GregorianCalendar;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;

/**
 * класс для хранения в базе данных количества веб-запросов.
 *
 */
public final class WebRequestCounter
{
    private static final String TABLE_NAME = "web_request_count";

    /**
     * getRequestLimit(cid) returns this when no limit row exists; a negative stored limit has the
     * same meaning.
     */
    public static final int LIMIT_BY_CONFIG = -1;
    /**
     * A resolved limit of 0 skips counting entirely.
     */
    public static final int LIMIT_UNLIMIT = 0;

    private Setup setup;

    /**
     * Read once in the constructor, so a later config change is not seen by this instance.
     */
    private int maxRequestCount = 0;

    public WebRequestCounter(Setup setup)
    {
        this.setup = setup;
        maxRequestCount = setup.getInt("web.max.day.request.count", 0);

    }

    /**
     * Returns true when this request still fits today's limit and, in that case, stores the new
     * count; a refused request leaves the row untouched. Example: limit 3 and a row for today with
     * count 3 gives count 4, 4<=3 is false, false is returned and the count stays 3. A row dated
     * yesterday with count 50 gives count 1, true, and the row becomes today with 1.
     */
    public boolean checkRequestCount(int cid)
    {boolean result = true;
    // The lock on this instance keeps the read of the count and its write-back together for
    // callers of this method on the same object; checkRequestCount2 does not take it.
    synchronized (this)
    {
        Connection con = setup.getDBConnectionFromPool();
        try
        {
            //
            // получим лимит в единицу времени (1 день) на веб-запросы по договору cid
            //
            PreparedStatement getWebRequestLimitPS = con.prepareStatement("SELECT lim FROM web_request_limit WHERE cid=?");

            PreparedStatement getRequestCountPS = con.prepareStatement("SELECT date, count FROM "+TABLE_NAME+" WHERE cid=?");
            PreparedStatement updateRequestCountPS = con.prepareStatement("UPDATE "+TABLE_NAME+" SET date=?, count=? WHERE cid=?");
            // All four statements are prepared up front, whether used or not, and are closed
            // together at the end of the try.
            PreparedStatement insertRequestCountPS = con.prepareStatement("INSERT INTO "+TABLE_NAME+" (date, count, cid) VALUES (?, ?, ?)", Statement.NO_GENERATED_KEYS);

            //
            // получим лимит на эти веб-запросы
            //
            getWebRequestLimitPS.setInt(1, cid);
            // Example with config limit 100: a stored -1 resolves to 100, a stored 5 stays 5, and
            // no row gives 100.
            ResultSet rs = getWebRequestLimitPS.executeQuery();
            int requestCount;
            if (rs.next())
            {
                // лимит получен
                requestCount = rs.getInt(1);
                if (requestCount < 0)
                {
                    // в формате записи в таблицу лимитов: отрицательный лимит значит "определяется по конфигу"
                    requestCount = maxRequestCount;
                }
            }
            else
            {
                // лимит не получен, применяем значение по умолчанию
                requestCount = maxRequestCount;
            }
            rs.close();

            if (requestCount == 0)
            {
                // 0-й лимит означает "без ограничений"
                result = true;
            }
            else
            {
                //
                // в соответствии с полученным лимитом вычислим, не исчерпан ли уже лимит на веб-запросы сегодня?
                //
                int count;
                Calendar date = new GregorianCalendar();
                boolean recordIs;
                getRequestCountPS.setInt(1, cid);
                rs = getRequestCountPS.executeQuery();
                if (rs.next())
                {
                    // запись в базе найдена, получим дату и число запросов
                    recordIs = true;
                    Calendar lastDate = TimeUtils.convertDateToCalendar(rs.getDate(1));
                    int lastCount = rs.getInt(2);
                    // The daily reset happens here: the first request on a new day finds an older
                    // date and starts again at 1.
                    if (TimeUtils.dateEqual(date, lastDate))
                    {
                        // дата одинаковая - текущее количество можно увеличить на 1
                        count = lastCount+1;
                    }
                    else
                    {
                        // дата отличается - новое значение
                        count = 1;
                    }
                }
                else
                {
                    // записи в базе нет (первый запрос)
                    recordIs = false;
                    count = 0;
                }

                rs.close();

                // результат
                result = count<=requestCount;
                if (result)
                {
                    // если текущее количество меньше или равно лимиту,
                    // то обновим в базе счетчик запросов для этого cid
                    PreparedStatement ps;
                    if (recordIs)
                    {
                        ps = updateRequestCountPS;
                    }
                    else
                    {
                        ps = insertRequestCountPS;
                    }
                    // The current date is written each time, so the row holds the day of its
                    // latest accepted request.
                    ps.setDate(1, TimeUtils.convertCalendarToSqlDate(date));
                    ps.setInt(2, count);
                    ps.setInt(3, cid);
                    ps.executeUpdate();
                }
            }
            getWebRequestLimitPS.close();

            getRequestCountPS.close();
            updateRequestCountPS.close();
            insertRequestCountPS.close();
        }
        catch (Exception e)
        {
            // Because result starts as true, a failure before the comparison lets the request
            // through.
            e.printStackTrace();
        }
        finally
        {
            ServerUtils.closeConnection(con);
        }
    }// synchronized
    return result;
    }

    /**
     * Same decision and write-back as checkRequestCount, but each statement is prepared only when
     * needed and closed right after use. No lock is taken, so concurrent calls for one cid can
     * read the same count.
     */
    public boolean checkRequestCount2(int cid)
    {
        boolean result = true;
            Connection con = setup.getDBConnectionFromPool();

            try
            {
                //
                // получим лимит в единицу времени (1 день) на веб-запросы по договору cid
                //
                PreparedStatement ps = con.prepareStatement("SELECT lim FROM web_request_limit WHERE cid=?");
                ps.setInt(1, cid);
                ResultSet rs = ps.executeQuery();
                int requestCount;
                if (rs.next())
                {
                    // лимит получен
                    requestCount = rs.getInt(1);
                    if (requestCount < 0)
                    {
                        // в формате записи в таблицу лимитов: отрицательный лимит значит "определяется по конфигу"
                        requestCount = maxRequestCount;
                    }
                }
                else
                {
                    // лимит не получен, применяем значение по умолчанию
                    requestCount = maxRequestCount;
                }
                rs.close();
                ps.close();
                if (requestCount == 0)
                {
                    // 0-й лимит означает "без ограничений"
                    result = true;
                }
                else
                {
                    //
                    // в соответствии с полученным лимитом вычислим, не исчерпан ли уже лимит на веб-запросы сегодня?
                    //
                    int count;
                    Calendar date = new GregorianCalendar();
                    boolean recordIs;
                    ps = con.prepareStatement("SELECT date, count FROM "+TABLE_NAME+" WHERE cid=?");
                    ps.setInt(1, cid);
                    rs = ps.executeQuery();
                    if (rs.next())
                    {
                        // запись в базе найдена, получим дату и число запросов
                        recordIs = true;
                        Calendar lastDate = TimeUtils.convertDateToCalendar(rs.getDate(1));
                        int lastCount = rs.getInt(2);
                        if (TimeUtils.dateEqual(date, lastDate))
                        {
                            // дата одинаковая - текущее количество можно увеличить на 1
                            count = lastCount+1;
                        }
                        else
                        {
                            // дата отличается - новое значение
                            count = 1;
                        }
                    }
                    else
                    {
                        // записи в базе нет (первый запрос)
                        recordIs = false;
                        count = 0;
                    }
                    rs.close();
                    ps.close();
                    // результат
                    result = count<=requestCount;
                    if (result)
                    {
                        // если текущее количество меньше или равно лимиту,
                        // то обновим в базе счетчик запросов для этого cid
                        if (recordIs)
                        {
                            ps = con.prepareStatement("UPDATE "+TABLE_NAME+" SET date=?, count=? WHERE cid=?");
                        }
                        else
                        {
                            ps = con.prepareStatement("INSERT INTO "+TABLE_NAME+" (date, count, cid) VALUES (?, ?, ?)", Statement.NO_GENERATED_KEYS);
                        }
                        ps.setDate(1, TimeUtils.convertCalendarToSqlDate(date));
                        ps.setInt(2, count);
                        ps.setInt(3, cid);
                        ps.executeUpdate();
                        ps.close();
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                 // Returns the current result: true if the failure came before the comparison.
                 return result;
            }
            finally
            {
                ServerUtils.closeConnection(con);
            }
            return result;
    }

    /**
     * Returns the stored limit as is, without resolving negative values to the config limit. It
     * returns -1 (LIMIT_BY_CONFIG) when no row exists or the query fails.
     */
    public int getRequestLimit(int cid)
    {
        int result = LIMIT_BY_CONFIG;

        Connection con = setup.getDBConnectionFromPool();
        try
        {
            PreparedStatement ps = con.prepareStatement("SELECT lim FROM web_request_limit WHERE cid=?");
            ps.setInt(1, cid);
            ResultSet rs = ps.executeQuery();
            if (rs.next())
            {
                result = rs.getInt(1);
            }
            rs.close();
            ps.close();
        }
        catch (SQLException e)
        {
            e.printStackTrace();
            return result;
        }
        finally
        {
            ServerUtils.closeConnection(con);
        }
        return result;
    }

    /**
     * Writes the daily limit for cid into web_request_limit: an update first, and an insert only
     * when no row was changed.
     */
    public void updateRequestCount(int cid, int count)
    {
        Connection con = setup.getDBConnectionFromPool();
        try
        {
            PreparedStatement ps = con.prepareStatement("UPDATE web_request_limit SET lim=? WHERE cid=?");
            ps.setInt(1, count);
            ps.setInt(2, cid);
            // executeUpdate returns the number of changed rows; 0 means cid has no limit row yet.
            if (ps.executeUpdate() <= 0)
            {
                ps.close();
                ps = con.prepareStatement("INSERT INTO web_request_limit ( cid, lim ) VALUES (?,?)");
                ps.setInt(1, cid);
                ps.setInt(2, count);
                ps.executeUpdate();
                ps.close();
            }
        }
        catch (SQLException e)
        {
            e.printStackTrace();
        }
        finally
        {
            ServerUtils.closeConnection(con);
        }
    }

    /**
     * сбросить значение запросов.
     */
    public void unblock(int cid)
    {
        // Sets the count to 0 but keeps the stored date. A contract with no count row is left
        // without one.
        Connection con = setup.getDBConnectionFromPool();
        try
        {
            PreparedStatement ps = con.prepareStatement("UPDATE web_request_count SET count=0 WHERE cid=?");
            ps.setInt(1, cid);
            ps.executeUpdate();
            ps.close();
        }
        catch (SQLException e)
        {
            e.printStackTrace();
        }
        finally
        {
            ServerUtils.closeConnection(con);
        }
    }

    /**
     * Returns today's stored count for cid: 0 when there is no row, when the row is from another
     * day, or when the query fails.
     */
    public int getRequestCount(int cid)
    {
        int count = 0;
        Connection con = setup.getDBConnectionFromPool();
        try
        {
            PreparedStatement ps = con.prepareStatement("SELECT date, count FROM web_request_count WHERE cid=?");
            ps.setInt(1, cid);
            ResultSet rs = ps.executeQuery();
            if (rs.next())
            {
                Calendar lastDate = TimeUtils.convertDateToCalendar(rs.getDate(1));
                int lastCount = rs.getInt(2);
                if (TimeUtils.dateEqual(new GregorianCalendar(), lastDate))
                {
                    count = lastCount;
                }
            }
            rs.close();
            ps.close();
        }
        catch (SQLException e)
        {
            e.printStackTrace();
            return count;
        }
        finally
        {
            ServerUtils.closeConnection(con);
        }
        return count;
    }

    /**
     * Получить лимит веб-запросов из конфига.
     */
    public int getRequestLimit()
    {
        // The config limit from web.max.day.request.count, not a per-contract value.
        return maxRequestCount;
    }

    /**
     * Обнулить количество запросов
     */
    public void zeroRuestCount(int cid)
    {
        // Unlike unblock, this also sets the date to today and inserts a row when none exists. The
        // next checkRequestCount therefore finds a same-day row with 0 and counts 1.
        Connection con = setup.getDBConnectionFromPool();
        try
        {
            PreparedStatement getRequestCountPS = con.prepareStatement("SELECT date, count FROM "+TABLE_NAME+" WHERE cid=?");
            PreparedStatement updateRequestCountPS = con.prepareStatement("UPDATE "+TABLE_NAME+" SET date=?, count=? WHERE cid=?");
            PreparedStatement insertRequestCountPS = con.prepareStatement("INSERT INTO "+TABLE_NAME+" (date, count, cid) VALUES (?, ?, ?)", Statement.NO_GENERATED_KEYS);

            PreparedStatement ps = getRequestCountPS;

            ps.setInt(1, cid);
            ResultSet rs = ps.executeQuery();
            // The select only decides between update and insert; its columns are never read.
            if (rs.next())
            {
                ps = updateRequestCountPS;
            }
            else
            {
                ps = insertRequestCountPS;
            }
            ps.setDate(1, TimeUtils.convertCalendarToSqlDate(new GregorianCalendar()));
            ps.setInt(2, 0);
            ps.setInt(3, cid);
            ps.executeUpdate();

            getRequestCountPS.close();
            updateRequestCountPS.close();
            insertRequestCountPS.close();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        finally
        {
            ServerUtils.closeConnection(con);
        }
    }

}
