/*
 * Finds the parts of an IP resource's address range that no subscription covers and cuts them into
 * fixed-size blocks. IpResourceRange is an IpRange tagged with the id of the resource it came
 * from. The nested extractor walks the subscriptions and hands each uncovered gap to an abstract
 * callback, and it stops as soon as the callback returns false. newIpRangeList supplies a callback
 * that slices each gap into blocks and appends them to a caller's list, with one block limit
 * shared across all gaps.
 */
package ru.seltevo.oss.systems.inventory.resource.common.bean;

import java.math.BigInteger;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;

import ru.seltevo.common.inet.IpAddress;
import ru.seltevo.common.inet.IpRange;

public class IpResourceRange extends IpRange implements IpResourceInstance, Resource
{
	private int ipResourceId;

	public IpResourceRange()
	{ }
	
	public IpResourceRange( int ipResourceId, byte[] addressFrom, byte[] addressTo)
	{
		super( addressFrom, addressTo);
		
		this.ipResourceId = ipResourceId;
	}
	
	@Override
	@XmlAttribute(name = "resId")
	public int getIpResourceId()
	{
		return ipResourceId;
	}
	
	@Override
	public void setIpResourceId( int ipResourceId)
	{
		this.ipResourceId = ipResourceId;
	}
	
    /**
     * Template for walking a resource's free gaps: process finds each gap and next consumes it,
     * while the subclass keeps its own state between calls.
     */
    static abstract class IpResourceRangeExtractor
    {
    	/**
    	 * Counter for the subclass to count down; process itself never reads it.
    	 */
    	protected int size;
    	
    	IpResourceRangeExtractor( int size)
    	{
    		this.size = size;
    	}

    	/**
    	 * Receives one gap with inclusive bounds; returning false ends the walk, so no more gaps
    	 * are reported.
    	 */
    	protected abstract boolean next( int resourceId, byte[] addressFrom, byte[] addressTo );

    	public void process( IpResource resource, List<IpResourceSubscription> subscriptionList)
		{
			// current is the part of the resource not yet passed. It starts as the whole resource
			// and loses its left end after each subscription.
			IpResourceRange current = new IpResourceRange( resource.getId(), resource.getAddressFrom(), resource.getAddressTo());
			
			// Each subscription is compared only with the remaining tail, so the gaps come out
			// right only when the list is in ascending address order. Example: a resource .0–.255
			// with subscriptions .10–.19 and .20–.29 yields .0–.9, then .30–.255.
			for( IpResourceSubscription subscription : subscriptionList )
			{
				byte[] addressFrom1 = current.addressFrom;
				byte[] addressTo1 = subscription.getAddressFrom();
				byte[] addressFrom2 = subscription.getAddressTo();
				byte[] addressTo2 = current.addressTo;

				// ok1 means free addresses lie before the subscription's start; ok2 means
				// addresses remain after its end.
				boolean ok1 = IpAddress.compare( addressFrom1, 0, addressFrom1.length, addressTo1, 0, addressTo1.length) < 0;
				boolean ok2 = IpAddress.compare( addressFrom2, 0, addressFrom2.length, addressTo2, 0, addressTo2.length) < 0;

				if( ok1 )
				{
					// The gap ends one address before the subscription starts.
					addressTo1 = IpAddress.newAndDecrement( addressTo1);
					if( !next( resource.getId(), addressFrom1, addressTo1) )
						return;
				}

				// When the subscription reaches the resource's end, nothing is left, so return
				// here and skip the final call below.
				if( !ok2 )
					return;

				addressFrom2 = IpAddress.newAndIncrement( addressFrom2);
				current = new IpResourceRange( resource.getId(), addressFrom2, addressTo2);
			}
			
			// Reports the tail after the last subscription, or the whole resource when the list is
			// empty. Its return value is unused because the walk is over.
			next( current.getIpResourceId(), current.getAddressFrom(), current.getAddressTo());
		}
    }
    
	/**
	 * Fills result with blocks of exactly range consecutive addresses taken from the free gaps, in
	 * gap order, and stops once max blocks are added. A piece at the end of a gap that is shorter
	 * than range is skipped. A range of zero or less adds nothing and stops at the first gap.
	 */
	public static void newIpRangeList( IpResource resource, List<IpResourceSubscription> subscriptionList, final int range, final int max, List<IpResourceRange> result)
	{
		new IpResourceRangeExtractor( max) {

			final BigInteger bigIntegerRange;

			{
				bigIntegerRange = BigInteger.valueOf(range);
			}

			@Override
			protected boolean next( int resourceId, byte[] addressFrom, byte[] addressTo)
			{
				if( bigIntegerRange.compareTo(BigInteger.ZERO) <= 0)
					return false;

				BigInteger bigIntegerFrom = IpAddress.convertIp4AddresToBigInt(addressFrom);
				BigInteger bigIntegerTo = IpAddress.convertIp4AddresToBigInt(addressTo);

				// This is the inclusive end of the first block, from + range - 1. Example: gap 0–9
				// with range 4 gives blocks 0–3 and 4–7. next then becomes 11, which is past 9, so
				// 8–9 is dropped.
				BigInteger next = bigIntegerFrom.add(bigIntegerRange).add(BigInteger.ONE.negate());

				while( next.compareTo(bigIntegerTo) <= 0)
				{
					result.add(
						new IpResourceRange( resourceId,
							IpAddress.convertBigIntToIp4Address(bigIntegerFrom),
							IpAddress.convertBigIntToIp4Address(next)));

					bigIntegerFrom = next.add(BigInteger.ONE);
					next = next.add(bigIntegerRange);

					// size is a field of this one extractor, so max counts blocks across all gaps,
					// and returning false also stops process.
					if( --size <= 0)
						return false;
				}

				return true;
			}
		}.process( resource, subscriptionList);
	}
}
