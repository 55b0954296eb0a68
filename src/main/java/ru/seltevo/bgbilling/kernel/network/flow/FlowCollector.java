/*
 * Receives flow datagrams for one configured source and appends them to hourly log files.
 * FlowListener gathers packets and calls flush with a timestamp. flush works out the hour part and
 * the hour start, gets a writer from the shared IPHourlyDataLogger under its lock, and writes each
 * packet as one record. start builds the source from settings, refuses to run without log.dir,
 * creates the logger with a one-thread scheduler, and calls init before startListener. main loads
 * the settings from a properties file and calls start.
 */
package ru.seltevo.bgbilling.kernel.network.flow;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.kernel.network.datalog.IPDataLogWriter;
import ru.seltevo.bgbilling.kernel.network.datalog.hourly.IPHourlyDataLogEntry;
import ru.seltevo.bgbilling.kernel.network.datalog.hourly.IPHourlyDataLogger;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.Preferences;
import seltevo.billing.server.load.bean.Source;

/**
 * Пример коллектора потоков (часть модуля учета трафика): принимает датаграммы NetFlow v5/v9 или sFlow v5
 * одного источника и пишет их в часовые логи {@link IPHourlyDataLogger} (каталог log.dir/source_&lt;id&gt;/гггг/гггг-ММ/...).
 * Логи читаются через {@link ru.seltevo.bgbilling.kernel.network.datalog.IPDataLogUtils}.
 * <pre>
 * java ru.seltevo.bgbilling.kernel.network.flow.FlowCollector flow.properties
 *   flow.host=127.0.0.1, flow.port=2055, flow.source.id=1, flow.source.type=1 (1 NetFlow v5, 2 sFlow, 4 NetFlow v9),
 *   log.dir=data/flow, datalog.check.interval=60 (сек, закрытие неизменявшихся файлов)
 * </pre>
 */
public class FlowCollector
    extends FlowListener
{
    private static final Logger log = Logger.getLogger( FlowCollector.class );

    private final IPHourlyDataLogger dataLogger;
    private final Source source;

    /**
     * Writers are cached per log entry; weak keys let a writer go once its entry is no longer
     * referenced anywhere else.
     */
    private final WeakHashMap<IPHourlyDataLogEntry, IPDataLogWriter> writerMap = new WeakHashMap<IPHourlyDataLogEntry, IPDataLogWriter>();

    /**
     * Counts only packets written without an IOException.
     */
    private long packetCount = 0;

    public FlowCollector( String host, int port, IPHourlyDataLogger dataLogger, Source source )
    {
        super( host, port, 4 * 1024 * 1024, 0, "flow" );
        this.dataLogger = dataLogger;
        this.source = source;
    }

    @Override
    public void flush( long timestamp, List<FlowPacket> packetList )
    {
        final long hourPart = dataLogger.getHourPart( timestamp );
        // The hour start is rounded down on epoch milliseconds, so hours align to UTC; for example
        // 7205000 ms becomes 7200000.
        final long hour = timestamp / 3600000L * 3600000L;

        // Writer lookup and every write of the batch happen under the logger's lock, so another
        // flush call cannot slip records into the middle of this batch.
        synchronized( dataLogger )
        {
            ConcurrentHashMap<Integer, IPHourlyDataLogEntry> entries = dataLogger.getForHourPart( hourPart );
            IPDataLogWriter writer = dataLogger.getWriter( entries, writerMap, hour, source );
            for( FlowPacket packet : packetList )
            {
                try
                {
                    // Every packet in the batch is stamped with the batch timestamp, not its own
                    // arrival time.
                    writer.writeRecord( packet.data, timestamp );
                    packetCount++;
                }
                catch( IOException e )
                {
                    // A failed write is logged, and the loop moves on to the next packet.
                    log.error( "Write error, packet from " + packet.address + ": " + e.getMessage(), e );
                }
            }
        }

        if( log.isDebugEnabled() )
        {
            log.debug( "Written " + packetList.size() + " packets, total " + packetCount );
        }
    }

    public long getPacketCount()
    {
        return packetCount;
    }

    public IPHourlyDataLogger getDataLogger()
    {
        return dataLogger;
    }

    /**
     * Коллектор по настройкам: слушатель запущен, логи пишутся.
     */
    public static FlowCollector start( ParameterMap setup )
    {
        Source source = new Source();
        source.setId( setup.getInt( "flow.source.id", 1 ) );
        source.setType( setup.getInt( "flow.source.type", 1 ) );
        source.setConfig( setup.get( "flow.source.config", "" ) );

        // The check runs before the executor is created, so a bad configuration starts no thread.
        if( setup.get( "log.dir", null ) == null )
        {
            throw new IllegalArgumentException( "log.dir is not set" );
        }

        ScheduledExecutorService executor = Executors.newScheduledThreadPool( 1 );
        IPHourlyDataLogger dataLogger = new IPHourlyDataLogger( setup, executor );

        FlowCollector collector = new FlowCollector( setup.get( "flow.host", "127.0.0.1" ), setup.getInt( "flow.port", 2055 ), dataLogger, source );
        // init runs before startListener, so setup is done before any datagram arrives.
        collector.init();
        collector.startListener();

        log.info( "Flow collector started: " + collector + ", source " + source.getId() + ", log.dir " + setup.get( "log.dir", null ) );
        return collector;
    }

    public static void main( String[] args )
    {
        if( args.length < 1 )
        {
            System.out.println( "Usage: FlowCollector <flow.properties>" );
            return;
        }
        try
        {
            // The file is read as UTF-8 and split into settings by line. A read failure is
            // printed, but exceptions from start, such as a missing log.dir, propagate out of
            // main.
            start( new Preferences( new String( Files.readAllBytes( Paths.get( args[0] ) ), StandardCharsets.UTF_8 ), "\n" ) );
        }
        catch( IOException e )
        {
            System.out.println( "Can't read " + args[0] + ": " + e.getMessage() );
        }
    }
}
