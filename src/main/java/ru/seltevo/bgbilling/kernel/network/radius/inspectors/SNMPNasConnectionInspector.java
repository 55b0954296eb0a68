/*
 * Base for inspectors that talk to the NAS over SNMP. The constructor reads port, community and
 * the kill and check OIDs from "nas.inspector.snmp.*" parameters. It then builds an SNMP context
 * for the version given by "snmp.version". Subclasses use the context and the OIDs for their
 * requests. preDestroy releases the context.
 */
package ru.seltevo.bgbilling.kernel.network.radius.inspectors;

import seltevo.billing.server.radius.RadiusSetup;
import ru.seltevo.bgbilling.kernel.network.snmp.SnmpClient;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.kernel.network.radius.nas.NasConnection;
import ru.seltevo.bgbilling.kernel.network.radius.nas.NasConnectionInspector;
import ru.seltevo.common.ParameterMap;

import uk.co.westhawk.snmp.stack.SnmpContext;
import uk.co.westhawk.snmp.stack.SnmpContextv2c;

/**
 * Инспектор по протоколу SNMP.
 */
public abstract class SNMPNasConnectionInspector
        extends NasConnectionInspector {

    private static final Logger logger = Logger.getLogger(SNMPNasConnectionInspector.class);

    /**
     * Null when "snmp.version" is not "1", "2" or "2c"; subclasses must check it before use.
     */
    protected final SnmpContext context;
    /**
     * OID used for kill requests; null when not configured.
     */
    protected final String snmp_oid_kill;
    /**
     * OID used for check requests; null when not configured.
     */
    protected final String snmp_oid_check;


    public SNMPNasConnectionInspector(RadiusSetup setup, InetAddress nasIPAddress, byte[] secret,
                                      Map<String, ? extends NasConnection<?>> connection, ParameterMap params,
                                      NasConnectionInspector old)
            throws IOException {
        super(setup, nasIPAddress, secret, connection, params, old);

        String prefix = "nas.inspector.snmp.";

        // Defaults to the standard SNMP port 161 when not configured.
        int snmp_port = params.getInt(prefix + "port", 161);
        String snmp_community = params.get(prefix + "community", null);

        String killerPrefix = prefix + "kill.";
        snmp_oid_kill = params.get(killerPrefix + "oid", null);

        String checkPrefix = prefix + "check.";
        snmp_oid_check = params.get(checkPrefix + "oid", null);

        // Read without the "nas.inspector.snmp." prefix; "1" selects SnmpContext, "2" or "2c"
        // selects SnmpContextv2c, and anything else leaves context null.
        String version = params.get( "snmp.version", "1" );
        if( version.equals( "1" ) )
        {
            context = new SnmpContext( nasIPAddress.getHostAddress(), snmp_port);
        }
        else
        if( version.equals( "2" ) || version.equals( "2c" ) )
        {
            context = new SnmpContextv2c( nasIPAddress.getHostAddress(), snmp_port );
        }
        else
        {
            context = null;
        }

        if( context == null )
        {
            // No exception is thrown here; the inspector is still built, only without a context.
            logger.error( "Can't create context for SNMP version " + version );
        }
        else
        {
            context.setCommunity(snmp_community);
            // Incoming and outgoing buffer sizes both default to 4 when unset.
            SnmpClient.setBufferSizes( context, params.getInt( prefix + ".buffer.in", 4 ), params.getInt( prefix + ".buffer.out", 4 ) );
        }
    }

    /**
     * Converts a hexadecimal session id to decimal text, e.g. "1A" becomes "26"; a null, non-hex
     * or out-of-range input yields "0".
     */
    protected String getDecSessionId( String hexSessionID )
    {
        String result = "0";
        
        try
        {
            result = String.valueOf( Long.parseLong( hexSessionID, 16 ) );
        }
        catch( Exception ex ){}

        return result;
    }

    /**
     * Same result as getDecSessionId; kept only as an alias with different capitalisation.
     */
    @Deprecated
    protected String getDecSessionID( String hexSessionId )
    {
    	return getDecSessionId( hexSessionId );
    }
    
    @Override
    protected void preDestroy() {
        super.preDestroy();

        // The context is destroyed only if one was created, after the base class teardown.
        if( context != null )
        {
            context.destroy();
        }
    }
}
