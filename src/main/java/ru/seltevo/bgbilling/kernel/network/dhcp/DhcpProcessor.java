/*
 * Abstract base for handlers that receive parsed DHCP packets for one module instance, holding the
 * module name, the instance id and a sendFix setting read at construction.
 */
package ru.seltevo.bgbilling.kernel.network.dhcp;

import java.net.SocketAddress;

import ru.seltevo.bgbilling.kernel.network.processor.Processor;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.model.Idable;

public abstract class DhcpProcessor<D extends Idable> extends Processor
{
	protected final String module;

	protected final int mid;

	public final int sendFix;

	public DhcpProcessor( Setup setup, String module, int mid )
	{
		super( setup );

		this.module = module;
		this.mid = mid;

		// Reads dhcp.sendFix from the module's own settings, falls back to the global setup when
		// the module has none, and defaults to 2.
		ParameterMap moduleSetup = setup.getModuleSetup( mid );

		if( moduleSetup == null )
			moduleSetup = setup;

		sendFix = moduleSetup.getInt( "dhcp.sendFix", 2 );
	}

	public abstract void processRequest( DhcpListenerWorker<D> worker, SocketAddress socketAddress, DhcpPacket packet ) throws Exception;
}
