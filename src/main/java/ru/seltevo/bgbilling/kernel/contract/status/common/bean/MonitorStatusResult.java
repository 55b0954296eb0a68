/*
 * One row of the debtor monitor search, with every field but the contract id already a display
 * string, so a client shows values without formatting or parsing them. It is not serializable by
 * itself; the service interface lists it in XmlSeeAlso for binding.
 */
package ru.seltevo.bgbilling.kernel.contract.status.common.bean;

/**
 * Строка результата поиска монитора должников (ContractStatusMonitorDao.contractSearch):
 * договор, его текущий статус с периодом и сальдо из среза балансов, уже отформатированные для показа.
 */
public class MonitorStatusResult
{
	private int cid;
	/**
	 * The bound property name contractTitile comes from this getter and setter pair, so renaming
	 * them changes the name clients see.
	 */
	private String contractTitile;
	private String contractComment;
	private String status;
	/**
	 * Start of the status period as text; statusDateTo holds the end in the same way.
	 */
	private String statusDate;
	private String statusDateTo;
	/**
	 * Saldo as text, so any numeric comparison or sorting needs the caller to parse it.
	 */
	private String saldo;

	public int getCid()
	{
		return cid;
	}

	public void setCid( int cid )
	{
		this.cid = cid;
	}

	public String getContractTitile()
	{
		return contractTitile;
	}

	public void setContractTitile( String contractTitile )
	{
		this.contractTitile = contractTitile;
	}

	public String getContractComment()
	{
		return contractComment;
	}

	public void setContractComment( String contractComment )
	{
		this.contractComment = contractComment;
	}

	public String getStatus()
	{
		return status;
	}

	public void setStatus( String status )
	{
		this.status = status;
	}

	public String getStatusDate()
	{
		return statusDate;
	}

	public void setStatusDate( String statusDate )
	{
		this.statusDate = statusDate;
	}

	public String getStatusDateTo()
	{
		return statusDateTo;
	}

	public void setStatusDateTo( String statusDateTo )
	{
		this.statusDateTo = statusDateTo;
	}

	public String getSaldo()
	{
		return saldo;
	}

	public void setSaldo( String saldo )
	{
		this.saldo = saldo;
	}
}
