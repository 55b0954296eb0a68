/*
 * Keeps, as a lazily created singleton, the action descriptions of every module read from the XML
 * files in the "actions" directory, together with a map from module ids to those descriptions. The
 * files are parsed once at construction into ModuleInfo objects keyed by file name. reload then
 * rebuilds the id map from the plugin manager and the database module list, and runs again on
 * every ModulesChangedEvent. The id map, module list and kernel entry are volatile fields that
 * reload replaces whole, and reload itself is synchronized.
 */
package ru.seltevo.bgbilling.kernel.container.security.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.NamespaceContext;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.event.EventListener;
import ru.seltevo.bgbilling.kernel.event.EventListenerContext;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;
import ru.seltevo.bgbilling.kernel.module.server.bean.ModuleManager;
import ru.seltevo.bgbilling.kernel.module.server.event.ModulesChangedEvent;
import ru.seltevo.bgbilling.kernel.plugin.server.BGPluginManagerServer;
import ru.seltevo.bgbilling.kernel.plugin.server.BGPluginServer;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.xml.NodeNamespaceResolver;

/**
 * Данные по действиям модулей
 *
 */
public class ModuleActionMap
{
    private static final Logger logger = Logger.getLogger( ModuleActionMap.class );

    /**
     * Информация о модуле - его action
     */
    private final Map<String, ModuleInfo> moduleInfoMap;

    /** Информация о модулях */
    private volatile Map<String, Module> moduleMap;

    private volatile List<Module> moduleList;

    /** Информация о ядре */
    private volatile Module kernelModule;

    /**
     * Pairs a display title with the module's action info. Several ids share one ModuleInfo when a
     * module name has several installed instances.
     */
    final class Module
    {
        final String title;
        final ModuleInfo moduleInfo;

        public Module( String title, ModuleInfo moduleInfo )
        {
            this.title = title;
            this.moduleInfo = moduleInfo;
        }
    }

    /**
     * Конструктор. Загружаем все модули загруженные на сервере в список.
     * Загружаем все action механизмы всех модулей сразу и храним их.
     *
     */
    ModuleActionMap()
    {
        // Must run before reload, because loadModules reads this map.
        this.moduleInfoMap = loadModulesActions();

        try {
            // If registering the listener fails, the error is logged and the ids are loaded once
            // but never refreshed.
            EventProcessor.getInstance().addListener( new EventListener<ModulesChangedEvent>(){
                @Override
                public void notify(ModulesChangedEvent e, EventListenerContext ctx)
                    throws BGException
                {
                    reload();
                }
            }, ModulesChangedEvent.class );
        } catch( BGException ex ) {
            logger.error( ex.getMessage(), ex );
        }
        reload();
    }

    /*
     * Singleton
     */
    static class InstanceHolder
    {
        /**
         * Holder idiom: the instance is created when getInstance is first called, and class
         * initialization makes that creation thread-safe.
         */
        static ModuleActionMap instance = new ModuleActionMap();
    }

    public static ModuleActionMap getInstance()
    {
        return InstanceHolder.instance;
    }

    Module getModule( String mid )
    {
        // Ids are strings: "0" for the kernel, "p" plus the UID for a plugin, and the numeric id
        // for a database module.
        return moduleMap.get( mid );
    }

    Module getKernel()
    {
        return kernelModule;
    }

    List<Module> getModuleList()
    {
        return moduleList;
    }

    /**
     * Отдает информацию о действиях модулей
     */
    Map<String, ModuleInfo> getModuleInfoMap()
    {
        return moduleInfoMap;
    }

    public ModuleAction getModuleAction(String mid, int id)
    {
        Module module = moduleMap.get( mid );
        if (module == null)
        {
            return null;
        }
        // Returns null when the module has no action with this id.
        return module.moduleInfo.moduleActionMap.get(id);
    }

    /**
     * Отдает объект действия и текст модуля где указанное действие находится
     *
     * @param mid
     * @param id
     * @param moduleTitle
     * @return
     */
    public ModuleAction getModuleAction(String mid, int id, String[] moduleTitle)
    {
        Module module = moduleMap.get( mid );
        if( module == null ) {
            return null;
        }
        moduleTitle[0] = module.title;
        return module.moduleInfo.moduleActionMap.get( id );
    }

    /**
     * Загрузка модулей
     */
    synchronized void reload()
    {
        logger.info( "Load modules" );
        Setup setup = Setup.getSetup();
        // The pooled connection is closed in finally whether or not loading succeeds.
        Connection con = setup.getDBConnectionFromPool();
        try {
            // загрузка модулей
            this.moduleMap = loadModules( con );
            this.kernelModule = moduleMap.get( "0" );

            moduleList = new ArrayList<Module>( moduleMap.values() );
        } catch( Exception ex ) {
            logger.error( ex.getMessage(), ex );
        } finally {
            ServerUtils.closeConnection( con );
        }
    }

    /**
     * Загружаем все action механизм всех модулей
     * @return
     */
    private Map<String, ModuleInfo> loadModulesActions()
    {
        Map<String, ModuleInfo> result = new HashMap<String, ModuleInfo>();
        try {
            // On failure the error is logged, and the map keeps the modules read before the
            // failure.
            loadModulesActions0( result );
        } catch( Exception ex ) {
            logger.error( ex.getMessage(), ex );
        }
        return result;
    }

    private void loadModulesActions0(Map<String, ModuleInfo> moduleMap)
        throws IOException
    {
        logger.info( "Load module actions" );
        // The path is relative to the process working directory.
        File actionsCatalog = new File( "actions" );
        if( !( actionsCatalog.exists() && actionsCatalog.isDirectory() ) ) {
            logger.error( "Catalog BGBillingServer/actions not found!" );
            return;
        }
        for( File file : actionsCatalog.listFiles() ) {
            if( file.isDirectory() ) {
                continue;
            }
            String moduleName = file.getName();
            if( !moduleName.endsWith( ".xml" ) ) {
                continue;
            }
            // For example, "kernel.xml" gives the module name "kernel".
            int pos = moduleName.lastIndexOf( "." );
            if( pos >= 0 ) {
                moduleName = moduleName.substring( 0, pos );
            }

            FileInputStream fis = new FileInputStream( file );
            Document doc = XMLUtils.parseDocument( fis );
            Map<Integer, ModuleAction> moduleActionMap = new HashMap<Integer, ModuleAction>();
            List<HttpAction> webActionList = new ArrayList<HttpAction>();
            Map<String, List<ServiceAction>> serviceActionMap = new HashMap<String, List<ServiceAction>>();

            // "//action" selects action elements at any depth. A malformed element is logged and
            // skipped without affecting the others. A repeated id replaces the earlier entry, and
            // services are added after actions, so a service with an id an action already uses
            // replaces that action.
            for( Element description : XMLUtils.selectElements( doc, "//action" ) ) {
                try {
                    HttpAction action = new HttpAction( description );
                    moduleActionMap.put( action.getId(), action );
                    webActionList.add( action );
                } catch( Exception e ) {
                    logger.error( e.getMessage(), e );
                }
            }

            for( Element description : XMLUtils.selectElements( doc, "//service" ) ) {
                try {
                    NamespaceContext namespaceContext = new NodeNamespaceResolver( description );

                    ServiceAction action = new ServiceAction( namespaceContext, description );
                    moduleActionMap.put( action.getId(), action );

                    // Services are grouped by name in document order, which is the order
                    // findAction tries them in.
                    List<ServiceAction> list = serviceActionMap.get( action.name );
                    if( list == null ) {
                        serviceActionMap.put( action.name, list = new ArrayList<ServiceAction>() );
                    }
                    list.add( action );
                } catch( Exception e ) {
                    logger.error( e.getMessage(), e );
                }
            }

            // A file with no actions or services still gets an entry, with empty collections.
            moduleMap.put( moduleName, new ModuleInfo( moduleActionMap, webActionList, serviceActionMap ) );
            fis.close();
        }
    }

    private Map<String, Module> loadModules(Connection con)
    {
        Map<String, Module> result = new HashMap<String, Module>();
        ModuleManager mm = new ModuleManager( con );
        for( Map.Entry<String, ModuleInfo> e : moduleInfoMap.entrySet() ) {
            String moduleName = e.getKey();
            ModuleInfo moduleInfo = e.getValue();
            // The file named "kernel" always maps to id "0", under a fixed title.
            if( "kernel".equals( moduleName ) ) {
                result.put( "0", new Module( "Ядро", moduleInfo ) );
                continue;
            }
            // Plugins are checked before database modules. For example, a plugin with UID 5 is
            // stored under "p5".
            BGPluginServer plugin = BGPluginManagerServer.getManager_2().getPlugin( moduleName );
            if( plugin != null ) {
                result.put( "p" + plugin.getPluginUID(), new Module( plugin.getName(), moduleInfo ) );
                continue;
            }

            try {
                // Every installed instance of the module name gets its own id key, all sharing one
                // ModuleInfo. A name with no instances adds nothing.
                for( BGModule module : mm.getModules( moduleName ) ) {
                    result.put( String.valueOf( module.getId() ), new Module( module.getTitle(), moduleInfo ) );
                }
            } catch( BGException ex ) {
                logger.error( ex.getMessage(), ex );
            }
        }
        return result;
    }
}
