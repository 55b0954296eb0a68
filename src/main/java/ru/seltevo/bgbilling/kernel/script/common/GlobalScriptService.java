/*
 * Declares a JAX-WS web service for global script links: it saves, reads, lists and deletes them,
 * and runs a linked script by id, returning the result as a string.
 */
package ru.seltevo.bgbilling.kernel.script.common;

import java.util.List;

import javax.jws.WebMethod;
import javax.jws.WebService;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.script.common.bean.GlobalScriptLink;
import ru.seltevo.common.ParameterMap;

@WebService
public interface GlobalScriptService
{
	@WebMethod
	public void updateGlobalScriptLink( GlobalScriptLink link ) throws BGException;
	
	@WebMethod
	public GlobalScriptLink getGlobalScriptLink( int id ) throws BGException;
	
	@WebMethod
	public List<GlobalScriptLink> getGlobalScriptLinkList() throws BGException;
	
	@WebMethod
	public void deleteGlobalScriptLink( int id ) throws BGException;
	
	@WebMethod
    public String executeGlobalScript( int id ) throws BGException;
	
    /**
     * Works like executeGlobalScript but also sends a ParameterMap with the id.
     */
    @WebMethod
    public String executeGlobalScriptParams( int id, ParameterMap parameters ) throws BGException;

	@WebMethod
	public String getInterfaceName();
	
	@WebMethod
	public String getSuperclassName();
}
