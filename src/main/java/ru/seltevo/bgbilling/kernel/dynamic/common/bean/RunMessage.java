package ru.seltevo.bgbilling.kernel.dynamic.common.bean;

/**
 * Сообщение, полученное при запуске динамического класса: служебное, вывод в stdout или stderr.
 */
public class RunMessage
{
	/**
	 * Тип сообщения.
	 */
	public enum RunMessageType
	{
		/**
		 * служебное сообщение
		 */
		INFO,
		/**
		 * стандартный вывод
		 */
		OUT,
		/**
		 * вывод ошибок
		 */
		ERR
	}

	private String message;
	/**
	 * Says which stream the text came from. INFO marks service messages rather than output of the
	 * class.
	 */
	private RunMessageType type;

	public RunMessage()
	{
	}

	public RunMessage( String message, RunMessageType type )
	{
		this.message = message;
		this.type = type;
	}

	public String getMessage()
	{
		return message;
	}

	public void setMessage( String message )
	{
		this.message = message;
	}

	public RunMessageType getType()
	{
		return type;
	}

	public void setType( RunMessageType type )
	{
		this.type = type;
	}
}
