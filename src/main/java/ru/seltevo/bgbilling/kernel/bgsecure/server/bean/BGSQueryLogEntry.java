/*
 * Mutable bean for one logged query: who sent it (user id and name, remote address), which
 * contract, module and action it concerned, the query text and its date. Most getters carry
 * @XmlAttribute, so JAXB writes those values as attributes of the entry's XML element. Each value
 * is set through its setter and read back unchanged.
 */
package ru.seltevo.bgbilling.kernel.bgsecure.server.bean;

import java.util.Date;

import javax.xml.bind.annotation.XmlAttribute;

public class BGSQueryLogEntry 
{
	private int userId;
	private String remoteAddr;
	private int contractId;
	private String actionTitle;
	private String queryString;
	private String moduleId;
	private int actionId;
	private String contractTitle;
	private String userName;
	private String moduleName;
	private Date date;
	
	@XmlAttribute
	public int getUserId()
	{
		return userId;
	}
	public void setUserId(int userId)
	{
		this.userId = userId;
	}
	@XmlAttribute
	public String getRemoteAddr()
	{
		return remoteAddr;
	}
	public void setRemoteAddr(String remoteAddr)
	{
		this.remoteAddr = remoteAddr;
	}
	@XmlAttribute
	public int getContractId()
	{
		return contractId;
	}
	public void setContractId(int contractId)
	{
		this.contractId = contractId;
	}
	@XmlAttribute
	public String getActionTitle()
	{
		return actionTitle;
	}
	public void setActionTitle(String actionTitle)
	{
		this.actionTitle = actionTitle;
	}
	/**
	 * Under JAXB's default public-member access, this getter and setter pair is mapped as a child
	 * element rather than an attribute, which suits free-form query text.
	 */
	public String getQueryString()
	{
		return queryString;
	}
	public void setQueryString(String queryString)
	{
		this.queryString = queryString;
	}
	@XmlAttribute
	public String getModuleId()
	{
		return moduleId;
	}
	public void setModuleId(String moduleId)
	{
		this.moduleId = moduleId;
	}
	@XmlAttribute
	public int getActionId()
	{
		return actionId;
	}
	public void setActionId(int actionId)
	{
		this.actionId = actionId;
	}
	@XmlAttribute
	public String getContractTitle()
	{
		return contractTitle;
	}
	public void setContractTitle(String contractTitle)
	{
		this.contractTitle = contractTitle;
	}
	@XmlAttribute
	public String getUserName()
	{
		return userName;
	}
	public void setUserName(String userName)
	{
		this.userName = userName;
	}
	@XmlAttribute
	public String getModuleName()
	{
		return moduleName;
	}
	public void setModuleName(String moduleName)
	{
		this.moduleName = moduleName;
	}
	public void setDate(Date date) 
	{
		this.date = date;
	}
	/**
	 * The annotation sits on the getter, so JAXB serializes the date as an attribute like the
	 * other fields; its text form follows JAXB's default Date mapping.
	 */
	@XmlAttribute
	public Date getDate() 
	{
		return date;
	}
}
