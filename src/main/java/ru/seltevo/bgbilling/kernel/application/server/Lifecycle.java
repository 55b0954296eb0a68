package ru.seltevo.bgbilling.kernel.application.server;

/**
 * Компонент, который запускается и останавливается контейнером (Server, Application).
 */
public interface Lifecycle
{
	/**
	 * Запуск компонента.
	 * @throws Exception
	 */
	public void start()
		throws Exception;

	/**
	 * Остановка компонента.
	 * @throws Exception
	 */
	public void stop()
		throws Exception;
}
