package seltevo.billing.server.contract.logon;

import java.util.Date;

/**
 * Common fields of one personal-account logon record. The log searches fill success and error rows
 * into lists of this type.
 */
public class ContractLogonBase
{
	/** Код абонента */
	private int contractId = -1;
	/** Заголовок абонента */
	private String contractTitle = null;
	/** Время события входа в ЛК */
	private Date dateTime = null;
	/** IP адрес поключения */
	private String remoteIP = null;

	/**
	 * Код абонента
	 * @return
	 */
    public int getContractId()
    {
    	return contractId;
    }
	/**
	 * Код абонента
	 * @param contractId
	 */
    public void setContractId(int contractId)
    {
    	this.contractId = contractId;
    }
	/**
	 * Время события входа в ЛК
	 * @return
	 */
    public Date getDateTime()
    {
    	return dateTime;
    }
	/**
	 * Время события входа в ЛК
	 * @param dateTime
	 */
    public void setDateTime(Date dateTime)
    {
    	this.dateTime = dateTime;
    }
	/**
	 * IP адрес поключения
	 * @return
	 */
    public String getRemoteIP()
    {
    	return remoteIP;
    }
	/**
	 * IP адрес поключения
	 * @param remoteIP
	 */
    public void setRemoteIP(String remoteIP)
    {
    	this.remoteIP = remoteIP;
    }
	/**
	 * Заголовок абонента
	 * @return
	 */
    public String getContractTitle()
    {
    	// This getter never returns null. A missing title, for example when the join to contract
    	// found no row, gives the placeholder "[Не найден]".
    	String result = "[Не найден]";
    	if( contractTitle != null ){
    		result = contractTitle;
    	}
    	return result;
    }
	/**
	 * Заголовок абонента
	 * @param contractTitle
	 */
    public void setContractTitle(String contractTitle)
    {
    	this.contractTitle = contractTitle;
    }
}
