/*
 * Reads NetFlow v9 records from an IPDataLog one buffer at a time, decoding them with a template
 * map stored in the log's attribute map. Because of that, every reader created for the same log
 * instance shares one set of templates. readChunk decodes into a reused record array and returns
 * it. processChunk passes records straight to a processor. When decoding fails, the buffer
 * contents are logged and the rest of that buffer is dropped, so reading can go on with the next
 * one.
 */
package ru.seltevo.bgbilling.kernel.network.datalog.netflow;

import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.kernel.base.server.datalog.BGDataLogReader;
import ru.seltevo.bgbilling.kernel.network.datalog.FlowReader;
import ru.seltevo.bgbilling.kernel.network.datalog.IPDataLog;
import ru.seltevo.bgbilling.kernel.network.flow.FlowArray;
import ru.seltevo.bgbilling.kernel.network.flow.NetFlow9Array;
import ru.seltevo.bgbilling.kernel.network.flow.NetFlow9Record;
import ru.seltevo.bgbilling.kernel.network.flow.NetFlow9Template;
import ru.seltevo.bgbilling.kernel.network.flow.Netflow9Processor;
import ru.seltevo.common.Utils;

public class Netflow9DataLogReader extends BGDataLogReader<IPDataLog> implements FlowReader
{
    private static final Logger log = Logger.getLogger(Netflow9DataLogReader.class);

    /**
     * The same array is refilled on every readChunk call, so callers must finish with one chunk
     * before asking for the next.
     */
    protected final NetFlow9Array recordList;
    /**
     * The map may be updated by templates met while decoding, and the changes are seen by other
     * readers of the same log.
     */
    private final ConcurrentMap<Integer, NetFlow9Template> templates;

    public Netflow9DataLogReader(IPDataLog dataLog)
    {
        super(dataLog);

        templates = getTemplates(dataLog);

        // помечаем буфер как полностью прочитанный
        readBuffer.position(readBuffer.capacity());

        // грубая оценка размера записи
        int recordSize = 30;
        // Initial array capacity is estimated from the buffer size; for example, a 524288-byte
        // buffer gives 524288 / 30 = 17476 records.
        int size = readBuffer.capacity() / recordSize;

        recordList = new NetFlow9Array(size);
    }

    private static ConcurrentMap<Integer, NetFlow9Template> getTemplates(IPDataLog dataLog)
    {
        ConcurrentMap<Object, Object> attributeMap = dataLog.getAttributeMap();
        ConcurrentMap<Integer, NetFlow9Template> templates =
            (ConcurrentMap<Integer, NetFlow9Template>) attributeMap.get("netflow9Templates");
        if (templates == null)
        {
            ConcurrentMap<Integer, NetFlow9Template> newTemplates = new ConcurrentHashMap<Integer, NetFlow9Template>();

            // A new shared map is seeded from any templates stored in the log's NETFLOW9_TEMPLATES
            // parameter.
            IPDataLog.Netflow9Templates paramTemplates = dataLog.getParameter(IPDataLog.NETFLOW9_TEMPLATES);
            if (paramTemplates != null && paramTemplates.templates != null)
            {
                newTemplates.putAll(paramTemplates.templates);
            }

            // putIfAbsent settles the race between readers that start together: if another reader
            // installed a map first, that map is used and this one is discarded.
            templates = (ConcurrentMap<Integer, NetFlow9Template>) attributeMap.putIfAbsent("netflow9Templates",
                newTemplates);
            if (templates == null)
            {
                templates = newTemplates;
            }

        }

        return templates;
    }

    @Override
    public FlowArray<NetFlow9Record> readChunk()
    {
        // When readNext reports no further data, null signals the end of the log to the caller.
        if (!readNext())
        {
            return null;
        }

        try
        {
            // next returns the buffer offset where decoding stopped, and setting the position
            // there marks those bytes as consumed.
            int offset = recordList.next(readBuffer, templates);

            if (log.isDebugEnabled())
            {
                log.debug("Readed chunk: [flowCount=" + recordList.size + "]");
            }

            readBuffer.position(offset);
        }
        catch (Exception e)
        {
            // The dump works on a duplicate so that readBuffer's own position is untouched. It
            // logs the unread bytes first and then the whole buffer up to its capacity.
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

            // Moving to the limit drops the rest of the bad chunk. recordList is still returned
            // and may hold only part of the records.
            readBuffer.position(readBuffer.limit());
        }

        return recordList;
    }

    public boolean processChunk(Netflow9Processor processor)
    {
        // Returns false only at end of data; a decoding error still returns true.
        if (!readNext())
        {
            return false;
        }

        try
        {
            // The static decoder hands each record to the processor instead of filling recordList.
            int offset = NetFlow9Array.next(readBuffer, templates, processor);

            if (log.isDebugEnabled())
            {
                log.debug("Processed chunk: [flowCount=" + recordList.size + "]");
            }

            readBuffer.position(offset);
        }
        catch (Exception e)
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

            readBuffer.position(readBuffer.limit());
        }

        return true;
    }
}
