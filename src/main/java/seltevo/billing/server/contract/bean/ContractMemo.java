/*
 * Plain bean for one memo of a contract. Its id comes from the Id base class, and the other fields
 * are set with no checks, with the Date kept as the same object passed in.
 */
package seltevo.billing.server.contract.bean;

import java.util.Date;

import ru.seltevo.common.model.Id;

/**
 * Примечание (заметка) договора, строка таблицы contract_comment.
 */
public class ContractMemo
	extends Id
{
	private static final long serialVersionUID = 1L;

	/** Код договора. */
	private int contractId;
	/** Код пользователя, создавшего/изменившего примечание. */
	private int userId;
	/** Время создания/изменения. */
	private Date time;
	/** Тема. */
	private String subject;
	/** Текст. */
	private String comment;
	/** Видно абоненту в личном кабинете. */
	private boolean visibled;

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

	public Date getTime()
	{
		return time;
	}

	/**
	 * ContractMemoManager.updateMemo replaces a null time with the current moment before saving,
	 * so a memo saved with a null time gets the save time.
	 */
	public void setTime( Date time )
	{
		this.time = time;
	}

	public String getSubject()
	{
		return subject;
	}

	public void setSubject( String subject )
	{
		this.subject = subject;
	}

	public String getComment()
	{
		return comment;
	}

	public void setComment( String comment )
	{
		this.comment = comment;
	}

	/**
	 * ContractMemoManager writes this flag as 1 or 0 into the visibled column and reads it back
	 * with getBoolean.
	 */
	public boolean isVisibled()
	{
		return visibled;
	}

	public void setVisibled( boolean visibled )
	{
		this.visibled = visibled;
	}
}
