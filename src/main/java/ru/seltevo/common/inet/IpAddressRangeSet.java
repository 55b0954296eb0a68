/*
 * Stores ranges of type R under their byte-array bounds, grouped into segments keyed by an address
 * prefix, on top of SegmentedRangeSet. A segmenter turns an address into its prefix key. It turns
 * a range into the key of the single segment holding all of it, or null when the bounds differ
 * within the prefix. The constructor hands one of two segmenters to the superclass: one drops
 * whole trailing bytes, the other clears trailing bits. The segmenter field exposes the inherited
 * segmenter with its concrete type, and newInstance always picks the byte version.
 */
package ru.seltevo.common.inet;

import java.util.Arrays;
import java.util.Comparator;

import ru.seltevo.common.util.Ranger;
import ru.seltevo.common.util.SegmentedRangeSet;

public class IpAddressRangeSet<R> extends SegmentedRangeSet<IpAddress, byte[], R> {
	
	public static class IpAddressSegmenter<R> implements Segmenter<IpAddress, R> {
		protected final int maskLength;
		protected final Ranger<R, byte[]> ranger;
		
		IpAddressSegmenter(Ranger<R, byte[]> ranger, int maskLength) {
			this.ranger = ranger;
			this.maskLength = maskLength;
		}
		
		public byte[] segmentKey(byte[] address) {
			return Arrays.copyOf(address, address.length - maskLength);
		}

		public IpAddress segmentKey(R range) {
			byte[] addressFrom = ranger.getMinValue(range);
			byte[] addressTo = ranger.getMaxValue(range);
			byte[] addressMaskFrom = Arrays.copyOf(addressFrom, addressFrom.length - maskLength);

			for (int i = addressMaskFrom.length - 1; i >= 0; i--)
				if (addressMaskFrom[i] != addressTo[i])
					return null;
			
			return new IpAddress(addressMaskFrom);
		}
	}

	public static final class IpRanger<R extends IpRange> implements Ranger<R, byte[]> {
		public byte[] getMinValue(R r) {
			return r.getAddressFrom();
		}
		public byte[] getMaxValue(R r) {
			return r.getAddressTo();
		}
	}
	
	protected static final Comparator<byte[]> COMPARATOR = new Comparator<byte[]>() {
		public int compare(byte[] o1, byte[] o2) {
			return IpAddress.compare(o1, o2);
		}
	};

	protected final IpAddressSegmenter<R> segmenter = (IpAddressSegmenter<R>) super.segmenter;

	static class BitsIpAddressSegmenter<R> extends IpAddressSegmenter<R> {

		BitsIpAddressSegmenter(Ranger<R, byte[]> ranger, int maskLength) {
			super(ranger, maskLength);
		}

		@Override
		public byte[] segmentKey(byte[] address) {
			final byte[] segmentKey = Arrays.copyOf(address, address.length);
			for (int i = 0; i < maskLength; i++)
				segmentKey[segmentKey.length - i / 8 - 1] &= ~(1 << (i % 8));
			return segmentKey;
		}

		@Override
		public IpAddress segmentKey(R range) {
			byte[] addressFrom = ranger.getMinValue(range);
			byte[] addressTo = ranger.getMaxValue(range);
			byte[] addressMaskFrom = Arrays.copyOf(addressFrom, addressFrom.length);
			byte[] addressMaskTo = Arrays.copyOf(addressTo, addressTo.length);
			for (int i = 0; i < maskLength; i++) {
				addressMaskFrom[addressFrom.length - i / 8 - 1] &= ~(1 << (i % 8));
				addressMaskTo[addressMaskTo.length - i / 8 - 1] &= ~(1 << (i % 8));
			}

			// The range fits one segment only when both bounds reduce to the same masked address.
			if (IpAddress.equals(addressMaskFrom, addressMaskTo))
				return new IpAddress(addressMaskFrom);
			return null;
		}
		
	}

	
	public static <K extends IpRange> IpAddressRangeSet<K> newInstance(Class<K> clazz, int maskLength) {
		return new IpAddressRangeSet<K>(clazz, new IpRanger<K>(), false, maskLength);
	}

	public IpAddressRangeSet(Class<R> clazz, Ranger<R, byte[]> ranger, boolean bites, int maskLength) {
		// When bites is true, maskLength counts bits instead of bytes.
		super(clazz, byte[].class, COMPARATOR, ranger, bites ? new BitsIpAddressSegmenter<R>(ranger, maskLength) : new IpAddressSegmenter<R>(ranger, maskLength));
	}	

	
}
