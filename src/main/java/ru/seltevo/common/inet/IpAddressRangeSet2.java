/*
 * Keeps IPv4 and IPv6 ranges in two separate IpAddressRangeSetEntry instances and forwards each
 * call by array length: 16 bytes selects the IPv6 entry, any other length the IPv4 one. For a
 * range, the length of its lower bound decides. Bulk add and remove first group ranges by family
 * and segment key, then pass each group to its entry in one call. Ranges spanning several segments
 * go to the entry's notSegmented set instead. Lookups take a segment key produced by the same
 * entry's segmenter, and contains derives that key from the address itself.
 */
package ru.seltevo.common.inet;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import ru.seltevo.common.util.Matcher;
import ru.seltevo.common.util.Ranger;

public class IpAddressRangeSet2<R> {
	
	private static final int IPv6_ADDRESS_LENGTH = 16;

	static final class IpRanger<R extends IpRange> implements Ranger<R, byte[]> {
		public byte[] getMinValue(R r) {
			return r.getAddressFrom();
		}
		public byte[] getMaxValue(R r) {
			return r.getAddressTo();
		}
	}
	
	

	
	public static <K extends IpRange> IpAddressRangeSet2<K> newInstance(Class<K> clazz, int maskLength) {
		return new IpAddressRangeSet2<K>(clazz, new IpRanger<K>(), false, maskLength);
	}

	
	private final Ranger<R, byte[]> ranger;
	private final IpAddressRangeSetEntry<R> rangeSetEntryV4;
	private final IpAddressRangeSetEntry<R> rangeSetEntryV6;
	public IpAddressRangeSet2(Class<R> clazz, Ranger<R, byte[]> ranger, boolean bites, int maskLength) {
		this.ranger = ranger;
		this.rangeSetEntryV4 = new IpAddressRangeSetEntry<R>(clazz, ranger, bites, maskLength);
		// The IPv6 entry drops 8 more bytes, or 64 more bits in bit mode: with maskLength 1 in
		// byte mode, an IPv4 key keeps 4 - 1 = 3 bytes and an IPv6 key keeps 16 - 9 = 7 bytes.
		this.rangeSetEntryV6 = new IpAddressRangeSetEntry<R>(clazz, ranger, bites, bites ? maskLength + 64 : maskLength + 8);
	}	
	

	/**
	 * Yields null when the bounds differ within the kept prefix, the same null the bulk methods
	 * treat as not segmented.
	 */
	protected IpAddress segmentKey(R range) {
		if (ranger.getMinValue(range).length == IPv6_ADDRESS_LENGTH)
			return rangeSetEntryV6.segmenter.segmentKey(range);
		else
			return rangeSetEntryV4.segmenter.segmentKey(range);
	}

	protected byte[] segmentKey(byte[] address) {
		if (address.length == IPv6_ADDRESS_LENGTH)
			return rangeSetEntryV6.segmenter.segmentKey(address);
		else
			return rangeSetEntryV4.segmenter.segmentKey(address);
	}
	
	/**
	 * The caller supplies the segment key; it must be what segmentKey(byte[]) returns for this
	 * address, wrapped in an IpAddress, as contains does.
	 */
	public R get(IpAddress segmentKey, byte[] address, Matcher<R> matcher) {
		if (address.length == IPv6_ADDRESS_LENGTH)
			return rangeSetEntryV6.get(segmentKey, address, matcher);
		else
			return rangeSetEntryV4.get(segmentKey, address, matcher);
	}

	public R get(IpAddress segmentKey, byte[] address) {
		if (address.length == IPv6_ADDRESS_LENGTH)
			return rangeSetEntryV6.get(segmentKey, address);
		else
			return rangeSetEntryV4.get(segmentKey, address);
	}
	
	/**
	 * Grouping first lets each segment receive its ranges in a single addAll call; duplicates in
	 * list collapse in the HashSets, so R needs consistent equals and hashCode.
	 */
	public void addAll(Iterable<R> list) {
		Set<R> notSegmentedV4 = new HashSet<R>();
		Map<IpAddress, Set<R>> segmentsV4 = new HashMap<IpAddress, Set<R>>();
		Set<R> notSegmentedV6 = new HashSet<R>();
		Map<IpAddress, Set<R>> segmentsV6 = new HashMap<IpAddress, Set<R>>();

		for (R range : list) {
			if (ranger.getMinValue(range).length == IPv6_ADDRESS_LENGTH) {
				IpAddress key = rangeSetEntryV6.segmenter.segmentKey(range);
				if (key != null) {
					Set<R> rangeSet = segmentsV6.get(key);
					// The group set for a key is created on its first use.
					if (rangeSet == null)
						segmentsV6.put(key, rangeSet = new HashSet<R>());
					rangeSet.add(range);
				} else {
					notSegmentedV6.add(range);
				}
			} else {
				IpAddress key = rangeSetEntryV4.segmenter.segmentKey(range);
				if (key != null) {
					Set<R> rangeSet = segmentsV4.get(key);
					if (rangeSet == null)
						segmentsV4.put(key, rangeSet = new HashSet<R>());
					rangeSet.add(range);
				} else {
					notSegmentedV4.add(range);
				}
			}
		}
		
		// Ranges whose bounds cross a segment boundary skip segmentation and go straight into the
		// entry's shared notSegmented set.
		rangeSetEntryV6.notSegmented().addAll(notSegmentedV6);
		for (Map.Entry<IpAddress, Set<R>> e : segmentsV6.entrySet()) {
			IpAddress key = e.getKey();
			// The entry creates the segment's set when none exists yet.
			rangeSetEntryV6.addAll(key, e.getValue());
		}
		rangeSetEntryV4.notSegmented().addAll(notSegmentedV4);
		for (Map.Entry<IpAddress, Set<R>> e : segmentsV4.entrySet()) {
			IpAddress key = e.getKey();
			rangeSetEntryV4.addAll(key, e.getValue());
		}
	}

	/**
	 * Grouping matches addAll exactly, so each range is removed from the same segment, or from
	 * notSegmented, that it was added to, since both use the same segmenter.
	 */
	public void removeAll(Iterable<R> list) {
		Set<R> notSegmentedV4 = new HashSet<R>();
		Map<IpAddress, Set<R>> segmentsV4 = new HashMap<IpAddress, Set<R>>();
		Set<R> notSegmentedV6 = new HashSet<R>();
		Map<IpAddress, Set<R>> segmentsV6 = new HashMap<IpAddress, Set<R>>();

		for (R range : list) {
			if (ranger.getMinValue(range).length == IPv6_ADDRESS_LENGTH) {
				IpAddress key = rangeSetEntryV6.segmenter.segmentKey(range);
				if (key != null) {
					Set<R> rangeSet = segmentsV6.get(key);
					if (rangeSet == null)
						segmentsV6.put(key, rangeSet = new HashSet<R>());
					rangeSet.add(range);
				} else {
					notSegmentedV6.add(range);
				}
			} else {
				IpAddress key = rangeSetEntryV4.segmenter.segmentKey(range);
				if (key != null) {
					Set<R> rangeSet = segmentsV4.get(key);
					if (rangeSet == null)
						segmentsV4.put(key, rangeSet = new HashSet<R>());
					rangeSet.add(range);
				} else {
					notSegmentedV4.add(range);
				}
			}
		}
		
		rangeSetEntryV6.notSegmented().removeAll(notSegmentedV6);
		for (Map.Entry<IpAddress, Set<R>> e : segmentsV6.entrySet()) {
			IpAddress key = e.getKey();
			// The entry skips keys with no stored segment, so removing ranges that were never
			// added changes nothing.
			rangeSetEntryV6.removeAll(key, e.getValue());
		}
		rangeSetEntryV4.notSegmented().removeAll(notSegmentedV4);
		for (Map.Entry<IpAddress, Set<R>> e : segmentsV4.entrySet()) {
			IpAddress key = e.getKey();
			rangeSetEntryV4.removeAll(key, e.getValue());
		}
	}

	
	public void add(R range) {
		if (ranger.getMinValue(range).length == IPv6_ADDRESS_LENGTH) {
			rangeSetEntryV6.add(range);
		} else {
			rangeSetEntryV4.add(range);
		}
	}
	
	public void remove(R range) {
		if (ranger.getMinValue(range).length == IPv6_ADDRESS_LENGTH) {
			rangeSetEntryV6.remove(range);
		} else {
			rangeSetEntryV4.remove(range);
		}
	}
	
	
	public boolean contains(byte[] address) {
		if (address.length == IPv6_ADDRESS_LENGTH) {
			// The segmenter returns raw bytes; wrapping them in an IpAddress gives the key type
			// that get expects.
			IpAddress segment = new IpAddress(rangeSetEntryV6.segmenter.segmentKey(address));
			
			// Any range found counts as a hit; which range it was is discarded.
			if (rangeSetEntryV6.get(segment, address) != null)
				return true;
			return false;
		} else {
			IpAddress segment = new IpAddress(rangeSetEntryV4.segmenter.segmentKey(address));
			
			if (rangeSetEntryV4.get(segment, address) != null)
				return true;
			return false;
		}
	}
	
	/**
	 * Works like contains(byte[]), but passes the matcher on to the entry's get.
	 */
	public boolean contains(byte[] address, Matcher<R> matcher) {
		if (address.length == IPv6_ADDRESS_LENGTH) {
			IpAddress segment = new IpAddress(rangeSetEntryV6.segmenter.segmentKey(address));
			
			if (rangeSetEntryV6.get(segment, address, matcher) != null)
				return true;
			return false;
		} else {
			IpAddress segment = new IpAddress(rangeSetEntryV4.segmenter.segmentKey(address));
			
			if (rangeSetEntryV4.get(segment, address, matcher) != null)
				return true;
			return false;
		}
	}
	
}
