/*
 * Process-wide singleton that parses the status settings into a title map, a list of statuses in
 * use, a list of statuses that may be set manually, web change rules and a default status. Active
 * and suspend code sets for each module are read lazily from that module's setup and cached. A
 * configuration-change listener reloads everything when module 0 changes. For any other module it
 * only drops that module's cached code sets, so they are reread on the next request.
 */
package ru.seltevo.bgbilling.kernel.contract.status.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.status.common.bean.Status;
import ru.seltevo.bgbilling.kernel.event.EventListener;
import ru.seltevo.bgbilling.kernel.event.EventListenerContext;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.events.system.ModuleConfigModifiedEvent;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;

/**
 * Данные о статусах контракта.
 */
public class StatusCache
{

    private static Logger log = Logger.getLogger( StatusCache.class );

    /**
     * Created when the class is loaded, which runs the first load and registers the listener.
     */
    private static StatusCache instance = new StatusCache();

    public static final StatusCache getInstance()
    {
        return instance;
    }

    /**
     * On reload these fields are replaced whole, never changed in place, so a reader sees either
     * the old collection or the new one.
     */
    private volatile Map<Integer, String> statusTitleMap;
    private volatile List<Status> usingStatusList;
    private volatile List<Status> manualStatusList;
    private volatile WebStatusChangeRules webChangeRules;

    // Кешируемые коды статусов зависят от идентификатора модуля
    private volatile Map<Integer, Set<Integer>> modulesActiveCodes = new ConcurrentHashMap<>();
    private volatile Map<Integer, Set<Integer>> modulesSuspendCodes = new ConcurrentHashMap<>();

    private volatile int defaultStatus = 0;

    private StatusCache()
    {
        reloadStatusList();
        // If registering the listener fails, the error is only logged and the loaded values stay
        // as first read.
        try {
            // Слушатель на изменение конфигурации
            EventProcessor.getInstance().addListener( new EventListener<ModuleConfigModifiedEvent>() {
                @Override
                public void notify( ModuleConfigModifiedEvent e, EventListenerContext context )
                {
                    // An event for module 0 rebuilds all status data. Any other id only evicts
                    // that module's code sets, which getCodes rebuilds on the next request.
                    if( e.getModuleId() == 0 ) {
                        log.info( "Reload contract status list.." );
                        reloadStatusList();
                    } else {
                        log.info( "Reload module " + e.getModuleId() + " active status codes.." );
                        modulesActiveCodes.remove( e.getModuleId() );
                        modulesSuspendCodes.remove( e.getModuleId() );
                    }
                }
            }, ModuleConfigModifiedEvent.class );
        } catch( BGException e ) {
            log.error( e.getMessage(), e );
        }
    }

    /**
     * Reads the settings and builds new collections locally, then assigns them at the end, so no
     * reader sees a partly filled map or list.
     */
    private void reloadStatusList()
    {
        final Setup setup = Setup.getSetup();

        Map<Integer, String> statusTitleMap = new HashMap<Integer, String>();
        List<Status> usingStatusList = new ArrayList<Status>();
        List<Status> manualStatusList = new ArrayList<Status>();

        //  TODO Удалить contract.status.deprected в последствии
        final Set<Integer> deprecatedStatusSet = Utils.toIntegerSet( setup.get( "contract.status.deprecated", setup.get( "contract.status.deprected", "" ) ) );
        // Statuses listed here (1 and 5 by default) are left out of the manual list but still get
        // titles.
        final Set<Integer> noManualStatus = Utils.toIntegerSet( setup.get( "contract.status.no.manual.set", "1,5" ) );
        // Получение списка статусов и формирование match таблицы
        final String statusListString = setup.get( "contract.status.list",
            "0:Активен;"
                    + "1:В отключении;"
                    + "2:Отключен;"
                    + "3:Закрыт;"
                    + "4:Приостановлен;"
                    + "5:В подключении" );
        // Основной разбор строки статусов
        StringTokenizer st = new StringTokenizer( statusListString, ";" );
        // Each ";"-separated token must split on ":" into exactly two parts. A token like "6", or
        // a title containing a colon, is skipped. With the defaults, 0, 2, 3 and 4 go into the
        // manual list.
        while( st.hasMoreTokens() ) {
            final String[] idTitle = st.nextToken().split( ":" );
            if( idTitle.length == 2 ) {
                final Status status = new Status( Utils.parseInt( idTitle[0] ), idTitle[1] );
                statusTitleMap.put( status.getId(), status.getTitle() );
                if( !deprecatedStatusSet.contains( status.getId() ) ) {
                    usingStatusList.add( status );
                }
                if( !noManualStatus.contains( status.getId() ) ) {
                    manualStatusList.add( status );
                }
            }
        }

        this.statusTitleMap = statusTitleMap;
        this.usingStatusList = usingStatusList;
        this.manualStatusList = manualStatusList;

        // The web rules are rebuilt from the same setup on every reload.
        this.webChangeRules = new WebStatusChangeRules( setup );

        this.defaultStatus = setup.getInt( "contract.status.default", 0 );
    }

    /**
     * Возвращает название статуса локализованное в языке сервера.
     *
     * @param id
     * @return Локализованное название или идентификатор, если статус не найден
     */
    public String getStatusTitle( int id )
    {
        // Unknown ids give a placeholder instead of null; for example, 7 gives "??? (7)".
        if( statusTitleMap.containsKey( id ) ) {
            return statusTitleMap.get( id );
        }
        return "??? (" + id + ")";
    }

    public int getDefaultStatus()
    {
        return defaultStatus;
    }

    /**
     * Возвращает список актуальных статусов
     *
     * @return
     */
    public List<Status> getStatusList()
    {
        // The cached list itself is returned, not a copy, so callers must not modify it.
        return usingStatusList;
    }

    /**
     * Возвращает список статусов, которые можно ставить вручную
     *
     * @return
     */
    public List<Status> getManualStatusList()
    {
        return manualStatusList;
    }

    /**
     * Активный статус - это тот, при котором блоки договора работают, т.е. услуги подключены.
     *
     * @param moduleId
     * @return
     */
    public Set<Integer> getModuleActiveStatusSet( int moduleId )
    {
        // With no setting, the module treats only status 0 as active.
        return getCodes( modulesActiveCodes, moduleId, "contract.status.active.codes", "0" );
    }

    /**
     * Статусы приостановки модуля (при переходе в которые услуги отключаются).
     *
     * @param moduleId
     * @return
     */
    public Set<Integer> getModuleSuspendStatusSet( int moduleId )
    {
        // With no setting, statuses 3 and 4 count as suspending.
        return getCodes( modulesSuspendCodes, moduleId, "contract.status.suspend.codes", "3,4" );
    }

    /**
     * On a cache miss, parses the comma list from the module's setup, trimming spaces. For "0, 2
     * ,x" the parts are "0", "2" and "x". The last one parses below zero through the -1 fallback,
     * so it is logged and dropped, giving {0, 2}. A blank value yields an empty set, which is
     * cached too.
     */
    private Set<Integer> getCodes( Map<Integer, Set<Integer>> codesMap, int moduleId, String key, String defaultCodes )
    {
        Set<Integer> result = codesMap.get( moduleId );
        if( result == null ) {
            Pattern patternComma = Pattern.compile( "\\s*,\\s*" );
            result = new HashSet<Integer>();
            String valuesStr = Setup.getSetup().getModuleSetup( moduleId ).get( key, defaultCodes );
            if( Utils.notBlankString( valuesStr ) ) {
                String[] values = patternComma.split( valuesStr );
                for( String value : values ) {
                    int status = Utils.parseInt( value.trim(), -1 );
                    if( status >= 0 ) {
                        result.add( status );
                    } else {
                        log.error( "Error value " + key + "=" + valuesStr );
                    }
                }
            }
            // The set stays cached until a configuration event for this module removes it.
            codesMap.put( moduleId, result );
        }
        return result;
    }

    public boolean isModuleActiveStatus( int moduleId, int id )
    {
        return getModuleActiveStatusSet( moduleId ).contains( id );
    }

    public WebStatusChangeRules getWebStatusChangeRules()
    {
        return webChangeRules;
    }
}
