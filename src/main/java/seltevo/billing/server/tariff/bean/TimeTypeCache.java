/*
 * Keeps a process-wide map from time type id to the TimeLimitSet parsed from that type's data,
 * filled lazily by the first getLimitMap call. Class initialisation starts a thread that
 * subscribes to TimeTypesChangedEvent. Each event pushes the reload deadline one minute ahead and
 * starts a ReloadThread if none is running. That thread sleeps until the deadline, rebuilds the
 * map and uses finishReload to decide whether another event arrived meanwhile. reloadTime and
 * reloadThread are guarded by the class monitor, while limitMap is swapped whole.
 */
package seltevo.billing.server.tariff.bean;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.event.EventListener;
import ru.seltevo.bgbilling.kernel.event.EventListenerContext;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.tariff.timetype.event.TimeTypesChangedEvent;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;

public class TimeTypeCache
{
    final static Logger log = Logger.getLogger( TimeTypeCache.class );
    /**
     * This stays null until the first successful load and is then replaced only by a fully built
     * map, so readers see either the old or the new complete map.
     */
    private static volatile Map<Integer, TimeLimitSet> limitMap;

    static
    {
        // A registration failure is only logged, which leaves the cache without reloads on change.
        Thread threadInit = new Thread( "TimeTypeCacheInit" )
        {
            @Override
            public void run()
            {
                try
                {
                    EventProcessor.getInstance().addListener( new EventListener<TimeTypesChangedEvent>()
                    {
                        @Override
                        public void notify( TimeTypesChangedEvent e, EventListenerContext ctx )
                            throws BGException
                        {
                            // The class monitor is the one finishReload holds, so setting the
                            // deadline and testing reloadThread cannot interleave with the thread
                            // giving up its slot.
                            synchronized( TimeTypeCache.class )
                            {
                                // postpone reload so that a burst of changes triggers a single reload
                                reloadTime = System.currentTimeMillis() + RELOAD_AFTER_CORRECT;
                                // At most one reload thread is started here, and later events only
                                // move its deadline.
                                if( reloadThread == null )
                                    reloadThread = new ReloadThread();
                            }
                        }
                    }, TimeTypesChangedEvent.class );
                }
                catch( Exception e )
                {
                    log.error( e.getMessage(), e );
                }
            }
        };
        threadInit.start();
    }

    static class ReloadThread
        extends Thread
    {
        /**
         * Construction also starts the thread, so creating one in the listener launches the
         * reload.
         */
        public ReloadThread()
        {
            start();
        }

        @Override
        public void run()
        {
            try
            {
                long loadedFor;
                do
                {
                    // The volatile deadline is re-read after each sleep. An event 30 seconds after
                    // the first moves it to 90 seconds, so a thread waking at 60 seconds sleeps
                    // another 30.
                    while( System.currentTimeMillis() < reloadTime )
                    {
                        sleep( reloadTime - System.currentTimeMillis() );
                    }
                    // The deadline this load serves is remembered so finishReload can detect a
                    // newer one.
                    loadedFor = reloadTime;
                    loadTimeTypes();
                }
                while( !finishReload( loadedFor ) );
            }
            catch( Exception e )
            {
                log.error( e.getMessage(), e );
            }
            finally
            {
                // If the thread ends through an exception, this frees the slot so a later event
                // can start a new thread. The identity check avoids clearing a successor.
                synchronized( TimeTypeCache.class )
                {
                    if( reloadThread == this )
                        reloadThread = null;
                }
            }
        }
    }

    /**
     * If the first load fails, the error is only logged and null is returned.
     */
    public static Map<Integer, TimeLimitSet> getLimitMap()
    {
        if( limitMap == null )
        {
            synchronized( loadMutex )
            {
                loadTimeTypes();
            }
        }
        return limitMap;
    }
    /**
     * 1000 × 60 = 60000 milliseconds, one minute of quiet before reloading.
     */
    private static final long RELOAD_AFTER_CORRECT = 1000L * 60L;
    static volatile long reloadTime;
    static volatile Thread reloadThread;
    private static Object loadMutex = new Object();

    /**
     * A changed deadline means an event came during loading, so false sends the thread round
     * again. Otherwise the slot is released under the lock, and any later event starts a fresh
     * thread.
     */
    private static synchronized boolean finishReload( long loadedFor )
    {
        if( reloadTime != loadedFor )
            return false;
        reloadThread = null;
        return true;
    }

    /**
     * The map is built in a local variable and published only after every type parses. An
     * exception leaves the previous map in place, and the pooled connection is closed in every
     * case.
     */
    private static void loadTimeTypes()
    {
        log.info( "Reloading time types.." );
        Connection con = Setup.getSetup().getDBConnectionFromPool();
        try
        {
            Map<Integer, TimeLimitSet> limitMap = new HashMap<Integer, TimeLimitSet>();
            for( TimeType type : new TimeTypeManger( con ).getTypeList() )
            {
                String data = type.getData();
                limitMap.put( type.getId(), new TimeLimitSet( data ) );
            }
            TimeTypeCache.limitMap = limitMap;
        }
        catch( Exception e )
        {
            log.error( e.getMessage(), e );
        }
        finally
        {
            ServerUtils.closeConnection( con );
        }
    }
}
