package ru.seltevo.bgbilling.kernel.network.datalog.snmp;

import java.io.IOException;
import java.util.Calendar;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.kernel.network.datalog.hourly.IPHourlyDataLogger;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.bgbilling.kernel.network.datalog.hourly.IPHourlyDataLogEntry;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.model.Id;
import ru.seltevo.common.model.Idable;

/**
 * Пример сборщика счетчиков интерфейсов по SNMP (часть модуля учета трафика): один источник из настроек,
 * опрос sysUpTime/ifIndex/ifInOctets/ifOutOctets всех интерфейсов, запись в часовые SNMP логи
 * log.dir/source_&lt;id&gt;/... (читаются {@link SnmpDataLogReader}).
 * <pre>
 * java ru.seltevo.bgbilling.kernel.network.datalog.snmp.SnmpCollector [setup]   (setup - настройки сервера, по умолчанию data)
 *   snmp.source.id=1, snmp.host=127.0.0.1, snmp.port=161, snmp.secret=public, snmp.version=2c, log.dir=data/flow,
 *   snmp.poll.count=2 (0 - без ограничения), snmp.poll.period=60 (сек)
 * </pre>
 */
public class SnmpCollector
    extends SnmpWorker
{
    private static final Logger log = Logger.getLogger( SnmpCollector.class );

    private final Id source;

    public SnmpCollector( Setup setup, IPHourlyDataLogger dataLogger, Id source )
    {
        // синхронный опрос: run() возвращается после обхода всех интерфейсов
        super( setup, 0, dataLogger, "log.dir", false );
        this.source = source;
    }

    @Override
    protected void runImpl0()
    {
        processSource( source, setup.get( "snmp.host", "127.0.0.1" ), setup.getInt( "snmp.port", 161 ), setup.get( "snmp.secret", "public" ), setup, null );
    }

    public static void main( String[] args )
        throws Exception
    {
        Setup setup = new Setup( args.length > 0 ? args[0] : "data" );
        Setup.setSetup( setup );

        Id source = new Id();
        source.setId( setup.getInt( "snmp.source.id", 1 ) );

        ScheduledExecutorService executor = Executors.newScheduledThreadPool( 1 );
        // все источники этого сборщика - SNMP: лог создается с типом snmp
        IPHourlyDataLogger dataLogger = new IPHourlyDataLogger( setup, executor )
        {
            @Override
            protected IPHourlyDataLogEntry newEntry( ParameterMap setup, Idable source, Calendar hour )
                throws IOException
            {
                return new IPHourlyDataLogEntry( setup, "log.dir", source.getId(), "", "snmp", hour, null );
            }
        };
        SnmpCollector collector = new SnmpCollector( setup, dataLogger, source );

        final int count = setup.getInt( "snmp.poll.count", 2 );
        // Seconds to milliseconds, e.g. 60 becomes 60000.
        final long period = setup.getLong( "snmp.poll.period", 60 ) * 1000L;
        // A count of 0 or less polls forever. Otherwise there are exactly count polls, e.g. count
        // 2 and period 60 give polls at about 0 s and 60 s.
        for( int i = 0; count <= 0 || i < count; i++ )
        {
            // Sleep only between polls, never before the first one or after the last.
            if( i > 0 )
            {
                Thread.sleep( period );
            }
            log.info( "SNMP poll " + ( i + 1 ) + " of source " + source.getId() );
            collector.run();
        }

        // Wait for the flush to finish so the hourly files are complete before exit. The scheduled
        // pool's threads are not daemon threads, so System.exit is what ends the process.
        dataLogger.flush( null ).get();
        log.info( "SNMP logs written to " + setup.get( "log.dir", null ) );
        System.exit( 0 );
    }
}
