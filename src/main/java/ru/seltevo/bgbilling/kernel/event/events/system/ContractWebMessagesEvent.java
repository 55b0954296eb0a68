package ru.seltevo.bgbilling.kernel.event.events.system;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.event.LocalEvent;
import ru.seltevo.common.SerialUtils;

/**
 * Запрос сообщений для абонента на странице баланса личного кабинета (web ShowBalance):
 * обработчики (скрипты, модули) добавляют тексты, страница выводит их в data/messages.
 */
@XmlRootElement
public class ContractWebMessagesEvent
	extends LocalEvent
{
	private static final long serialVersionUID = SerialUtils.generateSerialVersionUID( ContractWebMessagesEvent.class );

	/**
	 * Set at declaration, so instances made by the no-argument constructor also start with an
	 * empty, non-null list.
	 */
	private List<String> messages = new ArrayList<String>();

	protected ContractWebMessagesEvent()
	{
	}

	public ContractWebMessagesEvent( int cid )
	{
		super( 0, cid, 0 );
	}

	/**
	 * Returns the live list. Adding to it directly has the same effect as addMessage.
	 */
	public List<String> getMessages()
	{
		return messages;
	}

	public void addMessage( String message )
	{
		messages.add( message );
	}
}
