/*
 * SOAP web service contract for listing, updating, deleting and fetching contract groups; every
 * operation may fail with BGException.
 */
package ru.seltevo.bgbilling.kernel.contract.api.common.service;

import java.util.List;
import java.util.Set;

import javax.jws.WebParam;
import javax.jws.WebService;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractGroup;

@WebService
public interface ContractGroupService
{
    /**
     * The Java parameter showDeleted is published as "all", so SOAP clients must send that name.
     */
    List<ContractGroup> contractGroupList(@WebParam(name = "all") boolean showDeleted, @WebParam(name = "order") String order)
        throws BGException;

    void contractGroupUpdate(@WebParam(name = "contractGroup") ContractGroup contractGroup)
        throws BGException;

    /**
     * Takes a set of ids, so several groups can be removed in one call.
     */
    void contractGroupDelete(@WebParam(name = "ids") Set<Integer> ids)
        throws BGException;

    ContractGroup contractGroupGet(@WebParam(name = "id") int id)
        throws BGException;
}
