/*
 * Routes kernel events that carry no module id to the modules attached to a contract, and relays
 * contract deletion to every module. The constructor registers this object with the EventProcessor
 * singleton for seven kernel event types, plus one extra ContractDeleteEvent listener per module
 * in the cache, but only when the "no.event.process" setting is absent. For each handled event,
 * notify works out the set of module ids: from the contract pattern for a check-mode
 * ContractCreateEvent, otherwise from the contract's runtime. It then closes open contract objects
 * for a real ContractCloseEvent and calls moduleAction on each module in the cache's processing
 * order.
 */
package ru.seltevo.bgbilling.kernel.event.processors;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.contract.bean.ContractPattern;
import seltevo.billing.server.contract.object.bean.ContractObject;
import seltevo.billing.server.contract.object.bean.ObjectManager;

import java.sql.Connection;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.runtime.ContractRuntime;
import ru.seltevo.bgbilling.kernel.contract.runtime.ContractRuntimeMap;
import ru.seltevo.bgbilling.kernel.event.EventListener;
import ru.seltevo.bgbilling.kernel.event.EventListenerContext;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.LocalEvent;
import ru.seltevo.bgbilling.kernel.event.events.system.CommonEvent;
import ru.seltevo.bgbilling.kernel.event.events.system.ContractCloseEvent;
import ru.seltevo.bgbilling.kernel.event.events.system.ContractCreateEvent;
import ru.seltevo.bgbilling.kernel.event.events.system.ContractDeleteEvent;
import ru.seltevo.bgbilling.kernel.event.events.system.ContractSerializeEvent;
import ru.seltevo.bgbilling.kernel.event.events.system.ContractWrapEvent;
import ru.seltevo.bgbilling.kernel.event.events.system.ObjectMoveEvent;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;
import ru.seltevo.bgbilling.kernel.module.server.ModuleCache;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;
import ru.seltevo.common.sql.ConnectionSet;

public class CommonKernelEventProcessor
    implements EventListener<LocalEvent>
{
    /**
     * Логгер.
     */
    private Logger logger = Logger.getLogger( CommonKernelEventProcessor.class );
    
    /**
     * Кэш модулей биллинга
     */
    private ModuleCache moduleCache = ModuleCache.getInstance();
    
    /**
     * @param setup - конфигурация системы
     */
    public CommonKernelEventProcessor( Setup setup )
        throws BGException
    {
        EventProcessor ep = EventProcessor.getInstance();
        // Setup.get returns the given default, null, when the key is unset, so all registration is
        // skipped as soon as "no.event.process" has any value.
        if( setup.get( "no.event.process", null ) == null )
        {
            ep.addListener( this, CommonEvent.class );
            ep.addListener( this, ContractCloseEvent.class );
            ep.addListener( this, ContractCreateEvent.class );
            // ContractDeleteEvent is the only type registered here with the extra arguments 0 and
            // null; the per-module listeners below use the same form with the module's id in that
            // place.
            ep.addListener( this, ContractDeleteEvent.class, 0, null );
            ep.addListener( this, ContractSerializeEvent.class );
            ep.addListener( this, ContractWrapEvent.class );
            ep.addListener( this, ObjectMoveEvent.class );
            
            //слушаем event удаления контракта и ретранслируем в модули
            for( BGModule module: moduleCache.getModulesList() )
            {
                // The anonymous listener captures the loop's module, so each listener forwards
                // deletion only to its own module, looked up by name at event time.
                ep.addListener(
                    new EventListener<ContractDeleteEvent>(){
                        @Override
                        public void notify( ContractDeleteEvent event, EventListenerContext ctx )
                            throws BGException
                        {
                            try
                            {
                                moduleCache.getApplicationModule( module.getName() ).moduleAction( ctx, module.getId(), event );
                            }
                            catch( Exception e )
                            {
                                // Any failure in the module, checked or not, reaches the event
                                // processor as a BGException.
                                throw new BGException( e );
                            }
                        }
                    },
                    ContractDeleteEvent.class, module.getId(), null );
            }
        }
    }
    
    @Override
    public void notify( LocalEvent event, EventListenerContext ctx )
        throws BGException
    {
        /*Контекст события*/
        int contractId = event.getContractId();
        logger.info( "Process event cid:" + contractId + "; event:" + event.toString() );
        ConnectionSet connectionSet = ctx.getConnectionSet();
        Connection con = connectionSet.getConnection();

        try
        {
            // Only events with a module id of zero or less are dispatched; any other event is
            // logged as an error and nothing else happens.
            if( event.getModuleId() <= 0 )//безмодульное событие
            {
                // If the contract has no runtime, this empty set is what gets passed to the module
                // cache below.
                Set<Integer> moduleSet = new HashSet<Integer>();
                if( event instanceof ContractCreateEvent && ( ( ContractCreateEvent )event ).isCheck() )
                {
                    /*Контекст событие - предварительное создание(проверка данных/расчет) договора*/
                    ContractPattern contractPattern = ( ( ContractCreateEvent )event ).getPattern();
                    List<String> moduleIdStrings = contractPattern.getModuleList();
                    moduleSet = new HashSet<Integer>();
                    int size = moduleIdStrings.size();
                    for( int i = 0; i < size; i++ )
                    {
                        // Entries that fail to parse become 0 and are dropped by the check below;
                        // for example, the list "3", "x", "3", "0" yields the set {3}, since the
                        // set also removes duplicates.
                        int moduleId = Utils.parseInt( moduleIdStrings.get( i ), 0 );
                        if( moduleId > 0 )
                        {
                            moduleSet.add( moduleId );
                        }
                    }
                }
                else
                {
                    /*Контекст события - взаимодействие с существущим договором*/
                    ContractRuntime contractRuntime = ContractRuntimeMap.getInstance().getContractRuntime( connectionSet, contractId );
                    if( contractRuntime != null )
                    {
                        // For an existing contract the runtime's own module id set replaces the
                        // empty default.
                        moduleSet = contractRuntime.getModuleIds();
                    }
                }
                /*Модули, обрабатывающие событие, в порядке обработки*/
                List<BGModule> moduleEventList = moduleCache.getModulesListProcessSorted( moduleSet );
                
                if( event instanceof ContractCloseEvent )
                {
                    ContractCloseEvent ccEvent = ( ContractCloseEvent )event;
                    // In check mode nothing is written, so only a real close changes contract
                    // objects.
                    if( !ccEvent.isCheck() )/*Если не предварительная проверка*/
                    {
                        ObjectManager om = new ObjectManager( con );
                        List<ContractObject> objectList = om.getObjectList( event.getContractId() );
                        Calendar closeDate = TimeUtils.convertDateToCalendar( ccEvent.getDate() );
                        for( ContractObject o : objectList )
                        {
                            // Objects that already have an end date keep it; only open ones are
                            // closed on the contract's close date.
                            if( o.getDate2() != null )
                                continue;
                            o.setDate2( closeDate );
                            om.updateObject( o );
                        }
                    }
                }

                // Object updates for a close are done before any module runs. If one module
                // throws, the remaining modules in the list are not called and the failure
                // surfaces through the catch below.
                for( BGModule module : moduleEventList )
                {
                    moduleCache.getApplicationModule( module.getName() ).moduleAction( ctx, module.getId(), event );
                }
            }
            else
            {
                logger.error( "Not supported event!" );
            }
        }
        catch( Exception e )
        {
            // The error is logged here with its stack trace and then rethrown wrapped, so callers
            // see a BGException even for runtime errors.
            logger.error( e.getMessage(), e );
            throw new BGException( e );
        }
    }

}
