/*
 * Process-wide cache of loaded TariffModuleTree objects, keyed first by tree id and then by mid.
 * Callers get an AtomicReference holder rather than the tree itself. When a
 * TariffTreeModifiedEvent arrives, reloadTree loads the tree again and sets it into the same
 * holder, so TariffModuleTreeSet entries that already hold it see the new tree. Holders are
 * reachable only through SoftReference, so the garbage collector may drop them under memory
 * pressure, and the next getModuleTree then loads the tree from the database again.
 */
package ru.seltevo.bgbilling.kernel.tariff.tree.server;

import java.lang.ref.SoftReference;
import java.sql.Connection;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.event.EventListener;
import ru.seltevo.bgbilling.kernel.event.EventListenerContext;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.tariff.server.event.TariffTreeModifiedEvent;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;

public class TariffTreeCache
    extends AbstractTariffTreeBuilder
{
    private static final Logger logger = Logger.getLogger( TariffTreeCache.class );

    /**
     * Created eagerly, so the listener thread in the constructor starts when this class is first
     * loaded.
     */
    private static final TariffTreeCache instance =  new TariffTreeCache();
    public static TariffTreeCache getInstance()
    {
        return instance;
    }

    /**
     * Keeps the module name next to the tree, because reloadTree gets only ids from the event and
     * needs the name to call loadTariffModuleTree.
     */
    final class TariffModuleTreeRef
        extends AtomicReference<TariffModuleTree>
    {
        final String module;

        public TariffModuleTreeRef(String module, TariffModuleTree initialValue)
        {
            super(initialValue);
            this.module = module.intern();
        }
    }

    private final ConcurrentMap<Integer,ConcurrentMap<Integer,SoftReference<TariffModuleTreeRef>>> treeModuleMap = new ConcurrentHashMap<Integer,ConcurrentMap<Integer,SoftReference<TariffModuleTreeRef>>> ();

    private TariffTreeCache()
    {
        // Listener registration runs on its own thread. If it fails, the error is only logged;
        // lookups still work, but cached trees are then never refreshed on change events.
        new Thread("tree-cache-reload")
        {
            public void run()
            {
                try
                {
                    EventProcessor.getInstance().addListener( new EventListener<TariffTreeModifiedEvent>()
                    {
                        @Override
                        public void notify( TariffTreeModifiedEvent e, EventListenerContext ctx )
                            throws BGException
                        {
                            reloadTree( e.getModuleId(), e.getTreeId() );
                        }
                    }, TariffTreeModifiedEvent.class );
                }
                catch( BGException e )
                {
                    logger.error( e.getMessage(), e );
                }
            }
        }.start();
    }

    /**
     * Borrows a pooled connection and always returns it in finally. Only a holder that is still
     * cached and not yet collected is refreshed. If the tree was never loaded or was dropped,
     * nothing happens, since the next getModuleTree loads a fresh copy anyway.
     */
    private void reloadTree( int moduleId, int treeId )
    {
        Connection con = Setup.getSetup().getDBConnectionFromPool();
        try
        {

            if( logger.isDebugEnabled() )
            {
                logger.debug( "Reload tree in cache, moduleId: " + moduleId +  "; treeId: " + treeId );
            }

            // reload
            ConcurrentMap<Integer,SoftReference<TariffModuleTreeRef>> moduleMap = treeModuleMap.get( Integer.valueOf( treeId ) );
            if( moduleMap != null )
            {
                SoftReference<TariffModuleTreeRef> treeRefRef = moduleMap.get( Integer.valueOf( moduleId ) );

                TariffModuleTreeRef treeRef = null;
                if( treeRefRef != null && (treeRef = treeRefRef.get()) != null )
                {
                    TariffModuleTree tree = loadTariffModuleTree( con, treeId, moduleId, treeRef.module );
                    // Replaces the tree inside the existing holder instead of putting a new holder
                    // in the map, so references already handed out see the reload.
                    treeRef.set( tree );
                }
            }
        }
        catch( BGException e )
        {
            logger.error( e.getMessage(), e );
        }
        finally
        {
            ServerUtils.closeConnection( con );
        }
    }

    /**
     * Returns the cached holder for treeId and mid, or loads the tree with the caller's connection
     * and caches a new holder. Returns null only when loading throws BGException. A tree that is
     * not found gives a holder whose value is null, and that holder is cached as well.
     */
    public AtomicReference<TariffModuleTree> getModuleTree(Connection con, int treeId, int mid, String module )
    {
        ConcurrentMap<Integer,SoftReference<TariffModuleTreeRef>> moduleMap = treeModuleMap.get( Integer.valueOf( treeId ) );
        if( moduleMap == null )
        {
            ConcurrentMap<Integer,SoftReference<TariffModuleTreeRef>> newModuleMap = new ConcurrentHashMap<Integer,SoftReference<TariffModuleTreeRef>>();
            // If another thread inserted a map for this tree first, putIfAbsent returns that map
            // and it is used. Otherwise the new map is the one stored.
            moduleMap = treeModuleMap.putIfAbsent( Integer.valueOf( treeId ), newModuleMap );
            if( moduleMap == null )
                moduleMap = newModuleMap;
        }

        // get tree from cache
        SoftReference<TariffModuleTreeRef> treeRefRef = moduleMap.get( Integer.valueOf( mid ) );
        if( treeRefRef != null )
        {
            // The soft reference may already be cleared, in which case the code falls through and
            // reloads.
            AtomicReference<TariffModuleTree> treeRef = treeRefRef.get();
            if( treeRef != null )
                return treeRef;
        }

        TariffModuleTreeRef treeRef = null;
        try
        {
            TariffModuleTree tree = loadTariffModuleTree( con, treeId, mid, module );

            if( tree == null )
                logger.debug( "Node not found: " + treeId + "; moduleId: " + mid );

            treeRef = new TariffModuleTreeRef( module, tree );
            moduleMap.put( mid, new SoftReference<TariffTreeCache.TariffModuleTreeRef>( treeRef ) );
        }
        catch( BGException e )
        {
            logger.error( e.getMessage(), e );
        }

        return treeRef;
    }
}
