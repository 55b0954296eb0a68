/*
 * Carries one password-change log record (when, which contract, which user) as plain serializable
 * get/set fields with no validation.
 */
package ru.seltevo.bgbilling.kernel.contract.api.common.bean;

import java.io.Serializable;
import java.util.Date;

/**
 * Запись журнала смены пароля договора (таблица log_contract_pswd).
 */
public class ContractPasswordLogItem
	implements Serializable
{
	private static final long serialVersionUID = 1L;

	/** Время смены. */
	private Date datetime;
	/** Код договора. */
	private int contractId;
	/** Код пользователя (-1 - сам абонент). */
	private int userId;

	/**
	 * Null until set; the getter returns the same Date object, so a caller that changes it changes
	 * the record.
	 */
	public Date getDatetime()
	{
		return datetime;
	}

	public void setDatetime( Date datetime )
	{
		this.datetime = datetime;
	}

	public int getContractId()
	{
		return contractId;
	}

	public void setContractId( int contractId )
	{
		this.contractId = contractId;
	}

	public int getUserId()
	{
		return userId;
	}

	public void setUserId( int userId )
	{
		this.userId = userId;
	}
}
