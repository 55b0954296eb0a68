package ru.seltevo.bgbilling.kernel.plugin.server.inpoint;

import ru.seltevo.bgbilling.server.util.Setup;

/**
 * интефейс точки подключения к серверу
 *
 */
public interface OnInitServer
{
	/**
	 * Вызывается при инициализации сервера
	 * @param setup - настройки сервера
	 */
	public void onInitServer(Setup setup);
}
