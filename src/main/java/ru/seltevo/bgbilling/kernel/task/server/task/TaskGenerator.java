/*
 * Adds and removes rows in task_load (jobs to load data for a source at a given hour) and
 * task_proccess (jobs to process data for a mid and source at a given hour). Run as a scheduled
 * task, executeTask prepares statements on a pooled connection and adds a load job, for the hour
 * before the operating time, for every source active on that day. The public methods take a day
 * with a list of hour strings, or a single Calendar, and add or delete jobs for one source or for
 * every source of a mid. All of them share the PreparedStatement fields, so
 * createPreparedStatements must run first, either through executeTask or the Connection
 * constructor, and that connection must stay open while they are used.
 */
package ru.seltevo.bgbilling.kernel.task.server.task;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import ru.seltevo.bgbilling.kernel.task.server.TaskBase;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;

public class TaskGenerator
    extends TaskBase
{
    /**
     * These statements belong to the connection last passed to createPreparedStatements; every
     * executeTask call replaces them.
     */
    private PreparedStatement psSelectSourceList = null;
    private PreparedStatement psSelectSourceListMid = null;
    private PreparedStatement psInsertTaskLoad = null;
    private PreparedStatement psInsertTaskProccess = null;
    private PreparedStatement psDeleteTaskProccess = null;
    private PreparedStatement psDeleteTaskLoad = null;

    /**
     * Value written to the count column of every task_load row this class inserts.
     */
    private static final int COUNT = 3;

    /**
     *  Способ автоматической генерации задач на загрузку данных.
     *  false - (по умолчанию) - генерация задач только для источников с типами 1, 2
     *  true  - генерация задач для всех источников
     */
    private boolean generateForAll = false;
    
    /**
     * Action codes for the list methods; any other value matches no case and changes nothing.
     */
    public static final int ACTION_ADD = 0;
    public static final int ACTION_DEL = 1;
    
    @Override
    public String getDescription()
    {
        return defaultDescription+
                "Задача загрузки логов с источников. " +
                "Генерировать для всех: "+generateForAll+".";
    }

    /**
     * Used on the scheduled path; statements are prepared later, in executeTask.
     */
    public TaskGenerator()
    {
    }
    
    /**
     * The caller keeps ownership of con and must keep it open; if preparation fails the error is
     * only printed and the statement fields stay null.
     */
    public TaskGenerator(Connection con)
    {
        try
        {
            createPreparedStatements(con);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return;
        }
    }
    
    @Override
    protected void executeTask()
    {
        Connection con = setup.getDBConnectionFromPool();
        try
        {
            createPreparedStatements(con);
            
            // Example: an operating time of 14:20 becomes 13:20, and loadTaskAdd later clears it
            // to a 13:00 job for each source.
            Calendar time = getOperatingTime();
            time.add(Calendar.HOUR_OF_DAY, -1);
            
            loadTaskAdd(time);
        }
        catch (Exception e)
        {
            log.error(e.getMessage(), e);
        }
        finally
        {
            ServerUtils.closeConnection(con);
        }
    }
    
    private void createPreparedStatements(Connection con)
        throws SQLException
    {
        // A source is active on a day when date1 is null or not after it and date2 is null or not
        // before it; both parameters get the same day.
        String query =
            "SELECT id " +
            "FROM source " +
            "WHERE ( isNull(date1) or date1<=? ) " +
            "AND ( isNull(date2) or date2>=? ) ";

        // The source-type filter applies only to this general query; the per-mid query below never
        // filters by type.
        if(!generateForAll)
            query += "AND source_type IN ( 1, 2 )";

        psSelectSourceList = con.prepareStatement(query);

        query =
            "SELECT id " +
            "FROM source " +
            "WHERE ( isNull(date1) or date1<=? ) " +
            "AND ( isNull(date2) or date2>=? ) "+
            "and mid=?";
        psSelectSourceListMid = con.prepareStatement(query);

        query = "INSERT INTO task_load ( dt, param, count ) VALUES ( ?, ?, ? )";
        psInsertTaskLoad = con.prepareStatement(query);

        query = "INSERT INTO task_proccess ( mid, dt, param ) VALUES ( ?, ?, ? )";
        psInsertTaskProccess = con.prepareStatement(query);
        
        query = "DELETE FROM task_proccess WHERE mid=? AND dt=? AND param=?";
        psDeleteTaskProccess = con.prepareStatement(query);
        
        query = "DELETE FROM task_load WHERE dt=? AND param=?";
        psDeleteTaskLoad = con.prepareStatement(query);
    }

    
    /**
     * Hours arrive as strings; non-numbers and values outside 0..23 are skipped silently, and
     * unlike the other list methods these strings are not trimmed. Example: hours "0", "25", "x",
     * "7" give jobs at 00:00 and 07:00 of the given day.
     */
    public void loadTask(int action, Date date, int sourceID, List<String> hourss)
    {
        if (date== null || hourss== null) {
            return;
        }

        Calendar calendar = new GregorianCalendar();
        calendar.setTime(date);

        for(int h=0;h<hourss.size();h++)
        {
            int hh = Utils.parseInt(hourss.get(h), -1);
            if (hh > -1 && hh < 24)
            {
                // The same Calendar is reused for every hour; the callees clone it before clearing
                // minutes, so only its hour field changes between iterations.
                calendar.set(Calendar.HOUR_OF_DAY, hh);
                switch(action){
                    case ACTION_ADD:
                        loadTaskAdd(calendar, sourceID);
                        break;
                    case ACTION_DEL:
                        loadTaskDelete(calendar, sourceID);
                        break;
                }

            }
        }
    }


    public void loadTaskAll(int action, Date date, int mid, List<String> hours)
    {
        if (date== null || hours== null) {
            return;
        }

        Calendar calendar = new GregorianCalendar();
        calendar.setTime(date);

        for(int h=0;h<hours.size();h++)
        {
            String hValue = hours.get(h).trim();
            int hh = Utils.parseInt(hValue, -1);

            if (hh > -1 && hh < 24)
            {
                calendar.set(Calendar.HOUR_OF_DAY, hh);
                switch(action){
                    case ACTION_ADD:
                        loadTaskAllAdd(calendar, mid);
                        break;
                    case ACTION_DEL:
                        loadTaskAllDelete(calendar, mid);
                        break;
                }
            }
        }
    }

    /**
     * Создание задачи на загрузку данных за указанное время по списку устройств
     */
    private void loadTaskAdd(Calendar date)
    {
        if(date!=null){

            try
            {
                // Only the day part counts in the date comparison of the query.
                java.sql.Date sqlDate = new java.sql.Date(date.getTime().getTime());

                psSelectSourceList.setDate(1, sqlDate);
                psSelectSourceList.setDate(2, sqlDate);

                ResultSet rs = psSelectSourceList.executeQuery();
                while (rs.next())
                {
                    loadTaskAdd(date, rs.getInt(1));
                }
                rs.close();

            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }
    /**
     * Создание задачи на загрузку данных за указанное время
     */
    public void loadTaskAdd(Calendar date, int sourceID)
    {
        // The hour is truncated on a copy, so the caller's Calendar is not changed; the param
        // column receives the source id.
        if(date!=null)
        {
            try
            {
                date = clearMinSecMillisec(date);

                psInsertTaskLoad.setTimestamp( 1, new Timestamp(date.getTime().getTime()) );
                psInsertTaskLoad.setInt( 2, sourceID );
                psInsertTaskLoad.setInt( 3, COUNT );
                psInsertTaskLoad.executeUpdate();
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }


    /**
     * Создание задачи на загрузку данных за указанное время ВСЕ по лицевому
     */
    public void loadTaskAllAdd(Calendar date, int mid)
    {
        if(date!=null)
        {

            try
            {
                // The day is taken before truncation, which is harmless because truncation only
                // touches minutes and smaller fields.
                java.sql.Date sqlDate = new java.sql.Date(date.getTime().getTime());
                date = clearMinSecMillisec(date);
                Timestamp time = new Timestamp(date.getTime().getTime());
                psInsertTaskLoad.setTimestamp( 1, time );

                // Columns 1 and 3 are bound once; JDBC keeps bound parameters between executions,
                // so only the source id in column 2 changes per row.
                psInsertTaskLoad.setInt( 3, COUNT );

                psSelectSourceListMid.setDate(1, sqlDate);
                psSelectSourceListMid.setDate(2, sqlDate);
                psSelectSourceListMid.setInt(3, mid);

                ResultSet rs = psSelectSourceListMid.executeQuery();
                while (rs.next())
                {
                    psInsertTaskLoad.setInt( 2, rs.getInt(1) );
                    // All inserts share one try, so a failing insert stops the rows for the
                    // remaining sources of this mid.
                    psInsertTaskLoad.executeUpdate();
                }
                rs.close();

            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }
    /**
     * Удаление задачи на загрузку данных за указанное время
     * @param date - дата за которую необходимо отменить загрузку
     * @param source_id - id устройства лог
     */
    public void loadTaskDelete(Calendar date, int source_id)
    {
        if(date!=null)
        {
            try
            {
                // Deletes the load job at exactly this hour for this source; nothing happens if no
                // row matches.
                date = clearMinSecMillisec(date);
                Timestamp time = new Timestamp(date.getTime().getTime());
                psDeleteTaskLoad.setTimestamp( 1, time );
                psDeleteTaskLoad.setInt( 2, source_id );

                psDeleteTaskLoad.executeUpdate();

            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Удаление задач на загрузку данных за указанное время ВСЕ по лицевому
     * @param date - дата за которую необходимо отменить загрузку
     * @param mid - id лицевого
     */
    public void loadTaskAllDelete(Calendar date, int mid)
    {
        if(date!=null)
        {
            try
            {
                java.sql.Date sqlDate = new java.sql.Date(date.getTime().getTime());
                date = clearMinSecMillisec(date);
                Timestamp time = new Timestamp(date.getTime().getTime());
                // Like loadTaskAllAdd, the time is bound once and only the source id changes per
                // row; one failure stops the remaining deletes.
                psDeleteTaskLoad.setTimestamp( 1, time );


                psSelectSourceListMid.setDate(1, sqlDate);
                psSelectSourceListMid.setDate(2, sqlDate);
                psSelectSourceListMid.setInt(3, mid);

                ResultSet rs = psSelectSourceListMid.executeQuery();
                while (rs.next())
                {
                    psDeleteTaskLoad.setInt( 2, rs.getInt(1) );
                    psDeleteTaskLoad.executeUpdate();
                }
                rs.close();

            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }


    /**
     * Создание или удаление задач на обработку данных за указанные часы по источнику
     */
    public void processTask(int action, Date date, int mid, int sourceID, List<String> hours)
    {
        if (date== null || hours== null) {
            return; 
        }

        Calendar calendar = new GregorianCalendar();
        calendar.setTime(date);

        for(int h=0;h<hours.size();h++)
        {
            String value = hours.get(h).trim();
            int hh = Utils.parseInt(value, -1);

            if (hh > -1 && hh < 24)
            {
                calendar.set(Calendar.HOUR_OF_DAY, hh);

                switch(action){
                    case ACTION_ADD:
                        processTaskAdd(calendar, mid, sourceID);
                        break;
                    case ACTION_DEL:
                        processTaskDelete(calendar, mid, sourceID);
                        break;
                }                
            }    
        }
    }


    /**
     * Создание или удаление задач на обработку данных за указанные часы ВСЕ по лицевому
     */
    public void processTask(int action, Date date, int mid, List<String> hours)
    {
        if (date== null || hours== null) {
            return; 
        }

        Calendar calendar = new GregorianCalendar();
        calendar.setTime(date);

        for(int h=0;h<hours.size();h++)
        {
            String value = hours.get(h).trim();
            int hh = Utils.parseInt(value, -1);
            if (hh > -1 && hh < 24)
            {
                calendar.set(Calendar.HOUR_OF_DAY, hh);

                switch(action){
                    case ACTION_ADD:
                        processTaskAdd(calendar, mid);
                        break;
                    case ACTION_DEL:
                        processTaskDelete(calendar, mid);
                        break;
                }
            }
        }
    }

    /**
     * Создание задачи на обработку данных за указанное время ВСЕ по лицевому
     */
    public void processTaskAdd(Calendar date, int mid)
    {
        // Each source of the mid is passed to the three-argument overload, which catches its own
        // errors, so one failed insert does not stop the others.
        if (date!=null)
        {
            try
            {
                java.sql.Date sqlDate = new java.sql.Date(date.getTime().getTime());
                psSelectSourceListMid.setDate(1, sqlDate);
                psSelectSourceListMid.setDate(2, sqlDate);
                psSelectSourceListMid.setInt(3, mid);

                ResultSet rs = psSelectSourceListMid.executeQuery();

                while (rs.next())
                {
                    processTaskAdd(date, mid,rs.getInt(1));
                }
                rs.close();
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Создание задачи на обработку данных за указанное время
     */
    public void processTaskAdd(Calendar date, int mid, int param)
    {
        // param is stored as given; the overload above passes source ids in it.
        if (date!=null)
        {
            try
            {
                date = clearMinSecMillisec(date);
                
                psInsertTaskProccess.setInt( 1, mid );
                psInsertTaskProccess.setTimestamp( 2, new Timestamp(date.getTime().getTime()) );
                psInsertTaskProccess.setInt( 3, param );
                psInsertTaskProccess.executeUpdate();
                
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Удаление задачи на обработку данных за указанное время ВСЕ по лицевому
     * @param date - дата за которую необходимо отменить загрузку
     * @param mid - id лицевого
     */
    public void processTaskDelete(Calendar date, int mid)
    {
        // Mirrors processTaskAdd: one delete per source of the mid, each with its errors caught
        // separately.
        if (date!=null)
        {
            try
            {
                java.sql.Date sqlDate = new java.sql.Date(date.getTime().getTime());
                psSelectSourceListMid.setDate(1, sqlDate);
                psSelectSourceListMid.setDate(2, sqlDate);
                psSelectSourceListMid.setInt(3, mid);

                ResultSet rs = psSelectSourceListMid.executeQuery();

                while (rs.next())
                {
                    processTaskDelete(date, mid, rs.getInt(1) );
                }
                rs.close();
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Удаление задачи на обработку данных за указанное время
     * @param date - дата за которую необходимо отменить загрузку
     * @param mid - id лицевого
     */
    public void processTaskDelete(Calendar date, int mid, int param)
    {
        // Only rows matching mid, the exact hour and param are removed.
        if (date!=null)
        {
            try
            {
                date = clearMinSecMillisec(date);
                Timestamp time = new Timestamp(date.getTime().getTime());
                psDeleteTaskProccess.setInt( 1, mid );
                psDeleteTaskProccess.setTimestamp( 2, time );
                psDeleteTaskProccess.setInt( 3, param );
                psDeleteTaskProccess.executeUpdate();

            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }


    /**
     * Works on a clone so the caller's Calendar is untouched; cleared fields count as zero when
     * the time is recomputed, so 13:47:12.500 becomes 13:00:00.000 of the same day.
     */
    private Calendar clearMinSecMillisec(Calendar time)
    {
        Calendar dateHH = (Calendar)time.clone();
        dateHH.clear(Calendar.MILLISECOND);
        dateHH.clear(Calendar.SECOND);
        dateHH.clear(Calendar.MINUTE);
        
        return dateHH;
    }

    @Override
    protected boolean initTask()
    {
        // Any setting greater than 0 enables generation for all source types; a missing setting
        // gives -1, which keeps the filter on types 1 and 2.
        generateForAll = taskSetup.getInt("generate.for.all", -1) > 0;
        
        return true;
    }
    
}
