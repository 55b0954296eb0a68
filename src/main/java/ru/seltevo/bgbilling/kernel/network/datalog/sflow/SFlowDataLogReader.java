/*
 * Reads a flow data log one buffer at a time and parses each buffer into one reused SFlowArray of
 * sFlow records, which readChunk returns.
 */
package ru.seltevo.bgbilling.kernel.network.datalog.sflow;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.kernel.base.server.datalog.BGDataLogReader;
import ru.seltevo.bgbilling.kernel.network.datalog.FlowReader;
import ru.seltevo.bgbilling.kernel.network.datalog.IPDataLog;
import ru.seltevo.bgbilling.kernel.network.flow.FlowArray;
import ru.seltevo.bgbilling.kernel.network.flow.SFlowArray;
import ru.seltevo.bgbilling.kernel.network.flow.SFlowRecord;

/**
 * Чтение flow дата лога.
 */
public class SFlowDataLogReader extends BGDataLogReader<IPDataLog> implements FlowReader
{
    private static final Logger log = Logger.getLogger(SFlowDataLogReader.class);

    protected final SFlowArray recordList;

    public SFlowDataLogReader(IPDataLog dataLog)
    {
        super(dataLog);

        // Marks the buffer as fully consumed before anything is read into it.
        readBuffer.position(readBuffer.capacity());

        // Array capacity is one slot per 48 buffer bytes, so 480 bytes give 10 slots.
        final int size = readBuffer.capacity()/48;
        this.recordList = new SFlowArray(size);
    }

    public FlowArray<SFlowRecord> readChunk()
    {
        // Returns null once readNext reports no more data.
        if(!readNext())
            return null;

        // The array is refilled in place. The returned offset becomes the new position so the next
        // call resumes there, and callers get the same array object each time.
        int offset = recordList.next(readBuffer);

        if(log.isDebugEnabled())
            log.debug("Readed chunk: [flowCount="+recordList.size+"]");

        readBuffer.position(offset);
        return recordList;
    }
}
