package ru.seltevo.bgbilling.kernel.dynamic.server;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.dynamic.server.event.ScriptUpdatedEvent;
import ru.seltevo.bgbilling.kernel.event.EventListener;
import ru.seltevo.bgbilling.kernel.event.EventListenerContext;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;

/**
 * Загружает динамические классы из БД без возможности их компиляции (процессы кроме сервера).
 * Кэш загруженных классов сбрасывается при получении {@link ScriptUpdatedEvent}.
 */
public class ReadOnlyClassManager
	extends DynamicClassManager
{
	/**
	 * @param parentClassLoader родительский загрузчик классов.
	 */
	public ReadOnlyClassManager( ClassLoader parentClassLoader )
	{
		super( parentClassLoader );
	}

	/**
	 * Every ScriptUpdatedEvent flushes the whole cache. The class names it carries are not looked
	 * at, so one recompiled class makes all loaded classes reload from the database on next use.
	 */
	@Override
	protected void addListeners()
		throws BGException
	{
		EventProcessor.getInstance().addListener( new EventListener<ScriptUpdatedEvent>()
		{
			@Override
			public void notify( ScriptUpdatedEvent e, EventListenerContext ctx )
				throws BGException
			{
				// сбрасываем кеш, при следующем обращении классы будут загружены из БД заново
				flushLoadedClassCache();
			}
		}, ScriptUpdatedEvent.class );
	}
}
