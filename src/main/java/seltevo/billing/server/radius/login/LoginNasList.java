/*
 * Builds the LoginNas entries of the NAS list that the login RADIUS processor passes to its
 * superclass. newNas receives the generic kernel setup and processor, narrows them to the RADIUS
 * setup and the login processor, and hands every other argument through unchanged.
 */
package seltevo.billing.server.radius.login;

import seltevo.billing.server.processor.dialup.DialUpSessionRealtime;
import seltevo.billing.server.radius.RadiusSetup;

import java.net.InetAddress;
import java.util.concurrent.ConcurrentMap;

import ru.seltevo.bgbilling.kernel.network.radius.RadiusProcessor;
import ru.seltevo.bgbilling.kernel.network.radius.nas.NasConnection;
import ru.seltevo.bgbilling.kernel.network.radius.nas.NasConnectionInspector;
import ru.seltevo.bgbilling.kernel.network.radius.nas.NasList;
import ru.seltevo.bgbilling.server.util.DefaultServerSetup;
import ru.seltevo.common.ParameterMap;

/**
 * NAS list (nas_&lt;mid&gt;) of the {@link LoginRadiusProcessor}.
 */
public class LoginNasList
	extends NasList<NasConnection<DialUpSessionRealtime>, LoginNas>
{
	@Override
	protected LoginNas newNas( DefaultServerSetup setup, RadiusProcessor<NasConnection<DialUpSessionRealtime>, LoginNas, ?> processor,
							   int id, LoginNas oldNas, InetAddress nasIPAddress, String nasIdentifier, int vendor, ParameterMap config,
							   byte[] secret, ConcurrentMap<Object, NasConnection<DialUpSessionRealtime>> connections, String script,
							   NasConnectionInspector inspector, Object... params )
	{
		// The casts require a RadiusSetup and a LoginRadiusProcessor, and any other type throws
		// ClassCastException. The trailing params are not passed on to LoginNas.
		return new LoginNas( (RadiusSetup)setup, (LoginRadiusProcessor)processor, id, oldNas, nasIPAddress, nasIdentifier, vendor, config,
							 secret, connections, script, inspector );
	}
}
