/*
 * Serializable bean for one contract_tariff_group row: which tariff group a contract has and for
 * what period. ContractTariffGroupManager fills it with loadFromRS and saves it with
 * updateContractTariffGroup, which inserts when id is zero or less and then writes the generated
 * key back through setId. Null dates mean an open start or end, and the Calendars are kept without
 * copying.
 */
package seltevo.billing.server.contract.bean;

import java.io.Serializable;
import java.util.Calendar;

public class ContractTariffGroup
		implements Serializable
	{
		
		private int id;
		private int contractId;
		private int tariffGroupId;
		private Calendar date1;
		private Calendar date2;
		/**
		 * Empty for a new bean, but a row with a NULL comment sets it to null.
		 */
		private String comment = "";
    public int getId()
		{
			return id;
		}

		@Deprecated
    public int getID()
		{
			return id;
		}

    public void setId( int pid )
		{
			id = pid;
		}

		@Deprecated
    public void setID( int pid )
		{
			id = pid;
		}

    public int getTariffGroupId()
		{
			return tariffGroupId;
		}

		@Deprecated
    public int getTariffGroupID()
    {
      return tariffGroupId;
    }

    public void setTariffGroupId( int tariffGroupId )
		{
			this.tariffGroupId = tariffGroupId;
		}

		@Deprecated
    public void setTariffGroupID( int tariffGroupId )
		{
			this.tariffGroupId = tariffGroupId;
		}

    public void setDate2( Calendar date2 )
		{
			this.date2 = date2;
		}

    public void setDate1( Calendar date1 )
		{
			this.date1 = date1;
		}

    public void setContractId( int contractId )
		{
			this.contractId = contractId;
		}

		@Deprecated
    public void setContractID( int contractId )
		{
			this.contractId = contractId;
		}

    public void setComment( String comment )
		{
			this.comment = comment;
		}
    public Calendar getDate1()
		{
			return date1;
		}
    public Calendar getDate2()
		{
			return date2;
		}

    public int getContractId()
		{
			return contractId;
		}

		@Deprecated
    public int getContractID()
		{
			return contractId;
		}

    public String getComment()
		{
			return comment;
		}
  }
