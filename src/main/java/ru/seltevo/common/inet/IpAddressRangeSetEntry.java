/*
 * Holds the ranges of one address family for IpAddressRangeSet2 as a SegmentedRangeSet ordered by
 * IpAddress.compare, with its segmenter chosen at construction. Besides the inherited lookups, it
 * exposes each segment's RangeSet2 and the notSegmented set. It also adds addAll and removeAll for
 * a single segment key, which the wrapper calls after grouping ranges. In bit mode, maskLength
 * counts bits: whole bytes are dropped from the end of the key, and the leftover bits are cleared
 * in its last byte.
 */
package ru.seltevo.common.inet;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Set;

import ru.seltevo.common.util.Matcher;
import ru.seltevo.common.util.RangeSet2;
import ru.seltevo.common.util.Ranger;
import ru.seltevo.common.util.SegmentedRangeSet;

public class IpAddressRangeSetEntry<R> extends SegmentedRangeSet<IpAddress, byte[], R>{
	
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
			// length is the number of leading bytes kept as key; the copy is made only after the
			// range is known to fit one segment.
			int length = addressFrom.length - maskLength;
			
			for (int i = length - 1; i >= 0; i--) {
				if (addressFrom[i] != addressTo[i]) {
					return null;
				}
			}
			
			return new IpAddress(Arrays.copyOf(addressFrom, length));
		}
	}
	
	protected static final Comparator<byte[]> COMPARATOR = new Comparator<byte[]>() {
		public int compare(byte[] o1, byte[] o2) {
			return IpAddress.compare(o1, o2);
		}
	};

	protected final IpAddressSegmenter<R> segmenter = (IpAddressSegmenter<R>) super.segmenter;

	static class BitsIpAddressSegmenter<R> extends IpAddressSegmenter<R> {
		
		private final int maskLengthBites;
		private final int maskLengthPadding;

		BitsIpAddressSegmenter(Ranger<R, byte[]> ranger, int maskLength) {
			// The superclass receives maskLength / 8 whole bytes to drop, and maskLengthPadding
			// holds the remaining maskLength % 8 bits: maskLength 12 drops 1 byte and clears 4
			// bits.
			super(ranger, maskLength / 8);
			maskLengthBites = maskLength;
			maskLengthPadding = maskLengthBites - this.maskLength * 8;
		}

		@Override
		public byte[] segmentKey(byte[] address) {
			byte[] segmentKey = Arrays.copyOf(address, address.length - maskLength);
			for (int i = 0; i < maskLengthPadding; i++)
				segmentKey[segmentKey.length - i / 8 - 1] &= ~(1 << (i % 8));
			return segmentKey;
		}

		@Override
		public IpAddress segmentKey(R range) {
			byte[] addressFrom = ranger.getMinValue(range);
			byte[] addressTo = ranger.getMaxValue(range);
			int length = addressFrom.length - maskLength;
			
			// Every kept byte must be equal in both bounds, checked before any bits are cleared.
			for (int i = length - 1; i >= 0; i--) {
				if (addressFrom[i] != addressTo[i]) {
					return null;
				}
			}

			byte[] addressMaskFrom = Arrays.copyOf(addressFrom, length);
			byte[] addressMaskTo = Arrays.copyOf(addressTo, length);
			// Clearing the padding bits makes the key equal to what segmentKey(byte[]) returns for
			// an address inside the range.
			for (int i = 0; i < maskLengthPadding; i++) {
				addressMaskFrom[addressMaskFrom.length - i / 8 - 1] &= ~(1 << (i % 8));
				addressMaskTo[addressMaskTo.length - i / 8 - 1] &= ~(1 << (i % 8));
			}

			if (IpAddress.equals(addressMaskFrom, addressMaskTo)) {
				return new IpAddress(addressMaskFrom);
			}
			return null;
		}
	}

	public IpAddressRangeSetEntry(Class<R> clazz, Ranger<R, byte[]> ranger, boolean bites, int maskLength) {
		super(clazz, byte[].class, COMPARATOR, ranger, bites ? new BitsIpAddressSegmenter<R>(ranger, maskLength) : new IpAddressSegmenter<R>(ranger, maskLength));
	}

	@Override
	public R get(IpAddress segment, byte[] key) {
		return super.get(segment, key);
	}

	@Override
	public R get(IpAddress segmentKey, byte[] key, Matcher<R> matcher) {
		return super.get(segmentKey, key, matcher);
	}
	
	public RangeSet2<R, byte[]> segment(IpAddress segmentKey) {
		return segments.get(segmentKey);
	}
	
	public RangeSet2<R, byte[]> notSegmented() {
		return notSegmented;
	}

	public void addAll(IpAddress key, Set<R> set) {
		RangeSet2<R, byte[]> rangeSet = segments.get(key);
		if (rangeSet == null) {
			RangeSet2<R, byte[]> newRangeSet = new RangeSet2<R, byte[]>(ranger, comparator, clazz, byte[].class);
			// If another caller stored a set under this key after the get, putIfAbsent returns
			// that set and it is used, so the ranges never land in a discarded set.
			rangeSet = segments.putIfAbsent(key, newRangeSet);
			if (rangeSet == null) rangeSet = newRangeSet;
		}
		rangeSet.addAll(set);
	}

	public void removeAll(IpAddress key, Set<R> set) {
		RangeSet2<R, byte[]> rangeSet = segments.get(key);
		// Nothing is stored under this key, so there is nothing to remove; a segment that
		// removeAll leaves empty stays in the map.
		if (rangeSet == null)
			return;
		rangeSet.removeAll(set);
	}

}
