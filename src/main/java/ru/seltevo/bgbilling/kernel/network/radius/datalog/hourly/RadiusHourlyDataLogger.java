/*
 * Builds the hourly RADIUS data logger, which creates one log entry per source and hour; every
 * entry uses the "datalog.radius.dir" directory setting and the "radius" name and is keyed by the
 * source's id.
 */
package ru.seltevo.bgbilling.kernel.network.radius.datalog.hourly;

import java.beans.ConstructorProperties;
import java.io.IOException;
import java.util.Calendar;
import java.util.concurrent.ScheduledExecutorService;

import javax.naming.NamingException;

import ru.seltevo.bgbilling.kernel.base.server.datalog.hourly.HourlyDataLogger;
import ru.seltevo.bgbilling.kernel.network.radius.datalog.RadiusDataLog;
import ru.seltevo.bgbilling.kernel.network.radius.datalog.RadiusDataLogWriter;
import ru.seltevo.bgbilling.server.util.DefaultServerSetup;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.model.Idable;

public class RadiusHourlyDataLogger
    extends HourlyDataLogger<RadiusDataLogWriter, RadiusDataLog, RadiusHourlyDataLogEntry>
{

    /**
     * The bean form looks up the "setup" object in the server environment, so it throws
     * NamingException when that lookup fails; it then passes the given scheduled executor on.
     */
    @ConstructorProperties( { "scheduledExecutor" } )
    public RadiusHourlyDataLogger( ScheduledExecutorService scheduledExecutor )
        throws NamingException
    {
        this( (ParameterMap)DefaultServerSetup.getEnvironment().lookup( "setup" ), scheduledExecutor );
    }

    public RadiusHourlyDataLogger( ParameterMap setup, ScheduledExecutorService executor )
    {
        super( setup, executor );
    }

    @Override
    protected RadiusHourlyDataLogEntry newEntry( ParameterMap setup, Idable _source, Calendar hour )
        throws IOException
    {
        return new RadiusHourlyDataLogEntry( setup, "datalog.radius.dir", _source.getId(), null, "radius", hour );
    }

}
