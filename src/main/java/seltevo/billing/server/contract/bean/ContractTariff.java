/*
 * Serializable bean holding one contract-to-tariff-plan binding: record id, contract id, plan id,
 * a date1–date2 period, comment, position, an entity pair and a link to another binding record.
 * ContractTariffManager fills it from contract_tariff rows and writes it back. An id of zero or
 * less makes that manager insert a new row and store the generated key here. The deprecated "ID"
 * accessors read and write the same fields as the "Id" forms.
 */
package seltevo.billing.server.contract.bean;

import java.io.Serializable;
import java.util.Calendar;

public class ContractTariff
		implements Serializable
	{
		
		private int id;
		private int contractId;
		private int tariffPlanId;
		/**
		 * The Calendar references are stored and returned as given, with no copy, so changing a
		 * returned Calendar changes this bean; a null bound is written as is and treated as open
		 * by the manager's queries.
		 */
		private Calendar date1;
		private Calendar date2;
		/**
		 * New beans start with an empty comment, but setComment and loading a row whose comment is
		 * SQL NULL can leave it null.
		 */
		private String comment = "";
		private int pos;
		
		/**
		 * Stored as emid/eid; ContractTariffManager's list query matches these exactly when
		 * entityMid is zero or more, otherwise only rows with both at 0.
		 */
		private int entityMid;
		private int entityId;
		/**
		 * Written to replaced_from; stays 0 unless set.
		 */
		private int replacedFromContractTariffId;

    public int getEntityMid()
    {
        return entityMid;
    }

    public void setEntityMid( int entityMid )
    {
        this.entityMid = entityMid;
    }

    public int getEntityId()
    {
        return entityId;
    }

    public void setEntityId( int entityId )
    {
        this.entityId = entityId;
    }

    public int getPos()
    {
      return pos;
    }

    public void setPos(int pos)
    {
      this.pos = pos;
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

    public void setContractId( int contractId )
    {
			this.contractId = contractId;
		}

		@Deprecated
    public void setContractID( int contractId )
    {
      this.contractId = contractId;
    }

    public void setTariffPlanId( int tariffPlanId )
		{
			this.tariffPlanId = tariffPlanId;
		}

		@Deprecated
    public void setTariffPlanID( int tariffPlanId )
		{
			this.tariffPlanId = tariffPlanId;
		}

    public void setDate2( Calendar date2 )
		{
			this.date2 = date2;
		}

    public void setDate1( Calendar date1 )
		{
			this.date1 = date1;
		}

    public void setComment( String comment )
		{
			this.comment = comment;
		}
    public void setId( int id )
		{
			this.id = id;
		}

		@Deprecated
    public void setID( int id )
		{
			this.id = id;
		}

    public Calendar getDate1()
		{
			return date1;
		}
    public Calendar getDate2()
		{
			return date2;
		}

    public int getTariffPlanId()
		{
			return tariffPlanId;
		}

		@Deprecated
    public int getTariffPlanID()
		{
			return tariffPlanId;
		}

    public String getComment()
		{
			return comment;
		}
    public int getId()
		{
			return id;
		}

		@Deprecated
    public int getID()
    {
      return id;
    }
	  public int getReplacedFromContractTariffId() {
      return replacedFromContractTariffId;
    }
    
    public void setReplacedFromContractTariffId(int replacedFromContractTariffId) {
      this.replacedFromContractTariffId = replacedFromContractTariffId;
    }
  }
