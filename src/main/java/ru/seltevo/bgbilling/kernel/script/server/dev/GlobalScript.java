package ru.seltevo.bgbilling.kernel.script.server.dev;

import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.sql.ConnectionSet;

/**
 * Глобальный скрипт, написанный на Java (динамический класс), запускается GlobalScriptInvoker.
 */
public interface GlobalScript
{
	/**
	 * Implementations may throw any exception, checked or unchecked.
	 */
	public void execute( Setup setup, ConnectionSet connectionSet )
		throws Exception;
}
