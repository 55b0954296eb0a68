/*
 * Web service endpoint for linking events to scripts. It lists event types and scripts, reads,
 * saves and deletes event-script links, and reports the interface and base class names for event
 * scripts. Each call builds a fresh DAO or manager over getConnection() and keeps no state between
 * calls. Saving or deleting a link publishes a modified or deleted event through the
 * EventProcessor singleton once the database call returns. Event type lists from getEventTypeList
 * get their titles prefixed by fillTitles before they are returned.
 */
package ru.seltevo.bgbilling.kernel.script.server;

import seltevo.billing.server.script.bean.ScriptManager;

import java.util.List;

import javax.jws.WebService;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;
import ru.seltevo.bgbilling.kernel.module.server.ModuleCache;
import ru.seltevo.bgbilling.kernel.plugin.server.BGPluginManagerServer;
import ru.seltevo.bgbilling.kernel.plugin.server.BGPluginServer;
import ru.seltevo.bgbilling.kernel.script.common.EventScriptService;
import ru.seltevo.bgbilling.kernel.script.common.bean.EventScriptLink;
import ru.seltevo.bgbilling.kernel.script.common.bean.EventType;
import ru.seltevo.bgbilling.kernel.script.common.bean.Script;
import ru.seltevo.bgbilling.kernel.script.server.bean.EventScriptLinkDao;
import ru.seltevo.bgbilling.kernel.script.server.bean.EventTypeManager;
import ru.seltevo.bgbilling.kernel.script.server.dev.EventScript;
import ru.seltevo.bgbilling.kernel.script.server.dev.EventScriptBase;
import ru.seltevo.bgbilling.kernel.script.server.event.EventScriptLinkDeletedEvent;
import ru.seltevo.bgbilling.kernel.script.server.event.EventScriptLinkModifiedEvent;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.CollectionConverter;
import ru.seltevo.common.model.IdTitle;

@WebService(endpointInterface = "ru.seltevo.bgbilling.kernel.script.common.EventScriptService")
public class EventScriptServiceImpl
    extends AbstractService
    implements EventScriptService
{
    @Override
    public String getInterfaceName()
    {
        // Class.getName() gives the package-qualified name, not the simple class name.
        return EventScript.class.getName();
    }

    @Override
    public String getSuperclassName()
    {
        return EventScriptBase.class.getName();
    }

    @Override
    public List<EventType> getEventTypeList( int method, boolean filterNewEvents )
    {
        EventTypeManager man = new EventTypeManager( getConnection() );
        List<EventType> result = man.getEventTypeList( method );
        // Filtering runs on the manager's list before titles are prefixed, so only the entries
        // that remain get decorated.
        if( filterNewEvents )
        {
            result = man.filterNewEvents( result );
        }

        // fillTitles changes the EventType objects in place, so the returned list carries the
        // prefixed titles.
        fillTitles( result );
        return result;
    }

    @Override
    public List<IdTitle> getScriptList()
    {
        // The anonymous converter maps each Script to an IdTitle that keeps only its id and title.
        return new CollectionConverter<Script, IdTitle>()
        {
            @Override
            protected IdTitle convert( final Script f )
            {
                return new IdTitle( f.getId(), f.getTitle() );
            }
        }.getList( new ScriptManager( getConnection() ).getScriptList() );
    }

    @Override
    public List<EventScriptLink> getEventLinksByScript( int scriptId )
        throws BGException
    {
         return new EventScriptLinkDao( getConnection() ).getScriptLinkListByScript( scriptId );
    }

    @Override
    public void updateEventScriptLink( EventScriptLink link )
        throws BGException
    {
        // Checks run before any database access. A class name is rejected when blank or exactly "
        // --- ", and each failure throws a BGMessageException naming the missing field: class
        // name, event or script title.
        if( Utils.isBlankString( link.getClassName() ) || " --- ".equals( link.getClassName() ) )
            throw new BGMessageException( "Не указано имя класса." );
        if( Utils.isBlankString( link.getEventKey() ) )
            throw new BGMessageException( "Не указано событие." );
        if( Utils.isBlankString( link.getTitle() ) )
            throw new BGMessageException( "Не указано имя скрипта." );
        new EventScriptLinkDao( getConnection() ).update( link );
        // The event is published only after update returns without throwing, so a failed save
        // sends no modification event.
        EventProcessor.getInstance().publish( new EventScriptLinkModifiedEvent( link ) );
    }

    @Override
    public EventScriptLink getEventScriptLink( int id )
        throws BGException
    {
        return new EventScriptLinkDao( getConnection() ).get( id );
    }

    @Override
    public void deleteEventScriptLink( int id )
        throws BGException
    {
        new EventScriptLinkDao( getConnection() ).delete( id );
        // The deleted event carries only the id and is sent only after the DAO delete succeeds.
        EventProcessor.getInstance().publish( new EventScriptLinkDeletedEvent( id ) );
    }

    /**
     * Prefixes each title with its source. moduleId "0" leaves the title unchanged. "p12" looks up
     * plugin UID 12 and gives "Плагин <plugin name> => <title>". "5" looks up module 5 in
     * ModuleCache and gives "Модуль <module title> => <title>". If the plugin or module is not
     * found, the title stays as it was.
     */
    private void fillTitles( List<EventType> eventTypes )
    {
        for( EventType et : eventTypes )
        {
            String title = et.getTitle();
            String moduleId = et.getModuleId();
            if( ! moduleId.equals( "0" ) )
            {
                if( moduleId.startsWith( "p" ) )
                {
                    // substring(1) drops the leading "p" so that only the numeric UID is parsed.
                    final int pluginUid = Utils.parseInt( moduleId.substring( 1 ) );
                    BGPluginServer plugin = BGPluginManagerServer.getManager_2().getPluginByUID( pluginUid );
                    if( plugin != null )
                    {
                        title = "Плагин "+plugin.getName() +" => "+title;
                    }
                }
                else
                {
                    BGModule module = ModuleCache.getInstance().getModule( Utils.parseInt( moduleId ) );
                    if( module != null )
                    {
                        title = "Модуль "+module.getTitle() +" => "+title;    
                    }                    
                }
            }
            et.setTitle( title );
        }
    }

	@Override
	public List<EventType> getEventTypesByEventId(String eventId)
			throws BGException {
		EventTypeManager man = new EventTypeManager( getConnection() );
		// Unlike getEventTypeList, these types come back without fillTitles prefixes.
		return man.getEventTypesByEventId( eventId );
	}

    @Override
    public List<EventScriptLink> getEventLinks()
            throws BGException {
        return new EventScriptLinkDao( getConnection() ).getScriptLinkList();
    }
}
