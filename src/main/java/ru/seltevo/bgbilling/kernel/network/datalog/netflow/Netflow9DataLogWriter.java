package ru.seltevo.bgbilling.kernel.network.datalog.netflow;

import java.io.IOException;
import java.nio.ByteBuffer;

import ru.seltevo.bgbilling.kernel.network.datalog.IPDataLog;
import ru.seltevo.bgbilling.kernel.network.datalog.IPDataLogWriter;

/**
 * Писатель лога NetFlow v9. Запись: время получения (8 байт, пишет базовый писатель), резерв (4 байта),
 * длина пакета (4 байта) и сам пакет - так ее читает NetFlow9Array.next. Шаблоны читатель берет из пакетов
 * лога (FlowSet 0) и из параметра заголовка NETFLOW9_TEMPLATES, если его задали при создании лога.
 */
public class Netflow9DataLogWriter
    extends IPDataLogWriter
{
    private final ByteBuffer record = ByteBuffer.allocate( 65536 + 8 );

    public Netflow9DataLogWriter( IPDataLog dataLog )
    {
        super( dataLog );
    }

    @Override
    public void writeRecord( ByteBuffer data, long time )
        throws IOException
    {
        // Record body: 4 reserved bytes, the packet length, then the packet. The base writer puts
        // the 8-byte receive time in front, which is the layout NetFlow9Array.next reads.
        record.clear();
        record.putInt( 0 );
        record.putInt( data.remaining() );
        record.put( data.duplicate() );
        record.flip();

        super.writeRecord( record, time );
        // The packet is read through a duplicate, so data is marked consumed only after the base
        // writer has accepted the record.
        data.position( data.limit() );
    }
}
