/*
 * Local event carrying a Login, keyed by the module id and the login's contract id, with 0 in the
 * user position.
 */
package ru.seltevo.bgbilling.modules.call.server.event;

import seltevo.billing.server.call.bean.Login;

import javax.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.event.LocalEvent;
import ru.seltevo.common.SerialUtils;

@XmlRootElement
public class BeforeLoginDeleteEvent extends LocalEvent {
	private static final long serialVersionUID = SerialUtils.generateSerialVersionUID(BeforeLoginDeleteEvent.class);
	
	private Login login;
	
	/**
	 * JAXB needs a no-argument constructor to create the object when unmarshalling.
	 */
	protected BeforeLoginDeleteEvent(){}
	
	public BeforeLoginDeleteEvent(int userId, int mid, Login login) {
		super(mid, login.getCid(), 0);
		this.login = login;
	}
	
	public Login getLogin() {
		return login;
	}
}
