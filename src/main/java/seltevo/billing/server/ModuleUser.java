/*
 * Holds the login, password, contract id and contract title of one contract as a plain mutable
 * bean.
 */
package seltevo.billing.server;

/**
 * Contract found by a module's {@link ModuleAuth} for a web login.
 */
public class ModuleUser
{
	private String login;
	private String password;
	/**
	 * Stays 0 until setContractId is called.
	 */
	private int contractId;
	private String contractTitle;

	public String getLogin()
	{
		return login;
	}

	public void setLogin( String login )
	{
		this.login = login;
	}

	public String getPassword()
	{
		return password;
	}

	public void setPassword( String password )
	{
		this.password = password;
	}

	public int getContractId()
	{
		return contractId;
	}

	public void setContractId( int contractId )
	{
		this.contractId = contractId;
	}

	public String getContractTitle()
	{
		return contractTitle;
	}

	public void setContractTitle( String contractTitle )
	{
		this.contractTitle = contractTitle;
	}

	/**
	 * Leaves the password out, so logging the object does not print it.
	 */
	@Override
	public String toString()
	{
		return "ModuleUser [login=" + login + ", contractId=" + contractId + ", contractTitle=" + contractTitle + "]";
	}
}
