/*
 * Local event that gives listeners the servlet request from a client's web login, together with
 * the contract id and no user.
 */
package ru.seltevo.bgbilling.kernel.event.events;

import javax.servlet.http.HttpServletRequest;
import javax.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.event.LocalEvent;

/**
 * Событие логина клиента в веб.
 */
@XmlRootElement
public class ContractWebLoginEvent extends LocalEvent
{
	private HttpServletRequest request;

	@SuppressWarnings("unused")
	protected ContractWebLoginEvent()
	{
	}

	/**
	 * The parameter contactId is passed as the superclass's contract id argument, and the user id
	 * is fixed at 0.
	 */
	public ContractWebLoginEvent( HttpServletRequest request, int contactId )
	{
		super( 0, contactId, 0 );

		this.request = request;
	}

	/**
	 * Взять реквест.
	 */
	public HttpServletRequest getRequest()
	{
		return request;
	}
}
