/*
 * Deactivates contract tariff options in the background when TariffOptionDeactivateEvent events
 * arrive. The constructor subscribes the worker to that event type and builds a listener context
 * from the setup, whose connection each deactivation uses. start runs the worker on its own named
 * thread, and stop calls shutdown. runWorker delegates to the inherited doTasks, and doTask
 * handles one task at a time.
 */
package ru.seltevo.bgbilling.kernel.tariff.option.server;

import java.beans.ConstructorProperties;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.application.server.Lifecycle;
import ru.seltevo.bgbilling.kernel.event.EventListenerContext;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.EventWorker;
import ru.seltevo.bgbilling.kernel.tariff.option.server.bean.ContractTariffOptionActivateManager;
import ru.seltevo.bgbilling.kernel.tariff.option.server.event.TariffOptionDeactivateEvent;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.bgbilling.server.util.SetupParam;

public class TariffOptionWorker
    extends EventWorker
    implements Lifecycle
{
	private static final Logger logger = Logger.getLogger( TariffOptionWorker.class );

	@ConstructorProperties("setup")
	public TariffOptionWorker( EventProcessor ep, Setup setup )
		throws BGException
	{
		super( ep, TariffOptionDeactivateEvent.class, 0, -1, null );
		// context and moduleId are not declared here, so both are inherited fields; the context
		// has to exist before any task runs, because deactivate takes its connection from it.
		context = new EventListenerContext( setup, moduleId, SetupParam.getApplicationName() );
	}

	@Override
	public void start()
		throws BGException
	{
		logger.info("Starting TariffOptionWorker");
		// The worker itself is passed to Thread as the Runnable, so start returns at once and
		// event handling continues on the "tariff-option-worker" thread.
		new Thread( this, "tariff-option-worker" ).start();
	}

	@Override
	public void stop()
		throws BGException
	{
		shutdown();
	}

	@Override
	protected boolean runWorker()
		throws BGException
	{
		return doTasks();
	}

	@Override
	public Object doTask( Object task )
		throws BGException
	{
		// Tasks of any other type are ignored, and null is returned in every case.
		if( task instanceof TariffOptionDeactivateEvent )
		{
			deactivate( (TariffOptionDeactivateEvent) task );
		}
		return null;
	}

	private void deactivate( TariffOptionDeactivateEvent e )
		throws BGException
	{
		try
		{
			ContractTariffOptionActivateManager activateManager = new ContractTariffOptionActivateManager( context.getConnection() );
			activateManager.tryDeactivateOption( e.getUserId(), e.getContractId(), e.getContractTariffOptionId(), false );
		}
		catch( Exception ex )
		{
			// Any exception from deactivation is only logged, so a failed event never reaches the
			// worker loop.
			logger.error( ex.getMessage(), ex );
		}
	}
}
