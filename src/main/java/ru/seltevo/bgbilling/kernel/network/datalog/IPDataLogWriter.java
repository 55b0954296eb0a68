package ru.seltevo.bgbilling.kernel.network.datalog;

import java.io.IOException;
import java.nio.ByteBuffer;

import ru.seltevo.bgbilling.kernel.base.server.datalog.BGDataLogWriter;

/**
 * Писатель IP лога: каждая запись - время получения (8 байт) и данные пакета (NetFlow v5, sFlow)
 * или SNMP записи, как их читают NetflowDataLogReader, SFlowDataLogReader и SnmpDataLogReader.
 */
public class IPDataLogWriter
    extends BGDataLogWriter<IPDataLog>
{
    /**
     * One array kept for the writer's lifetime and passed to every record write, instead of a new
     * array per record.
     */
    private final int[] position = new int[3];

    public IPDataLogWriter( IPDataLog dataLog )
    {
        super( dataLog );
    }

    /**
     * Запись пакета.
     *
     * @param data данные (от позиции до лимита)
     * @param time время получения, мс
     */
    public void writeRecord( ByteBuffer data, long time )
        throws IOException
    {
        // The buffer is written from its position to its limit, as the parameter description says.
        writeRecord( data, time, position );
    }
}
