package ru.seltevo.bgbilling.kernel.network.datalog.snmp;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.kernel.base.server.datalog.BGDataLogReader;
import ru.seltevo.bgbilling.kernel.network.datalog.IPDataLog;
import ru.seltevo.bgbilling.kernel.network.flow.FlowArray;
import ru.seltevo.bgbilling.kernel.network.datalog.FlowReader;
import ru.seltevo.bgbilling.kernel.network.flow.SnmpFlowRecord;

/**
 * Читатель SNMP лога: записи по 76 байт (время + 68 байт счетчиков интерфейса). Каждая запись
 * дает пару потоков (входящий/исходящий) - разницу счетчиков с предыдущей записью интерфейса.
 * Последние записи интерфейсов хранятся в карте, которую можно передать в параметрах (LAST_SNMP),
 * как делает SnmpWorker при восстановлении счетчиков.
 */
public class SnmpDataLogReader
    extends BGDataLogReader<IPDataLog>
    implements FlowReader
{
    private static final Logger log = Logger.getLogger( SnmpDataLogReader.class );

    /**
     * The key begins with a space. Callers must use this constant rather than retyping the string.
     */
    public static final String LAST_SNMP = " ru.seltevo.bgbilling.server.util.ip.datalog.snmp.SnmpDataLogReader.LAST_SNMP";

    protected final SnmpFlowArray recordList;

    @SuppressWarnings( "unchecked" )
    public SnmpDataLogReader( IPDataLog dataLog, Map<String, Object> params )
    {
        super( dataLog );

        // буфер помечается как прочитанный
        readBuffer.position( readBuffer.capacity() );

        Map<Integer, SnmpFlowRecord> lastSnmp = null;
        if( params != null )
        {
            // The map passed in is used as is, so differences continue from the caller's last
            // counters. A value of another type fails later with ClassCastException.
            lastSnmp = (Map<Integer, SnmpFlowRecord>)params.get( LAST_SNMP );
        }
        if( lastSnmp == null )
        {
            lastSnmp = new HashMap<Integer, SnmpFlowRecord>();
        }

        recordList = new SnmpFlowArray( readBuffer, lastSnmp );
    }

    @Override
    public FlowArray<SnmpFlowRecord> readChunk()
    {
        if( !readNext() )
        {
            return null;
        }

        // неполная запись в конце буфера пропускается
        if( readBuffer.remaining() < 8 + SnmpFlowRecord.RECORD_SIZE )
        {
            log.error( "Incomplete SNMP record: " + readBuffer.remaining() + " bytes" );
            // The tail is skipped and an empty chunk is returned instead of null, so the caller
            // keeps reading the next buffer.
            readBuffer.position( readBuffer.limit() );
            recordList.size = 0;
            return recordList;
        }

        // next parses from the current position and returns the offset where unread data starts.
        int offset = recordList.next();
        readBuffer.position( offset );

        return recordList;
    }
}
