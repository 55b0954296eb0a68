/*
 * Decodes one flow record from fixed offsets in a shared buffer into the inherited NetFlowRecord
 * fields, masking each value into a wider type so it reads as unsigned.
 */
package ru.seltevo.bgbilling.kernel.network.datalog.flowtools;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import ru.seltevo.bgbilling.kernel.network.flow.NetFlowRecord;

public final class FlowToolsLogRecord
    extends NetFlowRecord
{
    @Override
    public void fillData( ByteBuffer byteBuffer, int position )
    {
        // The address objects are pointed at this record's own IPv4 byte arrays before those
        // arrays are filled.
        srcAddress.address = ipv4SrcAddress;
        dstAddress.address = ipv4DstAddress;

        byteBuffer.position( position );

        // addresses are stored as integers, so reverse bytes for little-endian data
        if( byteBuffer.order() != ByteOrder.BIG_ENDIAN )
        {
            int srcSize = srcAddress.address.length;

            for( int i = 0; i < srcSize; i++ )
            {
                // Bytes are read backwards from the end of each address: bytes 01 02 03 04 at
                // offsets 0 to 3 give the address 04 03 02 01.
                srcAddress.address[i] = byteBuffer.get( position + 3 - i );
            }

            int dstSize = dstAddress.address.length;

            for( int i = 0; i < dstSize; i++ )
            {
                dstAddress.address[i] = byteBuffer.get( position + 7 - i );
            }
        }
        else
        {
            // Relative gets fill the two arrays in turn, starting at the position set above and
            // advancing it.
            byteBuffer.get( srcAddress.address );
            byteBuffer.get( dstAddress.address );
        }

        // The remaining fields use absolute gets, so they do not depend on where either branch
        // left the position.
        nextHop = byteBuffer.getInt( position + 8 ) & 0xFFFFFFFFL;
        inputInterface = byteBuffer.getShort( position + 12 ) & 0xFFFF;
        outputInterface = byteBuffer.getShort( position + 14 ) & 0xFFFF;
        packets = byteBuffer.getInt( position + 16 ) & 0xFFFFFFFFL;
        octets = byteBuffer.getInt( position + 20 ) & 0xFFFFFFFFL;
        first = byteBuffer.getInt( position + 24 ) & 0xFFFFFFFFL;
        last = byteBuffer.getInt( position + 28 ) & 0xFFFFFFFFL;
        srcPort = byteBuffer.getShort( position + 32 ) & 0xFFFF;
        dstPort = byteBuffer.getShort( position + 34 ) & 0xFFFF;
        protocol = byteBuffer.get( position + 36 ) & 0xFF;
        diffServ = byteBuffer.get( position + 37 ) & 0xFF;
        //skip 38,39
    }
}
