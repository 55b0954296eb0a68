/*
 * Receives the result of one SNMP check for one NAS connection and moves the connection between
 * working and suspended. A value matching "2" or the session's user name makes a suspended
 * connection working. Any other value makes a working connection suspended. An exception while
 * reading the result also suspends a working connection. Other statuses are left as they are.
 */
package ru.seltevo.bgbilling.kernel.network.radius.inspectors;

import java.net.InetAddress;
import java.util.Observable;
import java.util.Observer;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.kernel.network.radius.AccountingSession;
import ru.seltevo.bgbilling.kernel.network.radius.nas.NasConnection;

import uk.co.westhawk.snmp.stack.AsnObject;
import uk.co.westhawk.snmp.stack.varbind;

/**
 * Слушатель ответа SNMP-проверки соединения: по полученному значению
 * переводит соединение в рабочее или приостановленное состояние.
 */
public class SNMPNasConnectionCheckObserver implements Observer
{
    /**
     * Uses the shared "connections" logger rather than a per-class one.
     */
    private static final Logger logger = Logger.getLogger( "connections" );
    /**
     * SNMP version number, used only in log messages.
     */
    private final int version;
    private final NasConnection<?> connection;
    /**
     * Address shown in log messages; it plays no part in the status decision.
     */
    private final InetAddress nasIPAddress;

    public SNMPNasConnectionCheckObserver( int version, NasConnection<?> connection, InetAddress nasIPAddress )
    {
        this.version = version;
        this.connection = connection;
        this.nasIPAddress = nasIPAddress;
    }
    /**
     * Takes the address from the inspector's getHost() and delegates to the main constructor.
     */
    public SNMPNasConnectionCheckObserver( int version, NasConnection<?> connection, SNMPNasConnectionInspector insp )
    {
        this(version, connection, insp.getHost() );
    }


    @Override
    public void update( Observable obs, Object ov )
    {
        try
        {
            varbind var = (varbind)ov;
            AsnObject obj = var.getValue();
            // A response whose type equals -126 is skipped and leaves the status unchanged.
            if( obj.getRespType() != -126)
            {
                // The value is trimmed before comparison, so surrounding whitespace in the SNMP
                // string does not cause a mismatch.
                String login = var.getValue().toString().trim();
                logger.debug( "SNMP check response: " + login );

                if(compareLoginWithConnection(login))
                {
                    logger.debug( "SNMP NASConnection is active: " + login );
                    // A suspended connection is revived; one already working, or in any other
                    // status, is not touched.
                    if(connection.getStatus() == NasConnection.Status.suspended)
                    {
                        connection.setStatus( NasConnection.Status.working );
                    }
                }
                else
                {
                    logger.debug( "SNMP NASConnection not active: " + login );
                    // Only a working connection is suspended; other statuses are kept.
                    if(connection.getStatus() == NasConnection.Status.working)
                    {
                        connection.setStatus( NasConnection.Status.suspended );
                    }
                }
            }
        }
        catch( Exception ex )
        {
            // A failed cast, a missing value or any other error suspends a working connection, so
            // an unreadable reply counts as a failed check.
            if(connection.getStatus() == NasConnection.Status.working)
            {
                connection.setStatus( NasConnection.Status.suspended );
            }
            logger.info( "SNMP response  [ SNMP" + version + ", host=" + nasIPAddress
                + ", msg=" + ex.getMessage() + ", recived object=" + ov.toString() + " ]" );
        }
    }

    protected boolean compareLoginWithConnection(String login)
    {
        boolean responseOK = false;
        // The comparison uses the session's user name, so the session must be an AccountingSession
        // or a ClassCastException is thrown and handled in update.
        String loginName = ((AccountingSession) connection.getSession()).getUserName();

        if( login != null)
        {
            // The literal "2" is accepted as a positive answer regardless of the user name; a null
            // login is never accepted.
            if(String.valueOf( 2 ).equals( login ))
            {
                responseOK = true;
            }
            else if(login.equals( loginName ))
            {
                responseOK = true;
            }
        }

        return responseOK;
    }
}
