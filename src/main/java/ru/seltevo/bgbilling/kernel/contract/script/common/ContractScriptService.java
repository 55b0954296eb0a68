/*
 * Web service contract for reading a contract's script log within a period and for deleting a
 * script by its id.
 */
package ru.seltevo.bgbilling.kernel.contract.script.common;

import java.util.List;

import javax.jws.WebParam;
import javax.jws.WebService;

import ru.seltevo.bgbilling.kernel.contract.script.common.bean.ContractScriptLog;
import ru.seltevo.common.model.Period;

@WebService
public interface ContractScriptService
{
    List<ContractScriptLog> getScriptLogList( @WebParam( name = "contractId" ) int cid, @WebParam( name = "period" ) Period period );

    void deleteScript( @WebParam( name = "id" ) int scriptId );

}
