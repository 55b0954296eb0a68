/*
 * Fills a flow record from one 20-byte old-format log entry, reading addresses, interfaces, ports
 * and the octet count and setting the fields this format lacks to zero.
 */
package ru.seltevo.bgbilling.kernel.network.datalog.v1;

import java.nio.ByteBuffer;

import ru.seltevo.bgbilling.kernel.network.flow.Data;

public class OldDataLogRecord extends Data
{
    public void setMilliseconds(long milliseconds)
    {
        this.milliseconds = milliseconds;
    }
    
    public void fillData(ByteBuffer byteBuffer)
    {
		srcAddress.address = ipv4SrcAddress;
		dstAddress.address = ipv4DstAddress;
        int position = byteBuffer.position();
		// The address arrays are filled by relative reads that advance the position. Every other
		// field is read at a fixed distance from the start position without moving it.
		byteBuffer.get(srcAddress.address);
		byteBuffer.get(dstAddress.address);
        nextHop = 0;
        inputInterface = byteBuffer.getShort(position+8)&0xFFFF;
        outputInterface = byteBuffer.getShort(position+10)&0xFFFF;
        packets = 0;
        // Octets are an unsigned 32-bit value at bytes 16 to 19, so a raw int of -1 becomes
        // 4294967295.
        octets = 0xFFFFFFFFL&byteBuffer.getInt(position+16);
        first = 0;
        last = 0;
        srcPort = byteBuffer.getShort(position+12)&0xFFFF;
        dstPort = byteBuffer.getShort(position+14)&0xFFFF;
        diffServ = 0;
        milliseconds = getMilliseconds();
    }
}
