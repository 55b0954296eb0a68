/*
 * Reads the hourly flow logs of one source over a span of hours and sums bytes, packets and flow
 * records in three ways: per address pair with interfaces, per sending address and per receiving
 * address. read walks every hourly log, every reader that log yields and every chunk, and passes
 * each flow to add, which updates all three TreeMaps and the running total. print writes the total
 * and then the three maps in key order. main builds settings that hold only the log directory and
 * chains read with print.
 */
package ru.seltevo.bgbilling.kernel.network.datalog;

import java.io.PrintStream;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Map;
import java.util.TreeMap;

import ru.seltevo.bgbilling.kernel.network.datalog.hourly.IPHourlyDataLog;
import ru.seltevo.bgbilling.kernel.network.flow.Data;
import ru.seltevo.bgbilling.kernel.network.flow.FlowArray;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.Preferences;
import seltevo.billing.common.TimeUtils;

/**
 * Сводка часовых логов потоков источника через {@link IPDataLogUtils}: байты и пакеты по парам
 * адресов и по адресам (отправлено/получено).
 * <pre>
 * java ru.seltevo.bgbilling.kernel.network.datalog.FlowLogReport -dir data/flow -s 1 -h 2026-12-12-13 [-h2 2026-12-12-15]
 * </pre>
 */
public class FlowLogReport
{
    /**
     * Счетчики по адресу или паре адресов.
     */
    public static class Counter
    {
        /**
         * Sums over every flow that fell under the key. flows counts records, not packets.
         */
        public long octets;
        public long packets;
        public long flows;

        @Override
        public String toString()
        {
            return octets + " bytes, " + packets + " packets, " + flows + " flows";
        }
    }

    /**
     * Пары "src -> dst".
     */
    public final Map<String, Counter> pairs = new TreeMap<String, Counter>();
    /**
     * Адрес: отправлено.
     */
    public final Map<String, Counter> sent = new TreeMap<String, Counter>();
    /**
     * Адрес: получено.
     */
    public final Map<String, Counter> received = new TreeMap<String, Counter>();

    /**
     * Number of flow records read. It equals the sum of the flows counters in any one of the three
     * maps, because each record adds one to each map.
     */
    public long flowCount;

    public static FlowLogReport read( ParameterMap setup, int sourceId, Calendar hour1, Calendar hour2 )
    {
        FlowLogReport report = new FlowLogReport();
        for( IPHourlyDataLog dataLog : IPDataLogUtils.newIPHourlyDataLogIterable( setup, sourceId, hour1, hour2 ) )
        {
            FlowReader reader;
            while( (reader = dataLog.nextReader( null, false )) != null )
            {
                FlowArray<? extends Data> flows;
                // A reader may reuse its array on the next readChunk call, so each chunk is
                // consumed fully before the next call. Only the first size entries are read.
                while( (flows = reader.readChunk()) != null )
                {
                    for( int i = 0; i < flows.size; i++ )
                    {
                        report.add( flows.array[i] );
                    }
                }
            }
        }
        return report;
    }

    private void add( Data flow )
    {
        String src = flow.srcAddress.toString();
        String dst = flow.dstAddress.toString();
        // The interfaces are part of the key, so one address pair seen on two interface pairs
        // gives two separate rows.
        add( pairs, src + " -> " + dst + " (iface " + flow.getInputInterface() + " -> " + flow.getOutputInterface() + ")", flow );
        add( sent, src, flow );
        add( received, dst, flow );
        flowCount++;
    }

    /**
     * Creates the counter the first time a key is seen. For example, flows of 100 and 300 bytes
     * from one address leave its sent counter at 400 bytes and 2 flows.
     */
    private static void add( Map<String, Counter> map, String key, Data flow )
    {
        Counter counter = map.get( key );
        if( counter == null )
        {
            map.put( key, counter = new Counter() );
        }
        counter.octets += flow.getOctets();
        counter.packets += flow.getPackets();
        counter.flows++;
    }

    public void print( PrintStream out )
    {
        out.println( "flows: " + flowCount );
        for( Map.Entry<String, Counter> e : pairs.entrySet() )
        {
            out.println( e.getKey() + "\t" + e.getValue() );
        }
        for( Map.Entry<String, Counter> e : sent.entrySet() )
        {
            out.println( "sent " + e.getKey() + "\t" + e.getValue() );
        }
        for( Map.Entry<String, Counter> e : received.entrySet() )
        {
            out.println( "received " + e.getKey() + "\t" + e.getValue() );
        }
    }

    public static void main( String[] args )
    {
        String dir = null;
        int sourceId = 0;
        Date hour1 = null;
        Date hour2 = null;
        // Reads flag and value pairs. Unknown flags are skipped, a trailing flag with no value is
        // ignored, and a repeated flag keeps its last value.
        for( int i = 0; i + 1 < args.length; i += 2 )
        {
            if( "-dir".equals( args[i] ) )
            {
                dir = args[i + 1];
            }
            else if( "-s".equals( args[i] ) )
            {
                // A non-numeric source id throws NumberFormatException here.
                sourceId = Integer.parseInt( args[i + 1] );
            }
            else if( "-h".equals( args[i] ) )
            {
                hour1 = TimeUtils.parseDate( args[i + 1], "yyyy-MM-dd-HH" );
            }
            else if( "-h2".equals( args[i] ) )
            {
                hour2 = TimeUtils.parseDate( args[i + 1], "yyyy-MM-dd-HH" );
            }
        }
        // -dir, a positive -s and -h are required; -h2 is optional.
        if( dir == null || sourceId <= 0 || hour1 == null )
        {
            System.out.println( "Usage: FlowLogReport -dir <log dir> -s <source id> -h yyyy-MM-dd-HH [-h2 yyyy-MM-dd-HH]" );
            return;
        }
        Preferences setup = new Preferences();
        setup.set( "log.dir", dir );

        Calendar from = new GregorianCalendar();
        from.setTime( hour1 );
        Calendar to = new GregorianCalendar();
        // Without -h2, both bounds are the same hour, so a single hour is reported.
        to.setTime( hour2 != null ? hour2 : hour1 );

        read( setup, sourceId, from, to ).print( System.out );
    }
}
