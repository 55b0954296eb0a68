package ru.seltevo.bgbilling.kernel.network.flow;

import java.nio.ByteBuffer;

/**
 * Обработчик записей данных NetFlow v9: вызывается для каждой записи по шаблону.
 */
public interface Netflow9Processor
{
    /**
     * @param data буфер с пакетом
     * @param offset смещение записи в буфере
     * @param millis время получения пакета
     * @param template шаблон записи
     */
    public void process( ByteBuffer data, int offset, long millis, NetFlow9Template template )
        throws Exception;
}
