/*
 * Implements the script web service by building a fresh manager on each call. Log reads use the
 * service setup, and deletion uses the service's connection.
 */
package ru.seltevo.bgbilling.kernel.contract.script.server;

import seltevo.billing.server.contract.bean.ContractScriptLogManager;
import seltevo.billing.server.contract.bean.ContractScriptManager;

import java.util.List;

import javax.jws.WebService;

import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.contract.script.common.ContractScriptService;
import ru.seltevo.bgbilling.kernel.contract.script.common.bean.ContractScriptLog;
import ru.seltevo.common.model.Period;

@WebService(endpointInterface = "ru.seltevo.bgbilling.kernel.contract.script.common.ContractScriptService")
public class ContractScriptServiceImpl
    extends AbstractService
    implements ContractScriptService
{

    @Override
    public List<ContractScriptLog> getScriptLogList( int cid, Period period )
    {
        ContractScriptLogManager contractScriptLogManager = new ContractScriptLogManager( getSetup() );
        // The period is passed on as its two bound dates, so a null period fails here with a
        // NullPointerException before the manager is reached.
        return contractScriptLogManager.getScriptLogList( cid, period.getDateFrom(), period.getDateTo() );
    }

    @Override
    public void deleteScript( int scriptId )
    {
        // Despite the variable name, this is the script manager, opened on the connection from
        // getConnection().
        ContractScriptManager contractScriptLogManager = new ContractScriptManager( getConnection() );
        contractScriptLogManager.deleteContractScript( scriptId );
    }

}
