package seltevo.billing.server.card.bean;

import java.util.Date;

/**
 * A prepaid card of the card module (row of card_data_&lt;mid&gt;).
 * <p>Status: 0 - locked, 1 - not used, 2 - activated for a subscriber, 3 - activated onto a balance.
 * Type: 1 - the card keeps the contract and the login created on its activation.</p>
 */
public class Card
{
	private int id;
	private int seriesId;
	private int cardCode;
	private String cardPinCode;
	private int status;
	private int type;
	private Date dateFrom;
	private Date dateTo;
	private int patternId;
	private int contractId;
	private int serviceActivateId;

	/**
	 * @return true if the card may be used at the date (inside its validity period, open ends allowed)
	 */
	public boolean checkPeriod( Date date )
	{
		// The start is inclusive: a date equal to dateFrom passes, since before() is strict. The
		// date argument must not be null.
		if( dateFrom != null && date.before( dateFrom ) )
		{
			return false;
		}
		// the last day is included
		if( dateTo != null && date.getTime() >= dateTo.getTime() + 24L * 3600 * 1000 )
		{
			return false;
		}
		return true;
	}

	public int getId()
	{
		return id;
	}

	public void setId( int id )
	{
		this.id = id;
	}

	public int getSeriesId()
	{
		return seriesId;
	}

	public void setSeriesId( int seriesId )
	{
		this.seriesId = seriesId;
	}

	public int getCardCode()
	{
		return cardCode;
	}

	public void setCardCode( int cardCode )
	{
		this.cardCode = cardCode;
	}

	public String getCardPinCode()
	{
		return cardPinCode;
	}

	public void setCardPinCode( String cardPinCode )
	{
		this.cardPinCode = cardPinCode;
	}

	public int getStatus()
	{
		return status;
	}

	public void setStatus( int status )
	{
		this.status = status;
	}

	public int getType()
	{
		return type;
	}

	public void setType( int type )
	{
		this.type = type;
	}

	public Date getDateFrom()
	{
		return dateFrom;
	}

	public void setDateFrom( Date dateFrom )
	{
		this.dateFrom = dateFrom;
	}

	public Date getDateTo()
	{
		return dateTo;
	}

	public void setDateTo( Date dateTo )
	{
		this.dateTo = dateTo;
	}

	public int getPatternId()
	{
		return patternId;
	}

	public void setPatternId( int patternId )
	{
		this.patternId = patternId;
	}

	public int getContractId()
	{
		return contractId;
	}

	public void setContractId( int contractId )
	{
		this.contractId = contractId;
	}

	public int getServiceActivateId()
	{
		return serviceActivateId;
	}

	public void setServiceActivateId( int serviceActivateId )
	{
		this.serviceActivateId = serviceActivateId;
	}
}
