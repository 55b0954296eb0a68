/*
 * Tracks the free, reserved and occupied addresses of one IP address range for dynamic allocation.
 * The constructor loads the range and its validity dates, single addresses and sub-ranges already
 * held by subscriptions, and DHCP options built from resource fields and config. The reserve
 * methods run under this object's lock, scanning forward from a saved cursor for an address not
 * held by a subscription and claiming it in a reservation map shared with every runtime built for
 * the same resource id. occipie and free run without the lock on concurrent collections: they
 * record or release subscriptions and drop reservations. free also remembers briefly which
 * subscriptions were closed before their address was recorded, so a late dynamic occipie does not
 * hold the address.
 */
package ru.seltevo.oss.systems.inventory.resource.server.ip.dynamic;

import seltevo.billing.common.TimeUtils;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.network.dhcp.DhcpOption;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.Preferences;
import ru.seltevo.common.Utils;
import ru.seltevo.common.inet.IpAddress;
import ru.seltevo.common.util.TimeoutMap;
import ru.seltevo.common.worker.WorkerThreadFactory;
import ru.seltevo.oss.systems.inventory.resource.common.bean.IpResource;
import ru.seltevo.oss.systems.inventory.resource.common.bean.IpResourceReserve;
import ru.seltevo.oss.systems.inventory.resource.server.bean.IpResourceSubscriptionRuntime;

/**
 * The object is its own lock; both reserve methods hold it while they move the shared search
 * cursor and the step counter.
 */
public class IpResourceRuntime extends ReentrantLock {

    /**
     * Needed because ReentrantLock is Serializable.
     */
    private final static long serialVersionUID = 1;

    private static final Logger logger = Logger.getLogger(IpResourceRuntime.class);

    // resource id, address, reserve timeout time
    final static ConcurrentMap<Integer, ConcurrentMap<IpAddress, Long>> staticReserved =
            new ConcurrentHashMap<Integer, ConcurrentMap<IpAddress, Long>>();

    final int id;

    // from byte[4] to ipv6 byte[16]
    private final byte[] addressFrom;
    // from byte[4] to ipv6 byte[16]
    private final byte[] addressTo;

    /**
     * True when the range bounds are 16 bytes long; it selects the increment step used by the
     * search.
     */
    private boolean ipv6;
    /**
     * Start of the first valid day in milliseconds, or 0 for no lower limit.
     */
    private final long timeFrom;
    /**
     * Last millisecond of the final valid day, or 0 for no upper limit.
     */
    private final long timeTo;

    /**
     * Number of addresses in the range, or Long.MIN_VALUE when the count does not fit in a long;
     * that value switches tryReserve to its wrap-detecting loop.
     */
    private final long size;

    /**
     * Counts incrementFast steps since the last wrap back to addressFrom.
     */
    private long position;

    /**
     * Search cursor: the address after the last one reserved, where the next scan starts.
     */
    private IpAddress current;

    private ConcurrentMap<IpAddress, Long> reserved;
    /**
     * Single addresses held by subscriptions, mapped to the subscription id.
     */
    private final ConcurrentMap<IpAddress, Integer> occupied;
    private final IpRangeResourceSubscriptionSet occupiedRanges;
    /**
     * Total number of addresses covered by occupiedRanges, kept in step by occipie and free.
     */
    private final AtomicLong occupiedRangesSize;

    /**
     * Null rather than empty when no option could be built, so callers must check for null.
     */
    private final List<DhcpOption> dhcpOptionList;

    public final IpResource ipResource;
    public final ParameterMap config;

    /**
     * subscriptions may hold single addresses or ranges; subscriptionsDyn entries are taken as
     * single addresses, using only their start address.
     */
    public IpResourceRuntime(IpResource ipResource, List<IpResourceSubscriptionRuntime> subscriptionsDyn,
            List<IpResourceSubscriptionRuntime> subscriptions) throws BGException {

        id = ipResource.getId();
        this.ipResource = ipResource;

        addressFrom = ipResource.getAddressFrom();
        addressTo = ipResource.getAddressTo();
        ipv6 = addressFrom.length == 16;

        Calendar dateFrom = TimeUtils.convertDateToCalendar(ipResource.getDateFrom());
        if (dateFrom == null)
            timeFrom = 0;
        else {
            TimeUtils.clear_HOUR_MIN_MIL_SEC(dateFrom);
            timeFrom = dateFrom.getTimeInMillis();
        }

        Calendar dateTo = TimeUtils.convertDateToCalendar(ipResource.getDateTo());
        if (dateTo == null)
            timeTo = 0;
        else {
            TimeUtils.clear_HOUR_MIN_MIL_SEC(dateTo);
            // Moving to the next midnight and back one millisecond makes timeTo the inclusive end
            // of the day, for example 23:59:59.999.
            dateTo.add(Calendar.DAY_OF_MONTH, 1);
            dateTo.add(Calendar.MILLISECOND, -1);
            timeTo = dateTo.getTimeInMillis();
        }

        // The get and putIfAbsent pair lets runtimes built for the same id share one reservation
        // map, so reservations are kept when a runtime is rebuilt, and two concurrent constructors
        // still end up with the same map.
        ConcurrentMap<IpAddress, Long> reserved = staticReserved.get(this.id);
        if (reserved == null) {
            ConcurrentMap<IpAddress, Long> newReserved = new ConcurrentHashMap<IpAddress, Long>();
            reserved = staticReserved.putIfAbsent(this.id, newReserved);
            if (reserved == null) {
                reserved = newReserved;
            }
        }
        this.reserved = reserved;
        occupied = new ConcurrentHashMap<IpAddress, Integer>();

        List<IpResourceSubscriptionRuntime> occupiedRangeList =
                new ArrayList<IpResourceSubscriptionRuntime>(
                        Math.min(100, subscriptions.size() / 2));
        long occupiedRangesSize = 0;

        for (IpResourceSubscriptionRuntime subscription : subscriptions) {

            byte[] addressFrom = subscription.getAddressFrom();
            byte[] addressTo = subscription.getAddressTo();

            // A null end, or an end equal to the start, counts as one address; anything else is
            // stored as a range, and its size is added to the range total.
            if (addressTo == null || IpAddress.equals(addressFrom, addressTo)) {

                IpAddress address = new IpAddress(addressFrom);

                occupied.put(address, subscription.subscriptionId);
            } else {

                occupiedRangeList.add(subscription);
                occupiedRangesSize += rangeSize(addressFrom, addressTo);
            }
        }

        occupiedRanges = new IpRangeResourceSubscriptionSet(occupiedRangeList);
        this.occupiedRangesSize = new AtomicLong(occupiedRangesSize);

        // Dynamic subscriptions don't override static ones.
        for (IpResourceSubscriptionRuntime subscription : subscriptionsDyn) {
            IpAddress address = new IpAddress(subscription.getAddressFrom());
            occupied.putIfAbsent(address, subscription.subscriptionId);
        }

        // Linear search for free addresses starts from the first address of the range.
        current = new IpAddress(Arrays.copyOf(this.addressFrom, this.addressFrom.length));

        byte[] tempAddrFrom = new byte[addressFrom.length + 1];
        System.arraycopy(addressFrom, 0, tempAddrFrom, 1, addressFrom.length);

        byte[] tempAddrTo = new byte[addressFrom.length + 1];
        System.arraycopy(addressTo, 0, tempAddrTo, 1, addressTo.length);

        BigInteger bigAddrFrom = new BigInteger(tempAddrFrom);
        BigInteger bigAddrTo = new BigInteger(tempAddrTo);

        BigInteger size = bigAddrTo.subtract(bigAddrFrom).add(BigInteger.ONE);

        // A negative size means the end address is below the start; an end exactly one below the
        // start gives size 0, so every scan finds nothing.
        if (size.compareTo(BigInteger.ZERO) < 0) {
            throw new BGException("Incorrect range of addresses!");
        }
        if (size.compareTo(new BigInteger(Long.toString(Long.MAX_VALUE))) > 0) {
            this.size = Long.MIN_VALUE;
        } else {
            this.size = size.longValue();
        }

        // The config text is read as newline-separated entries; a null config becomes an empty
        // map.
        ParameterMap config = new Preferences(Utils.maskNull(ipResource.getConfig()), "\n");
        this.config = config;

        List<DhcpOption> dhcpOptionList = new ArrayList<>(8);

        // Options from resource fields and config, if any.
        if (Utils.notBlankString(ipResource.getRouter())) {
            DhcpOption option = DhcpOption.parseOption("gate", ipResource.getRouter());
            if (option != null) {
                dhcpOptionList.add(option);
            }
        }

        if (Utils.notBlankString(ipResource.getSubnetMask())) {
            DhcpOption option = DhcpOption.parseOption("subnetMask", ipResource.getSubnetMask());
            if (option != null) {
                dhcpOptionList.add(option);
            }
        }

        if (Utils.notBlankString(ipResource.getDns())) {
            DhcpOption option = DhcpOption.parseOption("dns", ipResource.getDns());
            if (option != null) {
                dhcpOptionList.add(option);
            }
        }

        // Config options are added after the field options, so the list keeps that order.
        for (Map.Entry<String, String> option : config.sub("dhcp.option.").entrySet()) {
            DhcpOption dhcpOption = DhcpOption.parseOption(option.getKey(), option.getValue());
            if (dhcpOption != null) {
                dhcpOptionList.add(dhcpOption);
            }
        }

        if (dhcpOptionList.size() > 0) {
            this.dhcpOptionList = dhcpOptionList;
        } else {
            this.dhcpOptionList = null;
        }
    }

    private static long rangeSize(byte[] from, byte[] to) {
        if (from.length == 4) {
            return convertBytesToLong(to) - convertBytesToLong(from) + 1;
        } else {
            byte[] tempAddrFrom = new byte[from.length + 1];
            System.arraycopy(from, 0, tempAddrFrom, 1, from.length);

            byte[] tempAddrTo = new byte[from.length + 1];
            System.arraycopy(to, 0, tempAddrTo, 1, to.length);

            BigInteger bigAddrFrom = new BigInteger(tempAddrFrom);
            BigInteger bigAddrTo = new BigInteger(tempAddrTo);

            BigInteger size = bigAddrTo.subtract(bigAddrFrom).add(BigInteger.ONE);

            if (size.compareTo(new BigInteger(Long.toString(Long.MAX_VALUE))) > 0) {
                return Long.MIN_VALUE;
            } else {
                return size.longValue();
            }
        }
    }

    /**
     * Reads the first four bytes as an unsigned big-endian number, masking each byte so sign
     * extension does not leak into higher bits.
     */
    private static long convertBytesToLong(byte[] value) {
        return ((long) value[3] & 0xffL) | ((long) value[2] << 8L & 0xff00L) | ((long) value[1] << 16L & 0xff0000L)
                | ((long) value[0] << 24L & 0xff000000L);
    }

    /**
     * Does not check the resource's date window, unlike the list version; returns null when no
     * free address is found.
     */
    public IpResourceReserve reserve(long timeoutDefault) {
        long time = System.currentTimeMillis();
        Long timeout = time + timeoutDefault;
        IpAddress address = new IpAddress();
        lock();
        try {
            if (tryReserve(address, time, timeout)) {
                return new IpResourceReserve(id, address.address, timeout);
            }
        } finally {
            unlock();
        }
        return null;
    }

    /**
     * Returns how many of count could not be reserved. For example, count 5 with 3 free addresses
     * adds 3 entries and returns 2. When the resource is not valid from time through time plus
     * timeoutDefault, it adds nothing and returns count unchanged.
     */
    public int reserve(List<IpResourceReserve> list, long time, long timeoutDefault, int count) {
        Long timeout = time + timeoutDefault;
        if ((timeFrom <= time || timeFrom == 0) && (timeTo == 0 || timeTo >= timeout)) {
            lock();
            try {
                while (count > 0) {
                    IpAddress address = new IpAddress();
                    if (tryReserve(address, time, timeout)) {
                        list.add(new IpResourceReserve(id, address.address, timeout));
                    } else {
                        break;
                    }
                    count--;
                }
            } finally {
                unlock();
            }
        }
        return count;
    }

    /**
     * Scans a copy of the cursor so the cursor only moves on success. An address is taken when
     * neither the occupied map nor the range set holds it and putIfAbsent wins the reservation;
     * the cursor then moves one step past it.
     */
    private boolean tryReserve(IpAddress current, long time, Long timeout) {
        current.address = new byte[this.current.address.length];

        set(current, this.current);

        if (size != Long.MIN_VALUE) {
            long end = size;

            // Bounded by size steps, so one call visits each step position at most once before
            // giving up.
            for (long i = 0; i < end; i++) {

                if (!occupied.containsKey(current) && !occupiedRanges.contains(current)) {

                    // Try to reserve...
                    Long tempTimeout = reserved.putIfAbsent(current, timeout);

                    if (tempTimeout == null) {
                        // Saving last.
                        set(this.current, current);

                        incrementFast(this.current);
                        return true;
                    }
                }
                // Нет причины прекращать проверку, ибо далее может быть
                // свободный адрес.
                incrementFast(current);
            }
            return false;
        } else {
            // Without a usable size, the scan stops when the copy wraps back to the cursor,
            // meaning a full cycle found nothing.
            while (true) {

                if (!occupied.containsKey(current) && !occupiedRanges.contains(current)) {

                    // Try to reserve...
                    Long tempTimeout = reserved.putIfAbsent(current, timeout);

                    if (tempTimeout == null) {
                        // Saving last state.
                        set(this.current, current);

                        increment(this.current);
                        return true;
                    }
                }
                increment(current);
                if (!equalsByBack(this.current.address, current.address)) {
                    continue;
                } else {
                    break;
                }
            }
            return false;
        }

    }

    /**
     * For 16-byte addresses IpAddress.increment is given 64. When position reaches size, the
     * address resets to addressFrom, so the scan wraps after size steps.
     */
    private IpAddress incrementFast(IpAddress address) {
        if (ipv6) {
            IpAddress.increment(address.address, 64);
        } else {
            IpAddress.increment(address.address);
        }

        position++;

        if (position >= size) {
            System.arraycopy(addressFrom, 0, address.address, 0, addressFrom.length);
            position = 0;
        }
        return address;
    }

    /**
     * Wraps by comparing with addressTo instead of counting, for ranges whose size does not fit in
     * a long.
     */
    private IpAddress increment(IpAddress address) {
        if (ipv6) {
            IpAddress.increment(address.address, 64);
        } else {
            IpAddress.increment(address.address);
        }

        if (IpAddress.compare(address.address, addressTo) > 0) {
            System.arraycopy(addressFrom, 0, address.address, 0, addressFrom.length);
        }
        return address;
    }

    private static void set(IpAddress address, IpAddress current) {
        System.arraycopy(current.address, 0, address.address, 0, current.address.length);
    }

    /**
     * Compares from the last byte, where addresses in a sequential scan differ first.
     */
    private static boolean equalsByBack(byte[] a1, byte[] a2) {
        int i = a1.length - 1;

        while (i >= 0) {
            if (a1[i] != a2[i]) {
                return false;
            }
            i--;
        }
        return true;
    }

    /**
     * True only when the address lies within the inclusive bounds and time falls within the date
     * window, with 0 meaning no limit.
     */
    public boolean isCoincide(byte[] address, long time) {
        if (!(IpAddress.compare(addressFrom, address) <= 0 && IpAddress.compare(addressTo, address) >= 0)) {
            return false;
        }
        if ((timeFrom <= time || timeFrom == 0) && (timeTo == 0 || timeTo >= time)) {
            return true;
        }
        return false;
    }

    // Очистка
    private static final ScheduledExecutorService SCHEDULED_EXECUTOR_SERVICE =
            Executors.newScheduledThreadPool(1, new WorkerThreadFactory("ip-resource-free-map", null, null));

    /**
     * Subscription ids freed before their address was recorded; each entry expires 60 seconds
     * after free puts it.
     */
    private final TimeoutMap<Integer, Boolean> freeMap =
            new TimeoutMap<Integer, Boolean>(SCHEDULED_EXECUTOR_SERVICE, 60, 60, TimeUnit.SECONDS);

    /**
     * Ranges are always added and return true. For a single address, true means no other holder
     * was recorded; the reservation for that address is dropped in every case.
     */
    public boolean occipie(int subscriptionId, byte[] addressFrom, byte[] addressTo, boolean dynamic) {
        if (addressTo != null && !IpAddress.equals(addressFrom, addressTo)) {

            occupiedRanges.add(new IpResourceSubscriptionRuntime(subscriptionId, addressFrom, addressTo));
            occupiedRangesSize.addAndGet(rangeSize(addressFrom, addressTo));

            return true;
        }

        IpAddress address = new IpAddress(addressFrom);
        Integer prevSubscriptionId;

        // Dynamic occupation does not displace an existing holder and is skipped for subscriptions
        // in freeMap; the method then still returns true.
        if (dynamic) {
            if (!freeMap.containsKey(subscriptionId)) {
                prevSubscriptionId = occupied.putIfAbsent(address, subscriptionId);
            } else {
                logger.info("Subscription already closed.");
                prevSubscriptionId = null;
            }
        } else {
            // Static occupation overwrites any holder, returning false if one, even the same
            // subscription, was already there.
            prevSubscriptionId = occupied.put(address, subscriptionId);
        }
        reserved.remove(address);

        if (prevSubscriptionId == null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Range removal needs a subscription equal to the one added, and its size is taken off the
     * total.
     */
    public void free(int subscriptionId, byte[] addressFrom, byte[] addressTo, boolean dynamic) {

        if (addressTo != null && !IpAddress.equals(addressFrom, addressTo)) {
            occupiedRanges.remove(new IpResourceSubscriptionRuntime(subscriptionId, addressFrom, addressTo));
            occupiedRangesSize.addAndGet(-rangeSize(addressFrom, addressTo));

        } else {
            IpAddress address = new IpAddress(addressFrom);

            // Not occupied yet: remember the subscription as closed for a while.
            if (!occupied.remove(address, subscriptionId)) {
                // When the address is not held by this subscription, the id is remembered for 60
                // seconds so a late dynamic occipie is ignored.
                freeMap.put(subscriptionId, Boolean.TRUE, System.currentTimeMillis() + 60_000);
            }
        }
    }

    public long getSize() {
        return size;
    }

    public List<DhcpOption> getDhcpOptionList() {
        return dhcpOptionList;
    }

    /**
     * Adds the single-address count to the running range total.
     */
    public long getOccupiedCount() {
        return occupied.size() + occupiedRangesSize.get();
    }

    public long getReservedCount() {
        return reserved.size();
    }

}
