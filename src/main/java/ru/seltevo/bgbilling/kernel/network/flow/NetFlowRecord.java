/*
 * Fills the inherited fields of one flow from a NetFlow flow record starting at position, reading
 * bytes 0 through 39 of it. The address objects are first pointed at the record's own arrays,
 * which relative bulk gets then fill, leaving the buffer position just after the destination
 * address. Every other field uses an absolute read at a fixed offset masked to its unsigned value,
 * and bytes 36 and 37 are skipped.
 */
package ru.seltevo.bgbilling.kernel.network.flow;

import java.nio.ByteBuffer;

public class NetFlowRecord
    extends Data
{
    public void fillData( ByteBuffer byteBuffer, int position )
    {
        srcAddress.address = ipv4SrcAddress; //fixme: переделать на что-нибудь путее
        dstAddress.address = ipv4DstAddress; //fixme: переделать на что-нибудь путее

        byteBuffer.position( position );
        byteBuffer.get( srcAddress.address );

        byteBuffer.get( dstAddress.address );

        nextHop = 0xffffffffL & byteBuffer.getInt( 8 + position );
        inputInterface = 0xffff & byteBuffer.getShort( 12 + position );
        outputInterface = 0xffff & byteBuffer.getShort( 14 + position );
        packets = 0xffffffffL & byteBuffer.getInt( 16 + position );
        octets = 0xffffffffL & byteBuffer.getInt( 20 + position );
        first = 0xffffffffL & byteBuffer.getInt( 24 + position );
        last = 0xffffffffL & byteBuffer.getInt( 28 + position );
        srcPort = 0xffff & byteBuffer.getShort( 32 + position );
        dstPort = 0xffff & byteBuffer.getShort( 34 + position );
        protocol = 0xff & byteBuffer.get( 38 + position );
        diffServ = 0xff & byteBuffer.get( 39 + position );
    }
}
