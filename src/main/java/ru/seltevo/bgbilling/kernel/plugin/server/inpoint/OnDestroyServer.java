package ru.seltevo.bgbilling.kernel.plugin.server.inpoint;

/**
 * интефейс точки подключения к серверу
 *
 */
public interface OnDestroyServer
{
	/**
	 * Вызывается при остановке сервера
	 */
	public void onDestroyServer();
}
