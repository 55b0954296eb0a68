/*
 * Web service contract that returns the objects attached to one contract, with the argument
 * published under the name contractId.
 */
package ru.seltevo.bgbilling.kernel.contract.object.common.service;

import java.util.List;

import javax.jws.WebParam;
import javax.jws.WebService;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ContractObject;

@WebService
public interface ContractObjectService
{
    List<ContractObject> contractObjectList(@WebParam(name = "contractId") int contractId ) throws BGException;
}
