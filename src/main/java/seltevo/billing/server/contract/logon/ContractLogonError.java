package seltevo.billing.server.contract.logon;

/**
 * One row of contract_logon_error: a failed attempt to log on to the personal account.
 */
public class ContractLogonError
	extends ContractLogonBase
{
	/** Введённый логин */
	private String login = null;
	/** Код ошибки */
	private int errorCode = 0;
	/** Данные запроса (пароль скрыт) */
	private String requestData = null;

	public String getLogin()
	{
		return login;
	}

	public void setLogin( String login )
	{
		this.login = login;
	}

	public int getErrorCode()
	{
		return errorCode;
	}

	public void setErrorCode( int errorCode )
	{
		this.errorCode = errorCode;
	}

	public String getRequestData()
	{
		return requestData;
	}

	/**
	 * Stored as given: the caller must hide the password before passing the request in.
	 */
	public void setRequestData( String requestData )
	{
		this.requestData = requestData;
	}
}
