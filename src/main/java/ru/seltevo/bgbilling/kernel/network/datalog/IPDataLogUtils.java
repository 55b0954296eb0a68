/*
 * Builds lazy, single-pass iterables over the hourly IP flow logs of one source. They cover the
 * IPHourlyDataLog for each hour in a range or list, the FlowReaders each log hands out, the chunks
 * those readers return, and the single flow records inside a chunk. FlowIterator walks the logs in
 * order, pulling readers from each log and chunks from each reader. While the reader's DataLog is
 * an IPDataLog, chunks from consecutive readers of that same DataLog are gathered into one buffer
 * and sorted by time before the batch is released. FlowDetailIterator runs every flow through a
 * FlowSelector and copies client records, with their direction, into two DetailFlowArray buffers
 * that it swaps on each call.
 */
package ru.seltevo.bgbilling.kernel.network.datalog;

import seltevo.billing.common.TimeUtils;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;

import ru.seltevo.bgbilling.kernel.base.server.datalog.DataLog;
import ru.seltevo.bgbilling.kernel.base.server.datalog.DataLogReader;
import ru.seltevo.bgbilling.kernel.network.datalog.hourly.IPHourlyDataLog;
import ru.seltevo.bgbilling.kernel.network.flow.Data;
import ru.seltevo.bgbilling.kernel.network.flow.FlowArray;
import ru.seltevo.bgbilling.kernel.network.flow.FlowSelector;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.ParameterMap;

public class IPDataLogUtils
{
    /**
     * Yields one IPHourlyDataLog per hour from hour1 to hour2 inclusive, compared at hour
     * precision: hour1 10:00 and hour2 12:00 give logs for 10, 11 and 12. The log for hour1 is
     * built before any comparison, so at least one log is yielded even when hour1 is after hour2.
     */
    public static Iterable<IPHourlyDataLog> newIPHourlyDataLogIterable( final ParameterMap setup, final int sourceId, final Calendar hour1, final Calendar hour2 )
    {
        return new Iterable<IPHourlyDataLog>()
        {
            @Override
            public Iterator<IPHourlyDataLog> iterator()
            {
                return new Iterator<IPHourlyDataLog>()
                {
                    // Each iterator() call clones hour1, so stepping forward never changes the
                    // caller's calendar and every new iterator restarts at hour1.
                    private final Calendar hour = (Calendar)hour1.clone();

                    private IPHourlyDataLog dataLog = new IPHourlyDataLog( setup, sourceId, hour );

                    @Override
                    public boolean hasNext()
                    {
                        if( this.dataLog != null ) return true;
                        return false;
                    }

                    @Override
                    public IPHourlyDataLog next()
                    {
                        // Look-ahead: the log returned here was built by the previous call, and
                        // the following one is built now, so hasNext only has to test for null. A
                        // call after the end returns null instead of throwing.
                        IPHourlyDataLog result = this.dataLog;

                        this.hour.add( Calendar.HOUR_OF_DAY, 1 );
                        // A result of zero or less means the advanced hour has not yet passed
                        // hour2, so the range is inclusive of hour2.
                        if( TimeUtils.compare( this.hour, hour2, Calendar.HOUR ) <= 0 ) {
                            this.dataLog = new IPHourlyDataLog( setup, sourceId, this.hour );
                        }
                        else {
                            this.dataLog = null;
                        }

                        return result;
                    }

                    @Override
                    public void remove()
                    {
                        throw new UnsupportedOperationException();
                    }
                };
            }
        };
    }

    /**
     * Same look-ahead pattern over an explicit list of hours, passing key to every log. List order
     * and any duplicates are kept, and an empty list yields nothing.
     */
    public static Iterable<IPHourlyDataLog> newIPHourlyDataLogIterable( final ParameterMap setup, final String key, final int sourceId, final List<Calendar> hours )
    {
        return new Iterable<IPHourlyDataLog>()
        {
            @Override
            public Iterator<IPHourlyDataLog> iterator()
            {
                return new Iterator<IPHourlyDataLog>()
                {
                    private final Iterator<Calendar> hourIterator = hours.iterator();

                    // Field initializers run in declaration order, so hourIterator already exists
                    // here, and the first hour is used up as soon as the iterator is created.
                    private IPHourlyDataLog dataLog = hourIterator.hasNext() ? new IPHourlyDataLog( setup, key, sourceId, this.hourIterator.next() ) : null;

                    @Override
                    public boolean hasNext()
                    {
                        if( this.dataLog != null ) return true;
                        return false;
                    }

                    @Override
                    public IPHourlyDataLog next()
                    {
                        IPHourlyDataLog result = this.dataLog;

                        if( this.hourIterator.hasNext() ) {
                            this.dataLog = new IPHourlyDataLog( setup, key, sourceId, this.hourIterator.next() );
                        }
                        else {
                            this.dataLog = null;
                        }

                        return result;
                    }

                    @Override
                    public void remove()
                    {
                        throw new UnsupportedOperationException();
                    }
                };
            }
        };
    }

    /**
     * A flow record extended with the direction that FlowSelector reported for it. The field keeps
     * DIRECTION_UNDEF until read() in FlowDetailIterator sets it.
     */
    public static class FlowDetail extends Data
    {
        public final static int DIRECTION_UNDEF = 0;
        public final static int DIRECTION_INCOMING = 1;
        public final static int DIRECTION_OUTGOING = 2;

        public int direction = DIRECTION_UNDEF;

    }

    /**
     * Growable array of preallocated FlowDetail slots. The slots are overwritten in place on every
     * fetch, which resets size to zero rather than releasing the objects.
     */
    static class DetailFlowArray extends FlowArray<FlowDetail>
    {
        public DetailFlowArray()
        {
            super( create() );
        }

        private final static FlowDetail[] create()
        {
            // Every slot is filled up front, so get never returns a null entry for an index within
            // the array.
            FlowDetail[] detail = new FlowDetail[100];
            for( int i = 0; i < detail.length; i++ ) {
                detail[i] = new FlowDetail();
            }
            return detail;
        }

        /**
         * The only caller passes the current size, which grows by one per record. On overflow the
         * index therefore equals the old length, and one doubling covers it: 100 slots grow to
         * 200, with slots 100 to 199 newly created.
         */
        FlowDetail get( int index )
        {
            try {
                return this.array[index];
            }
            catch( ArrayIndexOutOfBoundsException e ) {
                FlowDetail[] recs = new FlowDetail[this.array.length * 2];
                System.arraycopy( this.array, 0, recs, 0, this.array.length );
                for( int i = this.array.length, size = recs.length; i < size; i++ ) {
                    recs[i] = new FlowDetail();
                }
                this.array = recs;
                return this.array[index];
            }
        }
    }

    /**
     * Produces batches of client flows chosen by the selector. Each batch is a DetailFlowArray
     * that stays valid until the following call to next.
     */
    static final class FlowDetailIterator extends FlowIterator<FlowDetail, DetailFlowArray>
    {
        private final FlowSelector selector;

        private DetailFlowArray current;

        public FlowDetailIterator( Iterable<IPHourlyDataLog> logsIterable, FlowSelector selector, int maxSort )
        {
            super( logsIterable, new DetailFlowArray(), maxSort );
            this.selector = selector;
            this.current = new DetailFlowArray();
            // Reads the first batch up front. A null next makes hasNext false when the logs hold
            // no chunks at all.
            if( !fetch() ) {
                this.next = null;
            }
        }

        @Override
        protected void read( FlowArray<? extends Data> f )
        {
            // The selector is given the current log's hour in milliseconds along with each flow.
            // Client records have their values copied into the next free slot of the buffer, and
            // their direction is set from the selector's result.
            for( int i = 0, size = f.size; i < size; i++ ) {
                Data flow = f.array[i];
                FlowSelector.Result result = this.selector.test( this.hour, flow );
                if( result.isClientRecord ) {
                    FlowDetail d = this.next.get( this.next.size );
                    Data.copy( d, flow );
                    d.direction = result.direction;
                    this.next.size++;
                }
            }
        }

        /**
         * Swaps the two buffers. The batch just filled becomes current and is returned, and the
         * previously returned array becomes the buffer the next fetch overwrites. Callers must
         * therefore finish with a batch before calling next again.
         */
        @Override
        public FlowArray<FlowDetail> next()
        {
            DetailFlowArray next = this.current;
            this.current = this.next;
            this.next = next;
            if( !fetch() ) {
                this.next = null;
            }
            return this.current;
        }
    }

    /**
     * Shared driver that moves through logs, readers and chunks. It fills the buffer next through
     * the subclass's read(FlowArray), and sorts the buffer by time when the data comes from an
     * IPDataLog.
     */
    static abstract class FlowIterator<D extends Data, A extends FlowArray<D>> implements Iterator<FlowArray<D>>
    {
        private final Comparator<D> comparator = new Comparator<D>()
        {
            public int compare( D o1, D o2 )
            {
                // Orders flows by ascending getMilliseconds, so a sorted batch runs from the
                // earliest flow to the latest.
                return (int)(o1.getMilliseconds() - o2.getMilliseconds());
            }
        };

        private Iterator<IPHourlyDataLog> logs;
        private IPHourlyDataLog log;

        /**
         * Start of the current log's hour in milliseconds. It is updated each time fetch moves to
         * another log, and subclasses read it while filtering.
         */
        long hour;

        /**
         * Buffer being filled by fetch. Null means iteration has ended.
         */
        protected A next;

        public FlowIterator( Iterable<IPHourlyDataLog> logsIterable, A detail, int maxSort )
        {
            this.maxSort = maxSort;
            this.logs = logsIterable.iterator();

            // Only the first log is taken here. Its readers are requested lazily, when the
            // placeholder reader below reports no chunk.
            if( this.logs.hasNext() ) {
                this.log = this.logs.next();
                this.hour = this.log.getHourInMillis();
            }

            this.next = detail;
        }

        /**
         * DataLog of the current reader, compared with each new reader's DataLog to detect a
         * switch to a different log file. It starts as null, so the first real reader always
         * counts as a switch.
         */
        private DataLog<?> dataLog = null;
        /**
         * Placeholder that returns no chunk, so the first read() at once asks the first log for
         * its first reader. When there were no logs, log stays null and read() returns false.
         */
        private FlowReader reader = new FlowReader()
        {
            @Override
            public FlowArray readChunk()
            {
                return null;
            }
        };

        private final int maxSort;
        /**
         * True while the current DataLog is an IPDataLog and chunks still have to be accumulated
         * and sorted. It is cleared once an early cutoff has returned a partial sorted batch.
         */
        private boolean needSort = false;

        /**
         * Clears the buffer, then tries the current log. When that log runs out of readers, it
         * moves to each following log, updating hour and taking that log's first reader. A log
         * with no readers makes read() return false at once, and the loop continues. In unsorted
         * mode a true result may still leave an empty buffer, because read(FlowArray) can reject
         * every flow of a chunk.
         */
        public boolean fetch()
        {
            this.next.size = 0;
            if( read() ) return true;
            while( true ) {
                if( !logs.hasNext() ) return false;
                log = logs.next();
                hour = log.getHourInMillis();
                this.reader = log.nextReader( null, false );
                if( read() ) return true;
            }
        }

        // flows of an IPDataLog are accumulated and sorted by time before being returned
        private boolean read()
        {
            FlowArray<? extends Data> f;

            if( this.reader == null ) {
                return false;
            }
            // Sorted mode keeps filling the buffer across chunks of the current reader. With
            // maxSort 5000 and 2000 client flows per chunk, the third chunk brings size to 6000,
            // so those 6000 flows are sorted and returned. The rest of that DataLog is then read
            // chunk by chunk, unsorted.
            if( this.needSort ) {
                while( true ) {
                    if( (f = this.reader.readChunk()) == null ) {
                        while( true ) {
                            // Once the current reader is drained, the log's further readers are
                            // consumed for as long as they belong to the same DataLog, so all of
                            // its parts go into one sorted batch. Here the early cutoff is a fixed
                            // 10000 entries.
                            this.reader = this.log.nextReader( null, false );
                            if( this.reader == null ) {
                                break;
                            }
                            if( ((DataLogReader)this.reader).getDataLog() == this.dataLog ) {
                                while( true ) {
                                    if( (f = this.reader.readChunk()) == null ) {
                                        break;
                                    }
                                    read( f );
                                    if( this.maxSort > 0 && this.next.size > 10000 ) {
                                        this.needSort = false;
                                        Arrays.sort( this.next.array, 0, this.next.size, this.comparator );
                                        return true;
                                    }
                                }
                            }
                            else {
                                // A reader from another DataLog ends the batch. The reader is
                                // kept, and needSort is recomputed for it, so its chunks are read
                                // on the following call.
                                this.dataLog = ((DataLogReader)this.reader).getDataLog();
                                this.needSort = this.dataLog instanceof IPDataLog;
                                break;
                            }
                        }
                        // A non-empty buffer is released sorted. An empty buffer either ends the
                        // log, when no reader is left, or restarts read() with the new reader in
                        // whatever mode its DataLog needs.
                        if( this.next.size > 0 ) {
                            Arrays.sort( this.next.array, 0, this.next.size, this.comparator );
                            return true;
                        }
                        if( this.reader == null ) {
                            return false;
                        }
                        return read();
                    }
                    read( f );
                    if( this.maxSort > 0 && this.next.size > this.maxSort ) {
                        this.needSort = false;
                        Arrays.sort( this.next.array, 0, this.next.size, this.comparator );
                        return true;
                    }
                }
            }
            else {
                // Unsorted mode returns as soon as one chunk has been read. Exhausted readers are
                // replaced by the log's next reader, and false is returned when the log has none
                // left.
                while( (f = this.reader.readChunk()) == null ) {
                    if( this.log == null || (this.reader = this.log.nextReader( null, false )) == null ) {
                        return false;
                    }
                    // Switching to an IPDataLog moves straight into sorted mode through recursion,
                    // so that DataLog's chunks are gathered from its first chunk onward.
                    if( ((DataLogReader)this.reader).getDataLog() != this.dataLog ) {
                        this.dataLog  = ((DataLogReader)this.reader).getDataLog();
                        this.needSort = this.dataLog instanceof IPDataLog;
                        if( this.needSort ) {
                            return read();
                        }
                    }
                }
                read( f );
                return true;
            }
        }

        /**
         * Subclasses append the chosen flows of chunk f to next, growing it as needed.
         */
        protected abstract void read( FlowArray<? extends Data> f );

        @Override
        public boolean hasNext()
        {
            if( this.next != null ) return true;
            return false;
        }

        @Override
        public void remove()
        {
            throw new UnsupportedOperationException();
        }
    }


    /**
     * Every iterator() call builds a fresh FlowDetailIterator, which reads its first batch at
     * once. A maxSort of zero or less turns off the early cutoffs, so each IPDataLog is sorted as
     * one batch.
     */
    public static Iterable<FlowArray<FlowDetail>> newFlowDetailIterable( final Iterable<IPHourlyDataLog> logsIterable, final FlowSelector selector, final int maxSort )
    {
        return new Iterable<FlowArray<FlowDetail>>()
        {
            @Override
            public Iterator<FlowArray<FlowDetail>> iterator()
            {
                return new FlowDetailIterator( logsIterable, selector, maxSort );
            }
        };
    }


    /**
     * Yields every reader from each hour's log between hour1 and hour2 inclusive. Hours whose logs
     * give no reader are skipped. As with the log iterable, the log for hour1 is opened regardless
     * of hour2.
     */
    public static Iterable<FlowReader> newFlowReaderIterable( final ParameterMap setup, final int sourceId, final Calendar hour1, final Calendar hour2 )
    {
        return new Iterable<FlowReader>()
        {
            @Override
            public Iterator<FlowReader> iterator()
            {
                return new Iterator<FlowReader>()
                {
                    private final Calendar hour = (Calendar)hour1.clone();

                    private IPHourlyDataLog dataLog = new IPHourlyDataLog( setup, sourceId, this.hour );

                    private FlowReader next;

                    {
                        // Preloads the first reader; the null that this call returns is discarded.
                        this.next();
                    }

                    @Override
                    public boolean hasNext()
                    {
                        if( this.next != null ) return true;
                        return false;
                    }

                    @Override
                    public FlowReader next()
                    {
                        FlowReader result = this.next;

                        // Takes the current log's next reader. When that log is exhausted, it
                        // advances one hour and opens a new log, and it stops with next null once
                        // the hour passes hour2.
                        while( (this.next = this.dataLog.nextReader( null, false )) == null ) {
                            this.hour.add( Calendar.HOUR_OF_DAY, 1 );
                            if( TimeUtils.compare( this.hour, hour2, Calendar.HOUR ) > 0 ) break;
                            this.dataLog = new IPHourlyDataLog( setup, sourceId, this.hour );
                        }

                        return result;
                    }

                    @Override
                    public void remove()
                    {
                        throw new UnsupportedOperationException();
                    }
                };
            }
        };
    }

    /**
     * Flattens the readers of the hour range into one stream of chunks, moving to the next reader
     * whenever the current one returns null.
     */
    public static Iterable<FlowArray<? extends Data>> newFlowArrayIterable( final ParameterMap setup, final int sourceId, final Calendar hour1, final Calendar hour2 )
    {
        return new Iterable<FlowArray<? extends Data>>()
        {
            @Override
            public Iterator<FlowArray<? extends Data>> iterator()
            {
                return new Iterator<FlowArray<? extends Data>>()
                {
                    private Iterator<FlowReader> readerIterator = newFlowReaderIterable( setup, sourceId, hour1, hour2 ).iterator();

                    private FlowReader reader = readerIterator.hasNext() ? readerIterator.next() : null;

                    private FlowArray<? extends Data> next;

                    {
                        // Preloads the first chunk only when a reader exists; otherwise next stays
                        // null and hasNext is false.
                        if( this.reader != null ) next();
                    }

                    @Override
                    public boolean hasNext()
                    {
                        if( this.next != null ) return true;
                        return false;
                    }

                    @Override
                    public FlowArray<? extends Data> next()
                    {
                        FlowArray<? extends Data> result = this.next;

                        while( (this.next = this.reader.readChunk()) == null ) {
                            if( !this.readerIterator.hasNext() ) break;
                            this.reader = this.readerIterator.next();
                        }

                        return result;
                    }

                    @Override
                    public void remove()
                    {
                        throw new UnsupportedOperationException();
                    }
                };
            }
        };
    }

    /**
     * Passing the same calendar as both bounds limits the range to that single hour.
     */
    public static Iterable<FlowArray<? extends Data>> newFlowArrayIterable( final ParameterMap setup, final int sourceId, final Calendar hour )
    {
        return newFlowArrayIterable( setup, sourceId, hour, hour );
    }

    /**
     * Flattens one reader's chunks into single records. hasNext must be called before each next,
     * because only hasNext loads chunks and moves past exhausted or empty ones. Every iterator()
     * shares the one reader, so a second iterator continues where the first stopped.
     */
    static Iterable<Data> newFlowIterable( final FlowReader flowReader )
    {
        return new Iterable<Data>()
        {
            @Override
            public Iterator<Data> iterator()
            {
                return new Iterator<Data>()
                {
                    private FlowReader reader = flowReader;

                    private FlowArray<? extends Data> f;
                    // -1 marks that no chunk has been loaded yet, which separates the first call
                    // from the end of a chunk.
                    private int pos = -1;

                    @Override
                    public boolean hasNext()
                    {
                        if( this.pos < 0 ) {
                            if( (this.f = this.reader.readChunk()) == null ) {
                                return false;
                            }
                            this.pos = 0;
                        }
                        while( this.pos >= this.f.size ) {
                            if( (this.f = this.reader.readChunk()) == null ) {
                                return false;
                            }
                            this.pos = 0;
                        }
                        return true;
                    }

                    @Override
                    public Data next()
                    {
                        return this.f.array[this.pos++];
                    }

                    @Override
                    public void remove()
                    {
                        throw new UnsupportedOperationException();
                    }
                };
            }
        };
    }

    /**
     * Scans every reader and chunk of the hourly logs for source 260 over a fixed range, printing
     * each flow whose octets exceed a fixed threshold.
     */
    public static void main( String[] args )
    {
        System.setProperty( "log4j.configuration", "log4j-error.xml" );
        Setup setup = new Setup( "data.data" );
        setup.set( "log.dir", "log/tmp" );
        Iterable<IPHourlyDataLog> dataLogs = IPDataLogUtils.newIPHourlyDataLogIterable( setup, 260, new GregorianCalendar( 2011, 0, 1 ), new GregorianCalendar( 2011, 0, 31 ) );
        for( IPHourlyDataLog dataLog : dataLogs ) {
            FlowReader reader;
            while( (reader = dataLog.nextReader( null, false )) != null ) {
                FlowArray<? extends Data> flows;
                while( (flows = reader.readChunk()) != null ) {
                    for( int i = 0, size = flows.size; i < size; i++ ) {
                        Data flow = flows.array[i];
                        if( flow.octets > 4000967295L ) {
                            System.out.println( flow );
                        }
                    }
                }
            }
        }
    }
}
