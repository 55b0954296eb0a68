package ru.seltevo.bgbilling.kernel.event;

import ru.seltevo.bgbilling.common.BGException;

/**
 * Ошибка отправки события или ошибка, возникшая в обработчике события (request/reply).
 */
public class EventProcessorException
	extends BGException
{
	/**
	 * Fixed at 1, unlike the event classes, which derive theirs through SerialUtils.
	 */
	private static final long serialVersionUID = 1L;

	public EventProcessorException( String message )
	{
		super( message );
	}

	public EventProcessorException( Throwable cause )
	{
		super( cause );
	}

	public EventProcessorException( String message, Throwable cause )
	{
		super( message, cause );
	}
}
