/*
 * Worker task typed to ThreadContext, the worker context type tariff tree nodes use.
 */
package ru.seltevo.bgbilling.kernel.tariff.tree.server;

import ru.seltevo.common.worker.ThreadContext;
import ru.seltevo.common.worker.WorkerTask;

public class TariffWorker
    extends WorkerTask<ThreadContext>
{
    public void runImpl()
    {
        
    }
}
