package seltevo.billing.server.contract.logon;

/**
 * The row of contract_logon_last of one contract: time and address of the last attempt and the
 * number of failed attempts since the last successful logon (column n).
 */
public class ContractLogonLast
	extends ContractLogonBase
{
	/** Счётчик неудачных попыток */
	private int counter = 0;

	public int getCounter()
	{
		return counter;
	}

	/**
	 * Failed attempts since the last successful logon (column n); 0 by default.
	 */
	public void setCounter( int counter )
	{
		this.counter = counter;
	}
}
