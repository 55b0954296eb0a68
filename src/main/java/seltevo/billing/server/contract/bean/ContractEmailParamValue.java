/*
 * Holds one contract email parameter: its id, the raw address text with one address per line, and
 * a set of integers, with getEmailVector splitting that text into trimmed entries.
 */
package seltevo.billing.server.contract.bean;

import java.io.Serializable;
import java.util.Set;
import java.util.Vector;

/**
 * Класс параметра Email контракта
 */
public class ContractEmailParamValue implements Serializable {

	private int emailId = 0;
	private String email = null;
	private Set<Integer> mailSet = null;

	public String getEmail() {
		return this.email;
	}

	public void setEmail(final String email) {
		this.email = email;
	}

	public Set<Integer> getMailSet() {
		return this.mailSet;
	}

	public void setMailSet(final Set<Integer> mailList) {
		this.mailSet = mailList;
	}

	public int getEmailId() {
		return this.emailId;
	}

	public void setEmailId(final int emailId) {
		this.emailId = emailId;
	}

	/**
	 * Splits on newline and trims each piece. For example, "first\n second \n\nthird" gives
	 * ["first", "second", "", "third"]; inner blank lines stay as empty strings and a trailing CR
	 * is removed. A null email throws NullPointerException.
	 */
	public Vector<String> getEmailVector() {
		Vector<String> res = new Vector<String>();
		String paramEmails[] = email.split("\\n");
		for (int i = 0; i < paramEmails.length; i++) {
			res.add(paramEmails[i].trim());
		}
		return res;
	}
}
