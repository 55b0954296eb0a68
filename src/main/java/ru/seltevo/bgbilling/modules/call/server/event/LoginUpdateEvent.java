/*
 * Queue event carrying a Login, keyed by the module id, the login's contract id and the acting
 * user id.
 */
package ru.seltevo.bgbilling.modules.call.server.event;

import seltevo.billing.server.call.bean.Login;

import javax.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.event.QueueEvent;
import ru.seltevo.common.SerialUtils;

@XmlRootElement
public class LoginUpdateEvent extends QueueEvent {
	private final static long serialVersionUID = SerialUtils.generateSerialVersionUID(LoginUpdateEvent.class);
	
	private Login login;
	
	protected LoginUpdateEvent(){}
	
	public LoginUpdateEvent(int userId, int mid, Login login) {
		// A null login fails here with NullPointerException before anything is stored.
		super(mid, login.getCid(), userId);
		this.login = login;
	}
	
	public Login getLogin() {
		return login;
	}
}
