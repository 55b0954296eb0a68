/*
 * Reads classic NetFlow records from an IPDataLog one buffer at a time into a reused NetFlowArray.
 * No templates are involved. When decoding fails, the buffer bytes are logged and the rest of the
 * chunk is skipped.
 */
package ru.seltevo.bgbilling.kernel.network.datalog.netflow;

import java.nio.ByteBuffer;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.kernel.base.server.datalog.BGDataLogReader;
import ru.seltevo.bgbilling.kernel.network.datalog.FlowReader;
import ru.seltevo.bgbilling.kernel.network.datalog.IPDataLog;
import ru.seltevo.bgbilling.kernel.network.flow.FlowArray;
import ru.seltevo.bgbilling.kernel.network.flow.NetFlowArray;
import ru.seltevo.bgbilling.kernel.network.flow.NetFlowRecord;
import ru.seltevo.common.Utils;

public class NetflowDataLogReader extends BGDataLogReader<IPDataLog> implements FlowReader
{
    private static final Logger log = Logger.getLogger(NetflowDataLogReader.class);

    protected final NetFlowArray recordList;

    public NetflowDataLogReader(IPDataLog dataLog)
    {
        super(dataLog);

        // помечаем буфер как полностью прочитанный
        readBuffer.position(readBuffer.capacity());


        // грубая оценка размера записи
        int recordSize = 48;
        // With a 48-byte estimate, a 524288-byte buffer gives room for 10922 records at the start.
        int size = readBuffer.capacity() / recordSize;

        recordList = new NetFlowArray(size);
    }

    @Override
    public FlowArray<NetFlowRecord> readChunk()
    {
        // Null marks the end of the log.
        if( !readNext() )
            return null;

        try
        {
            // next returns the offset after the last decoded record, and the buffer position moves
            // there.
            int offset = recordList.next(readBuffer);

            if( log.isDebugEnabled() )
                log.debug( "Readed chunk: [flowCount="+recordList.size+"]" );

            readBuffer.position(offset);
        }
        catch( Exception e )
        {
            ByteBuffer bb = readBuffer.duplicate();
            byte dd[] = new byte[readBuffer.remaining()];
            bb.get(dd);

            log.error(dataLog.getFile());
            log.error(Utils.bytesToString(dd));

            dd = new byte[readBuffer.capacity()];
            bb.clear();
            bb.get(dd);

            log.error(Utils.bytesToString(dd));
            log.error("Exception", e);

            // The rest of the failing chunk is dropped, and the partly filled array is returned.
            readBuffer.position(readBuffer.limit());
        }

        return recordList;
    }
}
