/*
 * A dated number range between two digit strings that tests whether a code falls inside it.
 */
package ru.seltevo.bgbilling.kernel.base.phone.common.bean;

import java.util.Date;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSeeAlso;

import ru.seltevo.common.model.IdTitle;

@XmlRootElement
@XmlSeeAlso({AbstractGeographicCode.class})
public class RangeMapItem
		extends IdTitle
{
	private String rangeFrom;
	private String rangeTo;
	private int prefixLength;
	private String comment;

	private Date dateFrom;
	private Date dateTo;

	public String getRangeFrom()
	{
		return rangeFrom;
	}

	public void setRangeFrom( String rangeFrom )
	{
		this.rangeFrom = rangeFrom;
		// Either setter recomputes the prefix, so the bounds may be set in any order.
		build();
	}

	public String getRangeTo()
	{
		return rangeTo;
	}

	public void setRangeTo( String rangeTo )
	{
		this.rangeTo = rangeTo;
		build();
	}

	// Recomputes prefixLength, the length of the common start of both bounds, once both are set:
	// "7495000" and "7495999" give 4.
	private void build()
	{
		if( rangeFrom != null && rangeTo != null )
		{
			int size = Math.min( rangeFrom.length(), rangeTo.length() );
			int i = 0;
			while( i < size )
			{
				if( rangeFrom.codePointAt( i ) != rangeTo.codePointAt( i ) )
					break;
				i++;
			}
			prefixLength = i;
		}
	}

	@XmlAttribute(name="c")
	public String getComment()
	{
		return comment;
	}

	public void setComment( String comment )
	{
		this.comment = comment;
	}

	public boolean matches( String code )
	{
		// A cheap check on the shared prefix comes first; a prefixLength of 0 lets every code
		// through to the full comparison.
		if( code.regionMatches( 0, rangeFrom, 0, prefixLength ) )
		{
			int length = rangeFrom.length();
			if( code.length() < length )
				return false;
			// The code is cut to each bound's length and compared as strings: "74951234567" gives
			// "7495123", which lies between the example bounds, so it matches; a code shorter than
			// rangeFrom never does.
			String fromPart = code.substring( 0, length );
			String toPart = code.substring( 0, Math.min( code.length(), rangeTo.length() ) );
			if( fromPart.compareTo( rangeFrom ) < 0 || toPart.compareTo( rangeTo ) > 0 )
				return false;
			return true;
		}
		return false;
	}

	@Override
	public String toString()
	{
		return rangeFrom + " - " + rangeTo;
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
}
