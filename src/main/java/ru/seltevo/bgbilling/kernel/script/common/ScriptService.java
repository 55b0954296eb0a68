/*
 * Declares a JAX-WS web service for script libraries: it lists them, reads a library or one of its
 * revisions, saves a library and returns the resulting Revision, and deletes libraries.
 */
package ru.seltevo.bgbilling.kernel.script.common;

import java.util.List;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebService;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.script.common.bean.Revision;
import ru.seltevo.bgbilling.kernel.script.common.bean.ScriptBackup;
import ru.seltevo.bgbilling.kernel.script.common.bean.ScriptLibrary;

@WebService
public interface ScriptService
{
	@WebMethod
	public List<ScriptLibrary> list() throws BGException;
	
	@WebMethod
	public List<ScriptLibrary> pureList() throws BGException;
	
	@WebMethod
	public ScriptLibrary getLibrary( int id ) throws BGException;
	
	@WebMethod
	public Revision getRevision( int id ) throws BGException;
	
	@WebMethod
	public void deleteLibrary( int id ) throws BGException;
	
	@WebMethod
	public int test( @WebParam( name="value" ) int value );
	
	@WebMethod
	public Revision update( ScriptLibrary library ) throws BGException;
	
	/**
	 * Backups are saved, listed per revision one page at a time, read and deleted by id.
	 */
	@WebMethod
	public void backup( ScriptBackup backup ) throws BGException;
	
	@WebMethod
	public List<ScriptBackup> listBackup( int revisionId, int page ) throws BGException;
	
	@WebMethod
	public void deleteBackup( int id ) throws BGException;
	
	@WebMethod
	public ScriptBackup getBackup( int id ) throws BGException;
}
