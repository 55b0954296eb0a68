/*
 * Counts rejected requests per key built from configured attribute values, and bans a key for
 * banTime once its count reaches maxRejectCount. Counters and bans live in TimeoutMaps that share
 * one static scheduled pool. Callers check isBanned before handling a packet and call reject after
 * refusing it, passing the same millisecond clock to both. The object turns itself off when a key
 * attribute is unknown, when a limit is out of range, or after shutdown.
 */
package ru.seltevo.bgbilling.kernel.network.radius;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

import ru.seltevo.common.util.FrequencyCounter;
import ru.seltevo.common.util.TimeoutMap;
import ru.seltevo.common.worker.WorkerThreadFactory;

public class RadiusBan
{
    private static final Logger logger = Logger.getLogger( RadiusBan.class );

    private static final ScheduledExecutorService SCHEDULED_EXECUTOR_SERVICE = Executors
            .newScheduledThreadPool( 4, new WorkerThreadFactory( "rad-ban-service", null, null ) );

    private final TimeoutMap< String, FrequencyCounter > frequencyCounterMap =
            new TimeoutMap< String, FrequencyCounter >( SCHEDULED_EXECUTOR_SERVICE, 180, 30, TimeUnit.SECONDS );

    /**
     * Volatile so that a shutdown from another thread stops isBanned and reject promptly.
     */
    private volatile boolean working = true;

    /**
     * Maps a key to the absolute millisecond time at which its ban ends.
     */
    private final TimeoutMap< String, Long > banMap =
            new TimeoutMap< String, Long >( SCHEDULED_EXECUTOR_SERVICE, 180, 30, TimeUnit.SECONDS );

    private List< RadiusAttributeInfo< ? >> keyAttributes = new ArrayList< RadiusAttributeInfo< ? > >();

    private final long period;

    /**
     * Response codes that count as rejects; a contained -1 makes every code count.
     */
    private final Set< Integer > accessCodes;

    private final long maxRejectCount;

    private final long banTime;

    public RadiusBan( final TimeUnit timeUnit, final long period, final long maxRejectCount, final List< String > keyAttributes,
            final Set< Integer > accessCodes, final long banTime )
    {
        super();

        this.period = timeUnit.toMillis( period );
        this.maxRejectCount = maxRejectCount;
        this.accessCodes = accessCodes;
        this.banTime = timeUnit.toMillis( banTime );

        // An unknown attribute name stops the loop and returns early, disabling banning.
        for( final String attrName : keyAttributes )
        {
            final RadiusAttributeInfo< ? > attr = RadiusDictionary.findAttributeInfo( attrName );
            if( attr == null )
            {
                logger.error( "RadiusBan init attr " + attrName + " notfound!" );
                working = false;
                return;
            }
            this.keyAttributes.add( attr );
        }

        // Limits are checked after conversion to milliseconds, so the ban must last at least 1000
        // ms. Example: a banTime of 1 SECONDS passes, while 500 MILLISECONDS turns banning off.
        if( this.period <= 0 || maxRejectCount <= 0 || this.banTime <= 999 )
            working = false;
    }

    /**
     * Joins each key attribute's text in configured order, each followed by a space, with "null"
     * for an absent one. Example: with two key attributes where only the first is present and
     * renders as X, the key is "X null ".
     */
    private String getKey( final RadiusPacket packet )
    {
        final StringBuilder key = new StringBuilder( 30 );
        for( final RadiusAttributeInfo< ? > attr : keyAttributes )
        {
            final RadiusAttribute< ? > attrValue = packet.getAttribute( attr.vendor, attr.type );
            if( attrValue != null )
                key.append( attrValue.toString() );
            else
                key.append( "null" );
            key.append( " " );
        }
        return key.toString();
    }

    public boolean isBanned( final RadiusPacket packet, final long millis )
    {
        if( !working )
            return false;

        final String key = getKey( packet );

        // A ban whose end time has passed is removed on the first check after it ends.
        final Long expire = banMap.get( key );
        if( expire != null )
            if( millis < expire )
                return true;
            else
                banMap.remove( key );
        return false;
    }

    public void reject( final RadiusPacket packet, final int accessCode, final long millis )
    {
        if( !working )
            return;

        if( !( accessCodes.contains( accessCode ) || accessCodes.contains( -1 ) ) )
            return;

        final String key = getKey( packet );

        // get followed by putIfAbsent makes concurrent first rejects for one key share a single
        // counter; the entry's timeout is period.
        FrequencyCounter counter = frequencyCounterMap.get( key );
        if( counter == null )
        {
            final FrequencyCounter newCounter = new FrequencyCounter( period, TimeUnit.MILLISECONDS );
            counter = frequencyCounterMap.putIfAbsent( key, newCounter, period );
            if( counter == null )
                counter = newCounter;
        }

        final long count = counter.addAndGet( millis, 1 );
        // Once the limit is reached the key is banned until millis + banTime, which is also the
        // entry's timeout argument. The counter is dropped so counting starts again from zero
        // after the ban.
        if( count >= maxRejectCount )
        {
            logger.info( "Add to ban: " + key );
            final long expire = millis + banTime;
            banMap.put( key, expire, expire );
            frequencyCounterMap.remove( key );
        }
    }

    /**
     * Clears working first so that concurrent calls return early, then stops and empties both
     * maps.
     */
    public void shutdown()
    {
        working = false;
        frequencyCounterMap.shutdown();
        frequencyCounterMap.clear();
        banMap.shutdown();
        banMap.clear();
    }
}
