/*
 * Web service endpoint for global scripts. It saves, reads, lists and deletes global script links
 * through a GlobalScriptLinkDao built per call on getConnection(), and it runs a linked script on
 * demand. A run loads the link, invokes the script class with in-memory output streams, and passes
 * the captured text to GlobalScriptLogManager, returning the result of writeLog. Link changes here
 * publish no events.
 */
package ru.seltevo.bgbilling.kernel.script.server;

import seltevo.billing.server.script.global.bean.GlobalScriptLogManager;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import javax.jws.WebService;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.script.common.GlobalScriptService;
import ru.seltevo.bgbilling.kernel.script.common.bean.GlobalScriptLink;
import ru.seltevo.bgbilling.kernel.script.server.bean.GlobalScriptInvoker;
import ru.seltevo.bgbilling.kernel.script.server.bean.GlobalScriptLinkDao;
import ru.seltevo.bgbilling.kernel.script.server.dev.GlobalScript;
import ru.seltevo.bgbilling.kernel.script.server.dev.GlobalScriptBase;
import ru.seltevo.common.ParameterMap;

/**
 * Сервис для взаимодействия с глобальными скриптами.
 */
@WebService(endpointInterface = "ru.seltevo.bgbilling.kernel.script.common.GlobalScriptService")
public class GlobalScriptServiceImpl
    extends AbstractService
    implements GlobalScriptService
{
    @Override
    public void updateGlobalScriptLink( GlobalScriptLink link )
        throws BGException
    {
        new GlobalScriptLinkDao( getConnection() ).update( link );
    }

    @Override
    public GlobalScriptLink getGlobalScriptLink( int id )
        throws BGException
    {
        return new GlobalScriptLinkDao( getConnection() ).get( id );
    }

    @Override
    public List<GlobalScriptLink> getGlobalScriptLinkList()
        throws BGException
    {
        return new GlobalScriptLinkDao( getConnection() ).getList();
    }

    @Override
    public void deleteGlobalScriptLink( int id )
        throws BGException
    {
        new GlobalScriptLinkDao( getConnection() ).delete( id );
    }

    @Override
    public String executeGlobalScript( int id )
        throws BGException
    {
        // The null parameter map is passed straight through to the invoker.
        return executeGlobalScriptParams( id, null );
    }

    @SuppressWarnings( "resource" )
    @Override
    public String executeGlobalScriptParams( int id, ParameterMap params )
        throws BGException
    {
        GlobalScriptLink globalScriptLink = new GlobalScriptLinkDao( getConnection() ).get( id );

        // An unknown id fails here, before any buffer is made or the script runs.
        if( globalScriptLink == null )
        {
            throw new BGIllegalArgumentException();
        }

        // Separate buffers keep standard output, error output and any thrown stack trace apart, so
        // each goes to its own log field.
        ByteArrayOutputStream stdBaos = new ByteArrayOutputStream();
        PrintStream standard = new PrintStream( stdBaos );

        ByteArrayOutputStream errBaos = new ByteArrayOutputStream();
        PrintStream error = new PrintStream( errBaos );

        ByteArrayOutputStream exceptionBaos = new ByteArrayOutputStream();
        PrintStream exception = new PrintStream( exceptionBaos );

        Calendar startTime = new GregorianCalendar();
        try
        {
            // The script receives the whole connection set from getConnectionSet(), not a single
            // connection.
            GlobalScriptInvoker.invoke( globalScriptLink.getClassName(), getConnectionSet(), standard, error, params );
        }
        catch( Throwable e )
        {
            // Because Throwable is caught, any failure is recorded in the exception buffer, the
            // log is still written, and the caller gets a result instead of an exception.
            e.printStackTrace( exception );
            e.printStackTrace(); // необходимо в лог писать при выполнении
        }

        // The buffers are read with toString() only after the script finishes, so they hold its
        // complete output.
        return new GlobalScriptLogManager().writeLog( globalScriptLink.getTitle(), stdBaos.toString(),
            errBaos.toString(), exceptionBaos.toString(), startTime );
    }

    @Override
    public String getSuperclassName()
    {
        return GlobalScriptBase.class.getName();
    }

    @Override
    public String getInterfaceName()
    {
        return GlobalScript.class.getName();
    }
}
