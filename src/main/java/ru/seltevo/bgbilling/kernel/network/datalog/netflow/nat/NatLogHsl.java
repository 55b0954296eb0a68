/*
 * Holds one decoded NAT translation event with its timestamp and create/delete flag. equals and
 * hashCode use only the addresses, ports and VRF, plus protocol in equals. A create and its
 * matching delete at different times therefore compare equal and can share a map key when events
 * are paired.
 */
package ru.seltevo.bgbilling.kernel.network.datalog.netflow.nat;

import java.io.Serializable;
import java.util.Arrays;

public class NatLogHsl
    implements Serializable
{
    private static final long serialVersionUID = 1L;

    final byte[] intAddress, extAddress;
    final int intPort, extPort, vrfId;
    final long millis;
    /**
     * true for a create event, false for a delete.
     */
    final boolean add;
    final byte protocol;

    public NatLogHsl(
        byte[] ip4Addr,
        int intPort,
        byte[] extAddress,
        int extPort,
        int vrfId,
        byte protocol,
        long millis,
        boolean add)
    {
        this.intAddress = ip4Addr;
        this.intPort = intPort;
        this.extAddress = extAddress;
        this.extPort = extPort;
        this.vrfId = vrfId;
        this.protocol = protocol;
        this.millis = millis;
        this.add = add;
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        // hashCode leaves out protocol while equals checks it; equal objects still hash alike, and
        // records that differ only by protocol just share a bucket.
        result = prime * result + Arrays.hashCode(extAddress);
        result = prime * result + extPort;
        result = prime * result + Arrays.hashCode(intAddress);
        result = prime * result + intPort;
        result = prime * result + vrfId;

        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }

        if (obj == null)
        {
            return false;
        }

        NatLogHsl other = (NatLogHsl) obj;
        if (!Arrays.equals(extAddress, other.extAddress))
        {
            return false;
        }

        if (extPort != other.extPort)
        {
            return false;
        }

        if (!Arrays.equals(intAddress, other.intAddress))
        {
            return false;
        }

        if (intPort != other.intPort)
        {
            return false;
        }

        if (vrfId != other.vrfId)
        {
            return false;
        }

        if (protocol != other.protocol)
        {
            return false;
        }

        return true;
    }
}
