package ru.seltevo.bgbilling.kernel.event.events;

import org.w3c.dom.Element;

import ru.seltevo.common.SerialUtils;

/**
 * Событие, которое вызывается после выполнения action-а.
 * Обработчик может дополнить или изменить ответ (корневой элемент data).
 */
@Deprecated
public class ActionAfterEvent
	extends ActionEvent
{
	private static final long serialVersionUID = SerialUtils.generateSerialVersionUID( ActionAfterEvent.class );

	/**
	 * Корневой элемент ответа action-а.
	 */
	private Element rootNode = null;

	/**
	 * No-argument constructor for reflective creation. Module, action and rootNode all stay null.
	 */
	protected ActionAfterEvent()
	{
	}

	/**
	 * @param module модуль
	 * @param action action
	 * @param contractId контракт
	 * @param userId пользователь
	 */
	public ActionAfterEvent( String module, String action, int contractId, int userId )
	{
		super( module, action, contractId, userId );
	}

	/**
	 * Возвращает корневой элемент ответа.
	 * @return элемент data
	 */
	public Element getRootNode()
	{
		// Null until a handler calls setRootNode.
		return rootNode;
	}

	/**
	 * Устанавливает корневой элемент ответа.
	 * @param rootNode элемент data
	 */
	public void setRootNode( Element rootNode )
	{
		// Stores the reference as given. Null is accepted and clears the response element.
		this.rootNode = rootNode;
	}
}
