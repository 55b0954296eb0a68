package seltevo.billing.server.load;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Класс описывающий путь, размер и время модификации
 * файла для заданной даты
 * 
 */
public class FileInfo
{
    /**
     * -1 means unknown, and needLoadFile relies on it.
     */
    private long 	sourceSize 	= -1;
    private long 	dbSize 		= -1;

    private long 	sourceTime 	= -1;
    private long 	dbTime 		= -1;

    private Calendar calendar;

    private File file;

    public FileInfo(Calendar calendar)
    {
        // The calendar is cloned so that zeroing minutes and seconds does not change the caller's
        // calendar.
        setCalendar( (Calendar) calendar.clone());
    }

    /**
     * Получить путь к файлу на источнике (yyyy/mm)
     * @param fs -сепаратор
     * @return yyyy/mm
     */
    public String getPath(String fs)
    {
        if( fs == null)
            fs = System.getProperty( "file.separator");

        // The separator is quoted so SimpleDateFormat emits it literally. A null separator uses
        // the platform one.
        return format( "yyyy'"+fs+"'MM");
    }

    /**
     * Получить имя файла
     * @return dd_HH имя файла
     */
    public String getFileName()
    {
        // For example, hour 7 of day 5 gives "05_07". The source file is that name plus ".zip".
        return format( "dd'_'HH");
    }

    public String getLocalFileName()
    {
        return format( "yyyy'_'MM'_'dd'_'HH");
    }

    /**
     * Получить календарь запроса
     * @return
     */
    public Calendar getCalendar()
    {
        return calendar;
    }

    /**
     * Получить дату запроса
     * @return
     */
    public Date getDate()
    {
        return calendar.getTime();
    }

    /**
     * Получить час запроса
     * @return
     */
    public String getSQLHourString()
    {
        return format( "HH");
    }

    /**
     * Получить строковое представление даты запроса (yyyy-mm-dd)
     * @return
     */
    public String getSQLDateString()
    {
        return format( "yyyy'-'MM'-'dd");
    }

    /**
     * Получить строковое представление даты запроса (yyyy-mm-dd HH':00:00')
     * @return
     */
    public String getSQLDateTimeString()
    {
        return format( "yyyy'-'MM'-'dd HH':00:00'");
    }

    /**
     * Получить строковое представление даты запроса (yyyyMMdd)
     * @return
     */
    public String getYYYYMMDD()
    {
        return format( "yyyyMMdd");
    }

    /**
     * Получить строковое представление даты запроса (yyyyMM)
     * @return
     */
    public String getYYYYMM()
    {
        return format( "yyyyMM");
    }

    /**
     * Размер файла на источнике
     * @return
     */
    public long getSourceSize()
    {
        return sourceSize;
    }

    /**
     * Время модификации файла
     * @return
     */
    public long getSourceTime()
    {
        return sourceTime;
    }

    /**
     * Получить файл
     * @return
     */
    public File getFile()
    {
        return file;
    }

    public void setDbSize(long size)
    {
        dbSize = size;
    }

    public void setDbTime(long time)
    {
        dbTime = time;
    }

    public void setSourceSize(long size)
    {
        sourceSize = size;
    }

    public void setSourceTime(long time)
    {
        sourceTime = time;
    }

    public void setFile(File file)
    {
        this.file = file;
    }

    public void setCalendar(Calendar calendar)
    {
        this.calendar = calendar;
        if( calendar == null)
            return;

        // This gives hour granularity: minutes and seconds are zeroed, and milliseconds are left
        // as they were.
        this.calendar.set( Calendar.MINUTE, 0);
        this.calendar.set( Calendar.SECOND, 0);
    }

    public boolean needLoadFile()
    {
        // Returns true when both source size and time are known. The db values are not compared.
        if( sourceSize != -1 && sourceTime != -1)
            return true;
        return false;
    }

    @Override
    public String toString()
    {
        return "path = "+getPath( null)+";  fileName = "+getFileName()+" "+
               "sourceSize = "+sourceSize+"; sourceTime = "+sourceTime;
    }

    private String format(String pattern)
    {
        // All formatted getters return null while no calendar is set.
        if( calendar == null)
            return null;
        // A new formatter is made per call, as SimpleDateFormat is not safe to share between
        // threads.
        DateFormat dateFormat = new SimpleDateFormat( pattern);
        return dateFormat.format( calendar.getTime());
    }

    /**
     * @return the dbSize
     */
    public long getDbSize()
    {
        return dbSize;
    }

    /**
     * @return the dbTime
     */
    public long getDbTime()
    {
        return dbTime;
    }

}
