package ru.seltevo.bgbilling.kernel.plugin.server.inpoint;

import ru.seltevo.bgbilling.server.util.Setup;

/**
 * интефейс точки подключения к серверу
 *
 */
public interface OnUpdateConfig
{
	/**
	 * Вызывается при обновлении настроек сервера
	 * @param newSetup - новые настройки для сервера
	 */
	public void onUpdateConfig(Setup newSetup);
}
