/*
 * Sends XMPP chat messages from one account, using the Smack library. The constructor splits a
 * full JID into login, server and resource. connect() must be called before send(), and
 * disconnect() drops the connection so send() fails again until the next connect().
 */
package ru.seltevo.common.util;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;

public class JabberSender {
	
	private String accServ = null;
	private String accLogi = null;
	private String accPass = null;
	private String accReso = null;
	
	private XMPPConnection cconnection = null;

	public JabberSender(String jid, String password) {
		this(jid, password, null);
	}

	/**
	 * Parses a JID such as "a@b/r" into resource "r", login "a" and server "b". Without "@", login
	 * and server stay null. A non-null connectServer replaces the server from the JID, so the host
	 * used may differ from the JID's domain.
	 */
	public JabberSender(String jid, String password, String connectServer) {
		super();
		
		this.accPass = password;
		// распарсиваем ресурс (если такой есть)
		int pi = jid.indexOf("/");
		if(pi != -1) {
			this.accReso = jid.substring(pi+1);
			jid = jid.substring(0, pi);
		}
			
		// распарсиваем имя аккаунта и сервер (если такой есть)
		pi = jid.indexOf("@");
		if(pi != -1) {
			this.accServ = jid.substring(pi+1);
			this.accLogi = jid.substring(0, pi);
		}
		
		if (connectServer != null)
			this.accServ = connectServer;
	}
	
	public void connect() throws Exception {
		try {
			// Server, login and resource come from the constructor.
			cconnection = new XMPPConnection(accServ);
			cconnection.connect();
			cconnection.login(accLogi, accPass, accReso);
		} catch (XMPPException e) {
			// Clears the half-open connection on failure, so send() then throws rather than using
			// it.
			disconnect();
			throw new Exception("Ошибка логина: "+e.getMessage());
		}
	}

	public void disconnect() {
		if (cconnection != null) {
			cconnection.disconnect();
		}
		cconnection = null;
	}
	
	public void send(String jid, String subject, String body) throws Exception{
		if (cconnection != null) {
			Message msg = new Message();
			msg.setSubject(subject);
			msg.setBody(body);
			msg.setTo(jid);
			msg.setType(Message.Type.chat);
			cconnection.sendPacket(msg);
		}
		else throw new Exception("Нет коннекта");
	}

}
