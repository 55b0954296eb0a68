package seltevo.billing.server.ipn.bean;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.admin.resource.bean.ip.IPResourceRange;
import seltevo.billing.server.admin.resource.bean.ip.IPResourceRangeManager;
import seltevo.billing.server.admin.resource.bean.ip.IPResourceRangeUse;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.common.BGException;

/**
 * IP address resources of an IPN module instance: the ranges of ip_resource_range_&lt;mid&gt; and
 * their use by the items of contracts, table ip_resource_use_&lt;mid&gt;(id, resource_id, item_id,
 * cid, ip1, ip2, date1, date2), a use taking the addresses ip1..ip2 of the resource from date1 to
 * date2 (null - open).
 */
public class IPNResourceManager
	extends IPResourceRangeManager
{
	private static final Logger log = Logger.getLogger( IPNResourceManager.class );

	private final String useTableName;

	public IPNResourceManager( Connection con, int mid )
	{
		super( con, mid );
		// For mid 3 this is "ip_resource_use_3"; the range table name comes from the superclass.
		this.useTableName = "ip_resource_use_" + mid;
	}

	/**
	 * The free addresses of the category's ranges valid on the date: every range minus the
	 * addresses its uses take on that date, as ranges (with the resource's id and period) ordered
	 * by address.
	 */
	public Iterable<IPResourceRange> getFreeResourceIterator( int categoryId, Calendar date )
		throws BGException
	{
		List<IPResourceRange> result = new ArrayList<IPResourceRange>();
		for( IPResourceRange resource : getValidResources( categoryId, date ) )
		{
			// Sweeps the ordered busy spans. For range 10..20 with spans 12..13 and 13..15, the
			// free parts are 10..11 and 16..20.
			long next = resource.getIp1();
			for( long[] busy : getBusySpans( resource, date ) )
			{
				// A gap before this span is free.
				if( busy[0] > next )
				{
					result.add( part( resource, next, busy[0] - 1, 0 ) );
				}
				// max keeps next from moving back when spans overlap or nest.
				next = Math.max( next, busy[1] + 1 );
			}
			// Whatever is left after the last span up to ip2 is free.
			if( next <= resource.getIp2() )
			{
				result.add( part( resource, next, resource.getIp2(), 0 ) );
			}
		}
		return result;
	}

	/**
	 * The addresses of the category's ranges in use on the date, one range per use (with the
	 * resource's id and the using item), filtered like the resource list: by range ip1..ip2, or
	 * with mask by the net ip1 of prefix length ip2.
	 */
	public Iterable<IPResourceRange> getBusyResourceIterator( int categoryId, Calendar date, long ip1, long ip2, boolean mask )
		throws BGException
	{
		List<IPResourceRange> result = new ArrayList<IPResourceRange>();
		for( IPResourceRange resource : getValidResources( categoryId, date ) )
		{
			try
			{
				PreparedStatement ps = con.prepareStatement( "SELECT ip1, ip2, item_id FROM " + useTableName
					+ " WHERE resource_id=? AND (date1 IS NULL OR date1<=?) AND (date2 IS NULL OR date2>=?) ORDER BY ip1" );
				ps.setInt( 1, resource.getId() );
				ps.setDate( 2, TimeUtils.convertCalendarToSqlDate( date ) );
				ps.setDate( 3, TimeUtils.convertCalendarToSqlDate( date ) );
				ResultSet rs = ps.executeQuery();
				while( rs.next() )
				{
					// Unlike the free list, a use is not cut to the bounds of its resource here.
					IPResourceRange busy = part( resource, rs.getLong( 1 ), rs.getLong( 2 ), rs.getInt( 3 ) );
					if( matches( busy, ip1, ip2, mask ) )
					{
						result.add( busy );
					}
				}
				rs.close();
				ps.close();
			}
			catch( SQLException e )
			{
				throw new BGException( e );
			}
		}
		return result;
	}

	/**
	 * Uses of the resource ordered by date; itemId &gt; 0 keeps the uses of that item, ip2 &gt; 0 the
	 * uses overlapping ip1..ip2.
	 */
	public List<IPResourceRangeUse> getResourceUse( int resourceId, int itemId, long ip1, long ip2 )
		throws BGException
	{
		List<IPResourceRangeUse> result = new ArrayList<IPResourceRangeUse>();
		try
		{
			StringBuilder query = new StringBuilder( "SELECT ruse.*, contract.id, contract.title, contract.comment FROM " );
			query.append( useTableName ).append( " AS ruse LEFT JOIN contract ON ruse.cid=contract.id WHERE ruse.resource_id=?" );
			if( itemId > 0 )
			{
				query.append( " AND ruse.item_id=?" );
			}
			// ip2 of 0 or less means no address filter.
			if( ip2 > 0 )
			{
				query.append( " AND ruse.ip1<=? AND ruse.ip2>=?" );
			}
			query.append( " ORDER BY ruse.date1, ruse.ip1" );

			PreparedStatement ps = con.prepareStatement( query.toString() );
			int index = 1;
			ps.setInt( index++, resourceId );
			if( itemId > 0 )
			{
				ps.setInt( index++, itemId );
			}
			if( ip2 > 0 )
			{
				// ip2 binds to "ruse.ip1<=?" and ip1 to "ruse.ip2>=?", an overlap test: a use of
				// 10..20 matches the filter 15..30.
				ps.setLong( index++, ip2 );
				ps.setLong( index++, ip1 );
			}
			ResultSet rs = ps.executeQuery();
			while( rs.next() )
			{
				IPResourceRangeUse use = getResourceUseFromRs( rs );
				use.setIp1( rs.getLong( "ruse.ip1" ) );
				use.setIp2( rs.getLong( "ruse.ip2" ) );
				result.add( use );
			}
			rs.close();
			ps.close();
		}
		catch( SQLException e )
		{
			throw new BGException( e );
		}
		return result;
	}

	/**
	 * True if a use of the resource lies (partly) outside the period date1..date2 (null - open).
	 */
	public boolean checkResourceOutRange( int resourceId, Calendar date1, Calendar date2 )
		throws BGException
	{
		boolean result = false;
		try
		{
			// "(0" starts an OR chain. With both dates null it stays "(0)", the count is 0 and the
			// result is false: an open period holds every use.
			StringBuilder query = new StringBuilder( "SELECT COUNT(*) FROM " ).append( useTableName ).append( " WHERE resource_id=? AND (0" );
			if( date1 != null )
			{
				// A use with an open start lies outside a bounded start.
				query.append( " OR date1 IS NULL OR date1<?" );
			}
			if( date2 != null )
			{
				query.append( " OR date2 IS NULL OR date2>?" );
			}
			query.append( ")" );

			PreparedStatement ps = con.prepareStatement( query.toString() );
			int index = 1;
			ps.setInt( index++, resourceId );
			if( date1 != null )
			{
				ps.setDate( index++, TimeUtils.convertCalendarToSqlDate( date1 ) );
			}
			if( date2 != null )
			{
				ps.setDate( index++, TimeUtils.convertCalendarToSqlDate( date2 ) );
			}
			ResultSet rs = ps.executeQuery();
			result = rs.next() && rs.getInt( 1 ) > 0;
			rs.close();
			ps.close();
		}
		catch( SQLException e )
		{
			throw new BGException( e );
		}
		return result;
	}

	/**
	 * True if any of the resources (comma separated ids) has or had a use.
	 */
	public boolean wasResourceUsed( String ids )
	{
		boolean result = false;
		// ids must be digits separated by commas, such as "3, 5,8", because the list goes into the
		// SQL text. Null or any other text returns false without a query.
		if( ids == null || !ids.matches( "\\s*\\d+(\\s*,\\s*\\d+)*\\s*" ) )
		{
			return result;
		}
		try
		{
			PreparedStatement ps = con.prepareStatement( "SELECT COUNT(*) FROM " + useTableName + " WHERE resource_id IN (" + ids + ")" );
			ResultSet rs = ps.executeQuery();
			result = rs.next() && rs.getInt( 1 ) > 0;
			rs.close();
			ps.close();
		}
		catch( SQLException e )
		{
			// An SQL error is logged and gives false.
			log.error( e.getMessage(), e );
		}
		return result;
	}

	private List<IPResourceRange> getValidResources( int categoryId, Calendar date )
		throws BGException
	{
		List<IPResourceRange> result = new ArrayList<IPResourceRange>();
		try
		{
			StringBuilder query = new StringBuilder( "SELECT * FROM " ).append( tableName )
				.append( " WHERE (date1 IS NULL OR date1<=?) AND (date2 IS NULL OR date2>=?)" );
			// A categoryId of 0 or less keeps every category.
			if( categoryId > 0 )
			{
				query.append( " AND category_id=?" );
			}
			query.append( " ORDER BY ip1" );

			PreparedStatement ps = con.prepareStatement( query.toString() );
			// Both date bounds are inclusive, and a null bound is open.
			ps.setDate( 1, TimeUtils.convertCalendarToSqlDate( date ) );
			ps.setDate( 2, TimeUtils.convertCalendarToSqlDate( date ) );
			if( categoryId > 0 )
			{
				ps.setInt( 3, categoryId );
			}
			ResultSet rs = ps.executeQuery();
			while( rs.next() )
			{
				result.add( getResourceFromRs( rs ) );
			}
			rs.close();
			ps.close();
		}
		catch( SQLException e )
		{
			throw new BGException( e );
		}
		return result;
	}

	/**
	 * Address spans of the resource in use on the date, ordered by start and cut to the resource.
	 */
	private List<long[]> getBusySpans( IPResourceRange resource, Calendar date )
		throws BGException
	{
		List<long[]> result = new ArrayList<long[]>();
		try
		{
			PreparedStatement ps = con.prepareStatement( "SELECT ip1, ip2 FROM " + useTableName
				+ " WHERE resource_id=? AND (date1 IS NULL OR date1<=?) AND (date2 IS NULL OR date2>=?) ORDER BY ip1" );
			ps.setInt( 1, resource.getId() );
			ps.setDate( 2, TimeUtils.convertCalendarToSqlDate( date ) );
			ps.setDate( 3, TimeUtils.convertCalendarToSqlDate( date ) );
			ResultSet rs = ps.executeQuery();
			while( rs.next() )
			{
				// Spans are cut to the resource; a use wholly outside it is dropped.
				long from = Math.max( rs.getLong( 1 ), resource.getIp1() );
				long to = Math.min( rs.getLong( 2 ), resource.getIp2() );
				if( from <= to )
				{
					result.add( new long[] { from, to } );
				}
			}
			rs.close();
			ps.close();
		}
		catch( SQLException e )
		{
			throw new BGException( e );
		}
		return result;
	}

	/**
	 * Copies the id, category and period of the resource. Free parts use itemId 0.
	 */
	private static IPResourceRange part( IPResourceRange resource, long ip1, long ip2, int itemId )
	{
		IPResourceRange result = new IPResourceRange();
		result.setId( resource.getId() );
		result.setCategoryId( resource.getCategoryId() );
		result.setDateFrom( resource.getDateFrom() );
		result.setDateTo( resource.getDateTo() );
		result.setIp1( ip1 );
		result.setIp2( ip2 );
		result.setItemId( itemId );
		return result;
	}

	/**
	 * The same filter as the resource list: with mask the range must lie in the net ip1 / ip2
	 * (no net - any), else it must overlap ip1..ip2 (ip2 0 - any).
	 */
	private static boolean matches( IPResourceRange range, long ip1, long ip2, boolean mask )
	{
		if( mask )
		{
			// ip1 of 0 means no net, so every range matches.
			if( ip1 == 0 )
			{
				return true;
			}
			// For prefix 24 the shift is 8, so both ends of the range must share the top 24 bits
			// of ip1. Prefix 0 gives shift 32, and every 32-bit address matches.
			long shift = 32 - ip2;
			return ( range.getIp1() >> shift ) == ( ip1 >> shift ) && ( range.getIp2() >> shift ) == ( ip1 >> shift );
		}
		if( ip2 == 0 )
		{
			return true;
		}
		// Overlap test, with both ends inclusive.
		return range.getIp1() <= ip2 && range.getIp2() >= ip1;
	}
}
