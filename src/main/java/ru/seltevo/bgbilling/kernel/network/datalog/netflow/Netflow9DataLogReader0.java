/*
 * Reads NetFlow v9 records with the same buffer handling and shared-template scheme as
 * Netflow9DataLogReader, but decodes them with NetFlow9Array0 and offers only readChunk. Both
 * classes store their templates under the "netflow9Templates" attribute key, so readers of either
 * kind on the same log share one map.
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
import ru.seltevo.bgbilling.kernel.network.flow.NetFlow9Array0;
import ru.seltevo.bgbilling.kernel.network.flow.NetFlow9Record;
import ru.seltevo.bgbilling.kernel.network.flow.NetFlow9Template;
import ru.seltevo.common.Utils;

public class Netflow9DataLogReader0 extends BGDataLogReader<IPDataLog> implements FlowReader
{
    private static final Logger log = Logger.getLogger(Netflow9DataLogReader0.class);

    /**
     * Reused on every readChunk call; the contents of the previous chunk are replaced.
     */
    protected final NetFlow9Array0 recordList;
    private final ConcurrentMap<Integer, NetFlow9Template> templates;

    public Netflow9DataLogReader0(IPDataLog dataLog)
    {
        super(dataLog);

        templates = getTemplates(dataLog);

        // помечаем буфер как полностью прочитанный
        readBuffer.position(readBuffer.capacity());

        // грубая оценка размера записи
        int recordSize = 30;
        // For example, a 524288-byte buffer gives an initial capacity of 17476 records.
        int size = readBuffer.capacity() / recordSize;

        recordList = new NetFlow9Array0(size);
    }

    private static ConcurrentMap<Integer, NetFlow9Template> getTemplates(IPDataLog dataLog)
    {
        ConcurrentMap<Object, Object> attributeMap = dataLog.getAttributeMap();
        ConcurrentMap<Integer, NetFlow9Template> templates =
            (ConcurrentMap<Integer, NetFlow9Template>) attributeMap.get("netflow9Templates");
        if (templates == null)
        {
            ConcurrentMap<Integer, NetFlow9Template> newTemplates = new ConcurrentHashMap<Integer, NetFlow9Template>();

            IPDataLog.Netflow9Templates paramTemplates = dataLog.getParameter(IPDataLog.NETFLOW9_TEMPLATES);
            if (paramTemplates != null && paramTemplates.templates != null)
            {
                newTemplates.putAll(paramTemplates.templates);
            }

            // If another reader installed its map first, that map is kept and the freshly seeded
            // one is discarded.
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
        // Null tells the caller that no more data is left.
        if (!readNext())
        {
            return null;
        }

        try
        {
            // The returned offset marks how far decoding got, and the buffer position is advanced
            // to it.
            int offset = recordList.next(readBuffer, templates);

            if (log.isDebugEnabled())
            {
                log.debug("Readed chunk: [flowCount=" + recordList.size + "]");
            }

            readBuffer.position(offset);
        }
        catch (Exception e)
        {
            // A duplicate is used so that dumping the unread bytes and then the whole buffer
            // leaves readBuffer's position alone.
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

            // Skips the rest of the failed chunk and still returns whatever recordList holds.
            readBuffer.position(readBuffer.limit());
        }

        return recordList;
    }
}
