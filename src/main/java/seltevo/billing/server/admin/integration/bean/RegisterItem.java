package seltevo.billing.server.admin.integration.bean;

import java.math.BigDecimal;
import java.util.Date;

/**
 * One payment or charge of a register (row of payment_register_item_YYYYMM): the contract, the
 * sum, the payment / charge type and comment, the date and the unique id of the source line.
 * balanceItemId is the id of the payment / charge made when the register is posted (0 - not
 * posted).
 */
public class RegisterItem
{
	private int id;
	/**
	 * Id of the Register this item belongs to.
	 */
	private int registerId;
	private int contractId;
	/**
	 * The sum defaults to zero and the strings to "", so a new item returns no null from them;
	 * date stays null until set.
	 */
	private BigDecimal summa = BigDecimal.ZERO;
	/**
	 * 0 until the register is posted; after posting it holds the id of the payment or charge made.
	 */
	private int balanceItemId;
	private int balanceItemTypeId;
	private String balanceItemComment = "";
	private Date date;
	/**
	 * Unique id of the source line of the register file.
	 */
	private String uniqueId = "";

	public int getId()
	{
		return id;
	}

	public void setId( int id )
	{
		this.id = id;
	}

	public int getRegisterId()
	{
		return registerId;
	}

	public void setRegisterId( int registerId )
	{
		this.registerId = registerId;
	}

	public int getContractId()
	{
		return contractId;
	}

	public void setContractId( int contractId )
	{
		this.contractId = contractId;
	}

	public BigDecimal getSumma()
	{
		return summa;
	}

	public void setSumma( BigDecimal summa )
	{
		this.summa = summa;
	}

	public int getBalanceItemId()
	{
		return balanceItemId;
	}

	public void setBalanceItemId( int balanceItemId )
	{
		this.balanceItemId = balanceItemId;
	}

	public int getBalanceItemTypeId()
	{
		return balanceItemTypeId;
	}

	public void setBalanceItemTypeId( int balanceItemTypeId )
	{
		this.balanceItemTypeId = balanceItemTypeId;
	}

	public String getBalanceItemComment()
	{
		return balanceItemComment;
	}

	public void setBalanceItemComment( String balanceItemComment )
	{
		this.balanceItemComment = balanceItemComment;
	}

	public Date getDate()
	{
		return date;
	}

	public void setDate( Date date )
	{
		this.date = date;
	}

	public String getUniqueId()
	{
		return uniqueId;
	}

	public void setUniqueId( String uniqueId )
	{
		this.uniqueId = uniqueId;
	}
}
