/*
 * Runs when the closing time scheduled by ReserveDao arrives. It reads reserveId from the job
 * parameters and asks ReserveService to close that reserve.
 */
package ru.seltevo.bgbilling.kernel.contract.balance.server.bean;

import java.util.concurrent.Callable;

import ru.seltevo.bgbilling.kernel.contract.balance.common.ReserveService;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.Utils;
import ru.seltevo.oss.kernel.job.server.JobContext;

public class ReserveJob implements Callable<Object> {

    @Override
    public Object call() throws Exception {
        JobContext context=(JobContext) JobContext.get();
        ParameterMap map = context.getJobParams();
        // An absent or unparsable id becomes -1, so nothing is closed.
        int reserveId = Utils.parseInt(map.get("reserveId"), -1);
        if(reserveId>0){
            context.newService(ReserveService.class, 0).closeReserve(reserveId);
        }
        return null;
    }
}
