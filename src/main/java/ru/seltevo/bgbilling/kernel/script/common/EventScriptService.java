/*
 * Declares a JAX-WS web service that links scripts to event types: it lists, reads, saves and
 * deletes links, and supplies lookup lists of scripts and event types.
 */
package ru.seltevo.bgbilling.kernel.script.common;

import java.util.List;

import javax.jws.WebMethod;
import javax.jws.WebService;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.script.common.bean.EventScriptLink;
import ru.seltevo.bgbilling.kernel.script.common.bean.EventType;
import ru.seltevo.common.model.IdTitle;

@WebService
public interface EventScriptService
{
	/**
	 * Interface fields are implicitly public, static and final, so these three values are shared
	 * constants for every implementation and client.
	 */
	static int MODE_ALL     = -1;
	static int MODE_GLOBAL  = 0;
	static int MODE_CONTRACT= 1;
	
	@WebMethod
	public List<EventScriptLink> getEventLinksByScript( int scriptId ) throws BGException;
	
	@WebMethod
	public void updateEventScriptLink( EventScriptLink link ) throws BGException;
	
	@WebMethod
	public EventScriptLink getEventScriptLink( int id ) throws BGException;
	
	@WebMethod
	public void deleteEventScriptLink( int id ) throws BGException;

	@WebMethod
	public List<IdTitle> getScriptList();
	
	@WebMethod
	public List<EventType> getEventTypeList( int mode, boolean all );
	
    /**
     * Unlike the other lookups, this one selects event types by a string event id.
     */
    @WebMethod
    public List<EventType> getEventTypesByEventId( String event_id ) throws BGException;

	@WebMethod
	public List<EventScriptLink> getEventLinks() throws BGException;
	
	/**
	 * These name getters return plain strings and, like getScriptList and getEventTypeList,
	 * declare no BGException.
	 */
	@WebMethod
	public String getInterfaceName();
	
	@WebMethod
	public String getSuperclassName();
}
