package ru.seltevo.bgbilling.kernel.event.processors;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.script.server.DynamicScriptEventListener;
import ru.seltevo.bgbilling.kernel.script.server.ScriptEventListener;
import ru.seltevo.bgbilling.server.util.Setup;

/**
 * Запускает обработку событий сценариями, настроенными в БД:
 * <ul>
 * <li>функции сценариев событий (BeanShell): script_function, связанные с типами событий через
 * script_function_event_type / script_event_type - {@link ScriptEventListener};</li>
 * <li>скомпилированные (динамические) классы-обработчики: связи event_script_link - {@link DynamicScriptEventListener}.</li>
 * </ul>
 * Оба обработчика сами перерегистрируются при изменении функций/связей.
 * <p>
 * В локальном режиме обрабатываются только локальные события ({@link ru.seltevo.bgbilling.kernel.event.LocalEvent}),
 * порождённые в этом же процессе: так работают процессы кроме сервера (планировщик), чтобы события из
 * очереди сообщений обрабатывались сценариями один раз - сервером.
 */
public class ScriptEventProcessor
{
    /**
     * Логгер
     */
    private static final Logger logger = Logger.getLogger( ScriptEventProcessor.class );

    /**
     * Конфигурация системы
     */
    private final Setup setup;

    /**
     * Обрабатывать только локальные события
     */
    private final boolean local;

    /**
     * Процессор сценариев для локальных событий (процессы кроме сервера).
     * @param setup конфигурация системы
     */
    public ScriptEventProcessor( Setup setup )
    {
        // Defaults to local-only mode. A process that should also handle events arriving from the
        // message queue has to pass false through the two-argument constructor.
        this( setup, true );
    }

    /**
     * @param setup конфигурация системы
     * @param local обрабатывать только локальные события
     */
    public ScriptEventProcessor( Setup setup, boolean local )
    {
        this.setup = setup;
        this.local = local;
    }

    /**
     * Регистрирует обработчики событий сценариев по настройкам из БД.
     * @throws BGException
     */
    public void start()
        throws BGException
    {
        // The log line shows the mode, which helps tell a local-only process from one that handles
        // queued events.
        logger.info( "Starting script event processing" + ( local ? " (local events only)" : "" ) );

        // Both listener kinds get the same local flag, so BeanShell functions and compiled
        // handlers always run in one mode. Only ScriptEventListener takes the setup.
        ScriptEventListener.start( setup, local );
        DynamicScriptEventListener.start( local );
    }
}
