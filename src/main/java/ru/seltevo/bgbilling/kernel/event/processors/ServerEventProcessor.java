/*
 * Server lifecycle component that wires up kernel event handling when the "no.event.process"
 * setting is absent. In that case its constructor builds the balance event processor, the common
 * kernel processor, a PaymentEvent listener that hands each payment to LimitManager for limit
 * recalculation, a tariff option worker and a script event processor. When the setting is present,
 * all four fields are null. start() starts only the option worker and the script processor, and
 * only when they exist.
 */
package ru.seltevo.bgbilling.kernel.event.processors;

import seltevo.billing.server.contract.bean.LimitManager;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.application.server.Lifecycle;
import ru.seltevo.bgbilling.kernel.contract.balance.server.event.PaymentEvent;
import ru.seltevo.bgbilling.kernel.event.EventListener;
import ru.seltevo.bgbilling.kernel.event.EventListenerContext;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.tariff.option.server.TariffOptionWorker;
import ru.seltevo.bgbilling.server.util.Setup;

public class ServerEventProcessor
    implements Lifecycle
{
    /**
     * Логгер
     */
    private Logger logger = Logger.getLogger( ServerEventProcessor.class );
    
    /**
     * Процессор опций
     */
    final TariffOptionWorker tariffOptionWorker;

    /**
     * Процессор событий баланса
     */
    final BalanceEventProcessor balanceEventProcessor;
    
    /**
     * Процессир выполнения сценариев с учетом событий
     */
    private final ScriptEventProcessor scriptEventProcessor;
    
    /**
     * Обработчик событий ядра биллинга
     */
    final CommonKernelEventProcessor commonKernelEventProcessor;
    
    public ServerEventProcessor( Setup setup )
        throws BGException
    {   
        EventProcessor ep = EventProcessor.getInstance();
        // The same setting is checked again inside CommonKernelEventProcessor's constructor, so
        // both layers agree on whether events are processed.
        if( setup.get( "no.event.process", null ) == null )
        {
            balanceEventProcessor = new BalanceEventProcessor( setup );
            commonKernelEventProcessor = new CommonKernelEventProcessor( setup );
            // перерасчет лимитов в случае внесение платежа
            EventProcessor.getInstance().addListener( new EventListener<PaymentEvent>(){
                @Override
                public void notify( PaymentEvent e, EventListenerContext ctx )
                    throws BGException
                {
                    // The limit recalculation runs on the connection taken from the listener
                    // context.
                    LimitManager.clientPaymentEvent( ctx.getConnection(), e );
                }
            }, PaymentEvent.class );

            tariffOptionWorker = new TariffOptionWorker( ep, setup );
            scriptEventProcessor = new ScriptEventProcessor( setup, false );
        }
        else
        {
            // Every final field must be assigned in both branches; null here marks the disabled
            // mode that start() checks for.
            balanceEventProcessor = null;
            tariffOptionWorker = null;
            scriptEventProcessor = null;
            commonKernelEventProcessor = null;
        }
    }
    
    @Override
    public void start()
        throws Exception
    {
        // Neither worker is started in disabled mode, because both fields are then null.
        if( tariffOptionWorker != null )
        {
            tariffOptionWorker.start();
        }
        if( scriptEventProcessor != null )
        {
            scriptEventProcessor.start();
        }
    }
    
    @Override
    public void stop()
        throws Exception
    {
    }
}
