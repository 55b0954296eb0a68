package ru.seltevo.bgbilling.kernel.event;

import ru.seltevo.common.SerialUtils;

/**
 * Базовый класс локальных событий.
 *
 */
public abstract class LocalEvent
	extends QueueEvent
{
	/**
	 * This class adds no fields. Its constructors only forward to QueueEvent.
	 */
	private static final long serialVersionUID = SerialUtils.generateSerialVersionUID( LocalEvent.class );

	/**
	 * Пустой конструктор для сериализации/десериализации.
	 */
	@SuppressWarnings( "unused" )
	protected LocalEvent() { super(); }

	/**
	 * @param moduleId
	 * @param pluginId
	 * @param contractId
	 * @param userId
	 */
	public LocalEvent( int moduleId, int pluginId, int contractId, int userId )
	{
		super( moduleId, pluginId, contractId, userId );
	}

	public LocalEvent( int moduleId, int contractId, int userId )
	{
		super( moduleId, contractId, userId );
	}
}
