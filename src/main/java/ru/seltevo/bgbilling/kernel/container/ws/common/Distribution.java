package ru.seltevo.bgbilling.kernel.container.ws.common;

import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;

/**
 * Распределение сервисов по серверам: для интерфейса сервиса определяет адрес удалённого сервера
 * (URL executer-а), на котором он выполняется. Если адрес не задан, сервис создаётся локально.
 * <p>
 * Настройка (конфигурация ядра), ищется сначала по полному имени интерфейса, затем по его пакетам вверх:
 * <pre>
 * ws.distribution.ru.seltevo.bgbilling.modules.inet.common.service.InetServService=http://host:8080/bgbilling/executer
 * ws.distribution.ru.seltevo.bgbilling.modules.inet=http://host:8080/bgbilling/executer
 * </pre>
 * Настройки читаются при каждом вызове, поэтому перезагрузка конфигурации действует сразу.
 */
public class Distribution
{
	public static final String KEY_PREFIX = "ws.distribution.";

	/**
	 * Адрес удалённого сервера.
	 */
	public static class Address
	{
		/**
		 * URL executer-а удалённого сервера.
		 */
		public final String url;

		public Address( String url )
		{
			this.url = url;
		}

		@Override
		public String toString()
		{
			return url;
		}
	}

	private final Setup setup;

	public Distribution( Setup setup )
	{
		this.setup = setup;
	}

	/**
	 * Возвращает адрес сервера, на котором выполняется сервис с указанным интерфейсом.
	 * @param ifaceName полное имя интерфейса сервиса
	 * @return адрес или null, если сервис локальный
	 */
	public Address getAddress( String ifaceName )
	{
		if( setup == null || ifaceName == null )
		{
			return null;
		}

		String name = ifaceName;
		// Example: for a.b.C the keys tried are ws.distribution.a.b.C, then ws.distribution.a.b,
		// then ws.distribution.a. The first non-blank value wins.
		while( name.length() > 0 )
		{
			String url = setup.get( KEY_PREFIX + name, null );
			if( Utils.notBlankString( url ) )
			{
				// Trimmed so that spaces around the configured value don't end up in the URL.
				return new Address( url.trim() );
			}

			int pos = name.lastIndexOf( '.' );
			// pos <= 0 stops at the top package, and also at a leading dot. So the bare prefix
			// ws.distribution. is never looked up.
			if( pos <= 0 )
			{
				break;
			}
			name = name.substring( 0, pos );
		}

		return null;
	}
}
