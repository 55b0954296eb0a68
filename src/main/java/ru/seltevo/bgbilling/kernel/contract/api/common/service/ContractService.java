/*
 * SOAP web service contract for contracts: fetching one by id, adding it to or removing it from a
 * group, listing its sub-contracts, and searching with filters and paging. Each parameter is
 * published under the name given in its WebParam annotation.
 */
package ru.seltevo.bgbilling.kernel.contract.api.common.service;

import java.util.List;

import javax.jws.WebParam;
import javax.jws.WebService;
import javax.xml.ws.Holder;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;
import ru.seltevo.common.model.Page;
import ru.seltevo.oss.kernel.entity.common.bean.filter.FilterEntityAttr;

@WebService
public interface ContractService
{
    
    Contract contractGet(@WebParam( name = "contractId" ) int contractId)
        throws BGException;

    /**
     * Group membership is changed one group id at a time.
     */
    void contractGroupAdd(@WebParam( name = "contractId" ) int contractId, @WebParam( name = "contractGroupId" ) int contractGroupId)
        throws BGException;
    void contractGroupRemove(@WebParam( name = "contractId" ) int contractId, @WebParam( name = "contractGroupId" ) int contractGroupId)
        throws BGException;
    
    /**
     * Lists the sub-contracts of a contract; subMode and withSuperCid control which ones are
     * returned.
     */
    List<Contract> contractSubList(@WebParam( name = "contractId" ) int contractId, @WebParam( name = "subMode" ) int subMode, @WebParam( name = "withSuperCid" ) boolean withSuperCid)
            throws BGException;
    
    /**
     * The page parameter is a JAX-WS Holder, so it is sent by the client and can be returned to it
     * as well.
     */
    List<Contract> contractList(@WebParam( name = "title" ) String title, @WebParam( name = "comment" ) String comment, 
    @WebParam( name = "fc" ) int fc, @WebParam( name = "groupMask" ) long groupMask, 
    @WebParam( name = "entityFilter" ) List<FilterEntityAttr> entityFilter, 
    @WebParam( name = "subContracts" ) boolean subContracts, @WebParam( name = "closed" ) boolean closed, 
    @WebParam( name = "hidden" ) boolean hidden, 
    Holder<Page> page)
        throws BGException;
    
}
