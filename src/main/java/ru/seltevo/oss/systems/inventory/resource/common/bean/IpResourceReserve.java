package ru.seltevo.oss.systems.inventory.resource.common.bean;

/**
 * Адрес, временно зарезервированный из ресурса IP-адресов до момента timeout (мс).
 */
public class IpResourceReserve
{
    private final int ipResourceId;
    private final byte[] address;
    private final long timeout;
    /**
     * Время (мс), когда резерв был выдан потребителю; 0 - еще не выдан.
     */
    private volatile long reserveTime;

    public IpResourceReserve( int ipResourceId, byte[] address, Long timeout )
    {
        this.ipResourceId = ipResourceId;
        this.address = address;
        // A null timeout becomes 0, so getTimeout never needs a null check.
        this.timeout = timeout != null ? timeout : 0;
    }

    public int getIpResourceId()
    {
        return ipResourceId;
    }

    public byte[] getAddress()
    {
        return address;
    }

    /**
     * Момент окончания резерва (мс).
     */
    public long getTimeout()
    {
        return timeout;
    }

    public long getReserveTime()
    {
        return reserveTime;
    }

    /**
     * reserveTime is volatile, so a value set by one thread is seen by other threads calling
     * getReserveTime.
     */
    public void setReserveTime( long reserveTime )
    {
        this.reserveTime = reserveTime;
    }
}
