package ru.seltevo.bgbilling.kernel.application.server;

/**
 * Обработчик команд, пришедших на командный порт приложения ({@link CommandPortListener}).
 */
public interface CommandListener
{
	/**
	 * Справка по командам, которые понимает обработчик (строки вида "cmd - описание\n").
	 * @return справка
	 */
	public String getCommandsHelp();

	/**
	 * Выполнение команды.
	 * @param cmd команда
	 * @param param параметры команды
	 * @return ответ, или null/пустая строка, если команда не обработана
	 */
	public String executeCommand( String cmd, String param );
}
