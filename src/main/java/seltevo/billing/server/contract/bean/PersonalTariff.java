package seltevo.billing.server.contract.bean;

import java.util.Calendar;

/**
 * Персональный тариф договора (строка contract_tree_link: id, cid, tree_id, title, date1, date2,
 * pos): a tariff tree of its own linked to the contract for a period.
 */
public class PersonalTariff
{
	private int id;
	private int contractId;
	/**
	 * Id of the tariff tree linked to the contract; each personal tariff has a tree of its own.
	 */
	private int treeId;
	private String title;
	/**
	 * date1 and date2 bound the period during which the tree applies to the contract.
	 */
	private Calendar date1;
	private Calendar date2;
	private int pos;

	public int getId()
	{
		return id;
	}

	public void setId( int id )
	{
		this.id = id;
	}

	public int getContractId()
	{
		return contractId;
	}

	public void setContractId( int contractId )
	{
		this.contractId = contractId;
	}

	public int getTreeId()
	{
		return treeId;
	}

	public void setTreeId( int treeId )
	{
		this.treeId = treeId;
	}

	public String getTitle()
	{
		return title;
	}

	public void setTitle( String title )
	{
		this.title = title;
	}

	public Calendar getDate1()
	{
		return date1;
	}

	public void setDate1( Calendar date1 )
	{
		this.date1 = date1;
	}

	public Calendar getDate2()
	{
		return date2;
	}

	public void setDate2( Calendar date2 )
	{
		this.date2 = date2;
	}

	public int getPos()
	{
		return pos;
	}

	public void setPos( int pos )
	{
		this.pos = pos;
	}
}
