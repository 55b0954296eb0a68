package ru.seltevo.bgbilling.kernel.event;

import ru.seltevo.common.SerialUtils;

/**
 * Base for events sent through a message queue; the constructors just pass module, plugin,
 * contract and user ids on to Event.
 */
public abstract class QueueEvent extends Event {
	private static final long serialVersionUID = SerialUtils.generateSerialVersionUID(QueueEvent.class);

	protected QueueEvent()
	{
	}
	/**
	 * @param moduleId id модуля
	 * @param pluginId plugin id
	 * @param contractId contract id
	 * @param userId пользователь
	 */
	public QueueEvent(int moduleId, int pluginId, int contractId, int userId)
	{
		super(moduleId, pluginId, contractId, userId);
	}

	/**
	 * @param moduleId id модуля
	 * @param contractId contract id
	 * @param userId пользователь
	 */
	public QueueEvent(int moduleId, int contractId, int userId)
	{
		super(moduleId, contractId, userId);
	}
}
