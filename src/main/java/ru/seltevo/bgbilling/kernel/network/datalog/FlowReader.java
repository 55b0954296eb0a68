package ru.seltevo.bgbilling.kernel.network.datalog;

import ru.seltevo.bgbilling.kernel.network.flow.Data;
import ru.seltevo.bgbilling.kernel.network.flow.FlowArray;

/**
 * Читатель потоков лога: отдает записи порциями (чанками); null - данных больше нет.
 * Возвращаемый массив переиспользуется читателем при следующем вызове.
 */
public interface FlowReader
{
    /**
     * Returns null when no data remains. Callers have to finish with one chunk before asking for
     * the next, because the array is reused.
     */
    public FlowArray<? extends Data> readChunk();
}
