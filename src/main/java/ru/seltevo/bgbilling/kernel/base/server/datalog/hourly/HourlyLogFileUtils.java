package ru.seltevo.bgbilling.kernel.base.server.datalog.hourly;

import seltevo.billing.server.admin.errorlog.AlarmSender;
import seltevo.billing.server.admin.errorlog.bean.AlarmErrorMessage;

import java.io.File;
import java.io.FilenameFilter;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

import ru.seltevo.common.ParameterMap;

/**
 * Finds hourly data log files under a per-source directory that is split by date, and reports
 * which hours of a month have files.
 */
public class HourlyLogFileUtils {

    private static final Logger log = Logger.getLogger( HourlyLogFileUtils.class );

    /**
     * Layout used for writing and for the monthly scan. Reading for an hour searches this layout
     * and directoryTemplate2.
     */
    private static String directoryTemplate = "yyyy/yyyy-MM/yyyy-MM-dd";

    private static String directoryTemplate2 =  "yyyy/MM/dd";

    /**
     * Поиск файлов лога по пути для заданного часа
     *
     * @param path путь файла лога
     * @param hour Дата файла
     * @return список файлов заданного часа
     */

    public static final List<File> getLogFile( File path, Calendar hour ) {
        return getLogFiles( path, hour );
    }

    /**
     * Поиск файлов лога по пути для заданного часа
     *
     * @param setup настройки модуля Setup.getSetup()
     * @param key Ключ для получения пути к файлу лога из setup
     * @param sourceId Код источника
     * @param hour Дата файла
     * @return список файлов заданного часа
     */
    public static final List<File> getLogFile( ParameterMap setup, String key, int sourceId, Calendar hour ) {
        String path = getPath( setup, key, sourceId );

        return getLogFiles( new File( path ), hour );
    }


    private final static List<File> getLogFiles( File path, Calendar hour ) {
        // Both date layouts are searched, so files for the same hour in either tree are returned
        // together.
        File dir = new File( path, new SimpleDateFormat( directoryTemplate ).format( hour.getTime() ) );
        File dir2 = new File( path, new SimpleDateFormat( directoryTemplate2 ).format( hour.getTime() ) );

        return getLogFiles( hour, dir, dir2 );
    }

    private static List<File> getLogFiles( Calendar hour, File ... dirs ) {
        List<File> result = new ArrayList<File>();
        Date hr = hour.getTime();
        // Three name forms are accepted, each matched against the whole name: exactly "log_HH";
        // "log_" + yyyy-MM-dd-HH followed by anything, which includes the ".NNN.bgdl" names from
        // getNextFileToWrite; or any name that contains yyyy-MM-dd.HH.
        final Pattern pattern = Pattern.compile(
                "(log_" + new SimpleDateFormat( "HH" ).format( hr ) + ")|"
              + "(log_" + new SimpleDateFormat( "yyyy-MM-dd-HH" ).format( hr ) + ".*)|"
              + "(.*" + new SimpleDateFormat( "yyyy-MM-dd'\\.'HH" ).format( hr ) + ".*)" );

        for( File dir : dirs ) {
            try {
                if( dir.exists() && dir.isDirectory() ) {
                    FilenameFilter logFileFilter = new FilenameFilter() {

                        @Override
                        public boolean accept( File dir, String name ) {
                            // Names starting with "tmp" or ending with "data" are excluded even
                            // when they match the pattern.
                            if( !name.startsWith( "tmp" ) && !name.endsWith( "data" ) && pattern.matcher( name ).matches() ) {
                                return true;
                            }
                            return false;
                        }
                    };

                    File[] found = dir.listFiles( logFileFilter );

                    // listFiles returns null on an I/O error, and that case is treated as an empty
                    // directory.
                    result.addAll( Arrays.asList( found != null ? found : new File[0] ) );
                }
            }
            catch( Exception e ) {
                // A failure on one directory is logged, and the remaining directories are still
                // searched.
                log.error( e.getMessage(), e );
            }

        }

        // Sorting is by bare file name, so files from both layouts interleave. The zero-padded
        // counter keeps .000 < .001 < ... < .999, but ".1000" sorts before ".999".
        Collections.sort( result, new Comparator<File>() {
            @Override
            public int compare( File o1, File o2 ) {
                return o1.getName().compareTo( o2.getName() );
            }
        } );

        return result;
    }


    /**
     * Получить отметки о существующих лог-файлах за месяц
     *
     * @param setup настройки модуля Setup.getSetup()
     * @param key Ключ для получения пути к файлу лога из setup
     * @param month месяц
     * @param sourceId Код источника
     * @return массив по дням месяца, в каждом элементе битовая маска часов, за которые есть лог
     */
    public static final int[] getLogExistsForMonth( ParameterMap setup, String key, Date month, int sourceId ) {
        // Element day-1 holds a bit mask in which bit h is set when a file for hour h exists.
        // Example: files for hours 0 and 13 on day 5 give result[4] = 1 | 8192 = 8193.
        int[] result = new int[31];

        // Only the yyyy/yyyy-MM/yyyy-MM-dd tree is scanned here. Files stored under the yyyy/MM/dd
        // layout are not counted.
        File dir = new File( getPath( setup, key, sourceId ), new SimpleDateFormat( "yyyy/yyyy-MM" ).format( month.getTime() ) );

        if( !dir.exists() ) {
            return result;
        }

        // A day directory must be named by a date in the requested month; other entries are
        // skipped.
        Pattern patternDay = Pattern.compile( ".*" + new SimpleDateFormat( "yyyy-MM" ).format( month ) + "-\\d{2}" );
        // Captures the day and the hour. The separator may be '-' or '.'. find() is used, so the
        // date may appear anywhere in the name.
        Pattern patternHour = Pattern.compile( ".*" + new SimpleDateFormat( "yyyy-MM" ).format( month ) + "-(\\d{2})[-|\\.](\\d{2})\\.*" );

        for( File dayDir : dir.listFiles() ) {
            List<String> dayFiles = new ArrayList<String>();


            try {
                if( dayDir.exists() && dayDir.isDirectory() && patternDay.matcher( dayDir.getName() ).matches() ) {

                    for( String fileName : dayDir.list() ) {
                        Matcher m = patternHour.matcher( fileName );
                        if( !fileName.startsWith( "tmp" ) && !fileName.endsWith( "data" ) ) {
                            m = patternHour.matcher( fileName );
                            if( m.find() ) {
                                // The day is taken from the file name, not from the directory. A
                                // day outside 01..31 throws, and the rest of that day directory is
                                // skipped after logging.
                                int day = Integer.valueOf( m.group( 1 ) );
                                int hour = Integer.valueOf( m.group( 2 ) );

                                result[ day - 1 ] |= 1 << hour;
                            }
                        }
                    }
                }
            }
            catch( Exception e ) {
                log.error( e.getMessage(), e );
            }

            Collections.sort( dayFiles );
        }

        return result;
    }

    @Deprecated
    public static final synchronized File getNextFileToWrite( ParameterMap setup, int sourceId, Calendar hour, int[] idRef ) {
        return getNextFileToWrite( setup, "log.dir", sourceId, hour, idRef );
    }

    /**
     * Найти следующий свободный к записи файл лога
     *
     * @param setup Настройки модуля
     * @param logDirParamName Ключ пути для получения из setup
     * @param sourceId Код источника
     * @param hour Дата файла лога. Часть даты от часа кладется в имя файла
     * @param idRef id файла, который вернулся
     * @return Найденный файл
     */
    public static final synchronized File getNextFileToWrite( ParameterMap setup, String logDirParamName, int sourceId, Calendar hour, int[] idRef ) {
        File result = null;
        Date hr = hour.getTime();
        DateFormat dateFormat = new SimpleDateFormat( directoryTemplate );
        String hourString = new SimpleDateFormat( "yyyy-MM-dd-HH" ).format( hr );

        StringBuilder path = new StringBuilder();
        path.append( setup.get( logDirParamName, null ) );
        path.append( File.separator + "source_" );
        path.append( sourceId );
        path.append( File.separator );
        path.append( dateFormat.format( hr ) );

        File dir = new File( path.toString() );
        DecimalFormat df = new DecimalFormat( "000" );

        try {
            // The result of mkdirs is ignored. If the directory is still missing, createNewFile
            // throws, and that is handled below.
            dir.mkdirs();
            int i;

            // Probing stops at 10000 even if that file exists.
            for( i = 0; ( result = new File( dir, "log_" + hourString + "." + df.format( i ) + ".bgdl" ) ).exists() && i < 10000; i++ ) {
                // перебор номеров до первого несуществующего файла
            }

            result.createNewFile();

            // idRef[0] is set only on success. On failure, idRef is untouched and the returned
            // File may not exist on disk.
            idRef[ 0 ] = i;
            if( log.isDebugEnabled() ) {
                log.debug( "Next log file: " + result.getAbsolutePath() );
            }
        }
        catch( Exception e ) {
            log.error( e.getMessage(), e );

            String key = "error.create.datalog.file";
            long time = System.currentTimeMillis();

            // The alarm is sent only when AlarmSender allows it for this key and time.
            if( AlarmSender.needAlarmSend( key, time, 0 ) ) {
                String message = "Ошибка создания лога источника с кодом: " + sourceId + " за " + hourString;

                AlarmSender.sendAlarm( new AlarmErrorMessage( key ,  "Ошибка создания лога", message, e ), time );
            }
        }

        return result;
    }

    /**
     * Получить путь к каталогу логов источника
     *
     * @param setup настройки модуля
     * @param key Ключ для получения пути из setup
     * @param sourceId Код источника
     * @return путь к каталогу логов источника
     */
    protected static String getPath( ParameterMap setup, String key, int sourceId ) {
        // Result is <setting>/source_<id>/ with a trailing separator.
        StringBuilder path = new StringBuilder( 100 );

        path.append( setup.get( key, null ) );
        path.append( File.separator + "source_" );
        path.append( sourceId );
        path.append( File.separator );

        return path.toString();
    }
}
