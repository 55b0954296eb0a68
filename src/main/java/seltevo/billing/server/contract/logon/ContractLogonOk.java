package seltevo.billing.server.contract.logon;

/**
 * One row of contract_logon_ok: a successful logon to the personal account.
 */
public class ContractLogonOk
	extends ContractLogonBase
{
	/** Идентификатор сессии */
	private String sessionId = null;
	/** Тип пароля (колонка user) */
	private String passwordType = null;

	public String getSessionId()
	{
		return sessionId;
	}

	public void setSessionId( String sessionId )
	{
		this.sessionId = sessionId;
	}

	public String getPasswordType()
	{
		return passwordType;
	}

	/**
	 * Maps to column user, so the name differs from the column it is stored in.
	 */
	public void setPasswordType( String passwordType )
	{
		this.passwordType = passwordType;
	}
}
